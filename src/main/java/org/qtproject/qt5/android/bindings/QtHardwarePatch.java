/*
 * Connects Android hardware to native code: it runs the rear camera preview, reads head
 * orientation and the magnetic trigger, and offers text-to-speech, torch, zoom and volume control.
 * The constructor sets up the sensors, the speech engine and an off-screen SurfaceTexture, and it
 * forces a landscape screen that stays on. setCameraState opens and configures the camera when
 * given a start bit, reports its optics through getCameraParamsLib, then queues the preview
 * buffers. Each onPreviewFrame sends the current head angles and the frame to native methods and
 * hands the previous buffer back to the camera. The camera, its buffers and the last frame are
 * static, so every instance shares them.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.vrtoolkit.cardboard.sensors.HeadTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.CardboardPatched.MagnetSensor;

public class QtHardwarePatch implements Camera.PreviewCallback, TextToSpeech.OnInitListener
                                       , MagnetSensor.OnCardboardTriggerListener {
    /**
     * Captured at construction and used for window flags, orientation, finishing when the camera
     * fails, and running volume changes on the UI thread.
     */
    Activity m_activity=null;
    /**
     * Audio service handle; only setVolume uses it.
     */
    private AudioManager Volumen;
    /**
     * Values for readText's mode argument; with any other value the queued task speaks nothing.
     */
    private static final int TTS_MODE_QUEQUE=0;
    private static final int TTS_MODE_FLUSHALL = 1;
    private static final int TTS_MODE_READ_THIS_IF_FREE = 2;
    private static final int TTS_MODE_LOCK_WHILE_TALKING_THIS = 3;
    private TextToSpeech talker;
    // Speech requests run here one after another, so the lock mode's wait holds back later texts
    // without blocking the UI thread.
    private final ExecutorService talkerThread = Executors.newSingleThreadExecutor();
    /**
     * Values for setCameraFlash; any other value leaves the flash mode as read from the camera.
     */
    private static final int CAMERA_FLASH_OFF=0;
    private static final int CAMERA_FLASH_TORCH=1;
    /**
     * Bit masks combined into the single int given to setCameraState; that int is widened to long
     * for each test.
     */
    private static final long CAMERA_MODE_EXP_LOCK=0x100;
    private static final long CAMERA_MODE_SCREEN=0x200;
    private static final long CAMERA_MODE_ISOFIXED=0x400;
    private static final long CAMERA_MODE_HD=0x800;
    private static final long CAMERA_STOP=0x2000;
    private static final long CAMERA_START_PREVIEW=0x8000;
    private MagnetSensor mMagnetSensor;

    /**
     * Static, so one open camera and one set of preview buffers is shared by all instances.
     */
    private static Camera m_camera=null;
    private Camera.Parameters m_params;
    private static byte[][] m_cameraPreviewBuffer=null;
    /**
     * Buffer delivered by the latest frame, held until the next frame arrives and then re-queued.
     */
    private static byte[] m_lastPreviewBuffer=null;
    /**
     * One of these buffers can be held in m_lastPreviewBuffer while the rest stay queued with the
     * camera.
     */
    private static final int NBuffers=3;

    private HeadTracker headTracker;
    /**
     * 4x4 head view matrix that the tracker fills on each frame; onPreviewFrame derives Euler
     * angles from it.
     */
    private float headTransform[] = new float[16];
    /**
     * Preview target that is never displayed; the camera needs a texture or surface before
     * startPreview delivers frames.
     */
    SurfaceTexture surface;

    QtHardwarePatch()
    {
        m_activity=QtNative.activity();
        mMagnetSensor = new  MagnetSensor(m_activity);
        mMagnetSensor.setOnCardboardTriggerListener(this);

        headTracker = HeadTracker.createFromContext(QtNative.activity().getApplicationContext());

        surface = new SurfaceTexture(10);


        m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // This object is the init listener, but onInit ignores the status.
        talker=new TextToSpeech(QtNative.activity(), this);
        Volumen=(AudioManager)QtNative.activity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override public void onCardboardTrigger() {
            Log.i("CARDBOARD","TRIGGER");
            // Only forwards the trigger; the native side decides what it does.
            getCardboardTriggerLib();
    }

    @Override public void onInit(int status) {}


    //Control de la Linterna
    public void setCameraFlash(int mode)
    {
        boolean flashavaiable=QtNative.activity().getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (flashavaiable)
        {
            if (m_camera!=null)
            {
                // Parameters are read again on each call, so settings changed elsewhere are not
                // overwritten by a stale copy.
                m_params=m_camera.getParameters();
                switch (mode) {
                    case CAMERA_FLASH_OFF:
                        m_params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        break;
                    case CAMERA_FLASH_TORCH:
                        m_params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        break;
                }
                // Written back even for an unknown mode, which then changes nothing.
                m_camera.setParameters(m_params);
            }
        }
    }



    public void setCameraZoom(int zoomLevel)
    {
        if (m_camera!=null) {
            m_params = m_camera.getParameters();

            if (m_params.isZoomSupported()) {
                // Ratios are given times 100 in ascending order, so index 0 is 1x; setZoom takes
                // an index, not a ratio.
                List<Integer> Zoom = m_params.getZoomRatios();
                //Search for the zoom ratio closest to the requested one
                int dmejor = Integer.MAX_VALUE;
                int znivel=0;
                // Example: ratios 100, 150, 200 and zoomLevel 170 give distances 70, 20 and 30, so
                // index 1 (1.5x) is chosen; the strict < keeps the first index on ties.
                for (int zi = 0; zi < Zoom.size(); zi++) {
                    int dact=zoomLevel-Zoom.get(zi);
                    if (dact<0) dact=-dact;
                    if (dact<dmejor)
                    {
                        dmejor = dact;
                        znivel=zi;
                    }
                }

                Log.i("CAMERA ", "ZOOM SET TO " + Zoom.get(znivel));
                m_params.setZoom(znivel);
                m_camera.setParameters(m_params);
            } else Log.i("CAMERA ", "ZOOM COULD NOT BE SET");
        }
    }


    /**
     * Logcat cuts long entries, so the text is logged recursively in 4000-character chunks; 9000
     * characters are logged as 4000, 4000 and 1000.
     */
    public static void longInfo(String str) {
        if(str.length() > 4000) {
            Log.i(" ", " " + str.substring(0, 4000));
            longInfo(str.substring(4000));
        }
        else
            Log.i(" ", " " + str);
    }



    /**
     * Squared distance is enough because it is only compared; for example, 960x720 against
     * 1280x720 gives 320² = 102400.
     */
    public int Dist(int w,int h,Camera.Size a)
    {
        int dx=w-a.width;
        int dy=h-a.height;
        return dx*dx+dy*dy;
    }

    /**
     * Linear scan where -1 marks that nothing has been seen yet, and ties keep the earlier size; a
     * null or empty list returns null, which setCameraState replaces with 640x480.
     */
    public Camera.Size getNearestSize(int width,int height,List<Camera.Size> sizes)
    {
        Camera.Size best=null;
        if (sizes==null) return null;

        int i,dmejor=-1,dact;
        for (i=0;i<sizes.size();i++)
        {
            Camera.Size sact=sizes.get(i);
            dact=Dist(width,height,sact);
            if (dmejor<0 || dact<dmejor)
            {
                dmejor=dact;
                best=sact;
            }
        }
        return best;
    }

    /**
     * Keeps the sizes of a whose width and height also appear in b, in a's order; if either list
     * is null, a itself is returned.
     */
    public List<Camera.Size> getCommonSizes(List<Camera.Size> a,List<Camera.Size> b)
    {
        if (a==null || b==null) return a;

        List<Camera.Size> m_return=new ArrayList<Camera.Size>();
        int i,j;
        for (i=0;i<a.size();i++)
        {
            Camera.Size sa=a.get(i);
            boolean iguales=false;
            for (j=0;j<b.size() && !iguales;j++)
            {
                Camera.Size sb=b.get(j);
                if (sa.width==sb.width && sa.height==sb.height) iguales=true;
            }
            if (iguales) m_return.add(sa);
        }
        return m_return;
    }




    //Control del estado de la Camara
    public void setCameraState(int state)
    {
        // The start bit is handled before the stop bit, so a value with both bits starts the
        // camera and then stops it at once.
        if ((state & CAMERA_START_PREVIEW)!=0)
        {
            Camera.Size CAM_S=null;
            // Configuration runs only when no camera is open; on a repeated start CAM_S stays null
            // and the buffer size falls back to the default below.
            if (m_camera==null)
            {
                try
                {
                    // Any failure to open camera 0 ends the activity instead of continuing without
                    // a camera.
                    m_camera=Camera.open(0);
                }
                catch(Exception e)
                {
                    Log.e("CAMERA", "no se puede abrir la camara");
                    m_activity.finish();
                    return;
                }

                m_params=m_camera.getParameters();

                m_params.setZoom(0);

                // NV21 gives the native side a fixed layout of 12 bits per pixel.
                m_params.setPreviewFormat(ImageFormat.NV21);

                if ((state & CAMERA_MODE_ISOFIXED)!=0)
                {
                    // Vendor-specific keys; the last item of the comma-separated list is chosen,
                    // and nothing is set if neither key exists.
                    String iso = m_params.get("iso-values");
                    if (iso==null) iso = m_params.get("iso-mode-values");
                    if(iso!=null)
                    {
                        String[] items=iso.split(",");
                        if (items.length>0)
                        {
                            String mode=items[items.length-1];
                            m_params.set("iso", mode);
                            Log.i("CAMERA ISO MODE "," "+mode);
                        }
                    }
                }

                if ((state & CAMERA_MODE_EXP_LOCK)!=0)
                {
                    // Compensation is reset to 0 before auto-exposure is locked, so the lock holds
                    // an uncorrected exposure.
                    m_params.setExposureCompensation(0);
                    m_params.setAutoExposureLock(true);
                }

                List<Camera.Size> CAM_SIZES=m_params.getSupportedPreviewSizes();

                Point realSize = new Point();
                try
                {
                    WindowManager w = m_activity.getWindowManager();
                    Display d = w.getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    d.getMetrics(metrics);

                    // Called by reflection; if that fails, realSize stays 0x0 and the SCREEN mode
                    // then picks the supported size nearest to 0x0.
                    Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
                }
                catch (Exception ignored) {}

                // HD takes precedence over SCREEN, and SCREEN targets half the real screen, so
                // 1920x1080 asks for the size nearest 960x540.
                if ((state & CAMERA_MODE_HD)!=0) CAM_S=getNearestSize(960,720,CAM_SIZES);
                else
                if ((state & CAMERA_MODE_SCREEN)!=0) CAM_S=getNearestSize(realSize.x/2,realSize.y/2,CAM_SIZES);

                // Fallback used when neither size bit is set or no supported size is found.
                if (CAM_S==null) CAM_S=m_camera.new Size(640,480);

                //set value
                if (CAM_S!=null)
                {
                    m_params.setPreviewSize(CAM_S.width, CAM_S.height);
                    Log.i("SCREEN SIZE", " "+realSize.x+" x "+realSize.y);
                    Log.i("CAMERA SIZE"," "+CAM_S.width+" x "+CAM_S.height);
                }

                m_params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);

                boolean hasAutoFocus=false;
                List<String> FocusModes = m_params.getSupportedFocusModes();
                if (FocusModes!=null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                {
                    m_params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    hasAutoFocus=true;
                }
                boolean hasFlash=false;
                if(QtNative.activity().getApplicationContext().getPackageManager()
                            .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) hasFlash=true;

                // All settings are written at once, then re-read so the log and the view angles
                // reflect what the driver accepted.
                m_camera.setParameters(m_params);

                m_params=m_camera.getParameters();
                String s = m_params.flatten();
                longInfo("CAMERA PARAMETERS:"+s);


                float hva=m_params.getHorizontalViewAngle();
                float vva=m_params.getVerticalViewAngle();
                float focal=m_params.getFocalLength();
                float maxZoom=-1;

                if (m_params.isZoomSupported()) {
                    List<Integer> Zoom = m_params.getZoomRatios();
                    // The list is ascending, so its last entry is the largest ratio; -1 tells the
                    // native side that zoom is unsupported.
                    if (Zoom.size()>0) maxZoom=Zoom.get(Zoom.size()-1);

                }

                getCameraParamsLib(hva,vva, focal, maxZoom, hasFlash?1:0, hasAutoFocus?1:0);

                try {
                    m_camera.setPreviewTexture(surface);
                } catch (IOException t) {
                    t.printStackTrace();
                }


            }

            // Forgets the held buffer and detaches the callback before the shared buffers are
            // queued again.
            m_lastPreviewBuffer=null;
            m_camera.setPreviewCallbackWithBuffer(null);
            double bytesPerPixel = (double)ImageFormat.getBitsPerPixel(m_camera.getParameters().getPreviewFormat())/8.0;

            int bufferSizeNeeded;
            if (CAM_S!=null)
            {
                // Example: 640x480 at 1.5 bytes per pixel needs 460800 bytes; the fallback for a
                // repeated start is 1280x1024x1.5 = 1966080.
                bufferSizeNeeded = (int) Math.ceil(CAM_S.width * bytesPerPixel* CAM_S.height);
            } else
            {
                bufferSizeNeeded = (int) Math.ceil(1280 * bytesPerPixel * 1024);
            }
            if (bufferSizeNeeded<0) bufferSizeNeeded=-bufferSizeNeeded;
            // Buffers are reallocated only when they are too small, so reused buffers can be
            // larger than a frame.
            if (m_cameraPreviewBuffer==null || m_cameraPreviewBuffer[0].length<bufferSizeNeeded)
            {
                m_cameraPreviewBuffer = new byte[NBuffers][bufferSizeNeeded];
            }

            m_camera.setPreviewCallbackWithBuffer(this);
            for (int ci=0;ci<NBuffers;ci++)
            {
                m_camera.addCallbackBuffer(m_cameraPreviewBuffer[ci]);
            }
            // Sensors start after the preview, so head angles accompany the frames.
            m_camera.startPreview();

            //sensores
            headTracker.startTracking();
            mMagnetSensor.start();
        }
        // The camera is released here, and the sensors are stopped even when no camera was open.
        if ((state & CAMERA_STOP)!=0)
        {
            if (m_camera!=null)
            {
                // Release resources
                m_camera.stopPreview();
                m_camera.release();
                m_camera=null;
            }

            //sensores
            headTracker.stopTracking();
            mMagnetSensor.stop();

        }
    }


    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // Euler angles from the head view matrix
        headTracker.getLastHeadView(headTransform, 0);
        // Pitch comes from element 6; when its cosine falls below 0.01 (near ±90°), yaw and roll
        // cannot be separated, so yaw stays 0 and roll is taken from elements 1 and 0.
        float pitch = (float) Math.asin(headTransform[6]);
        float roll = 0.0f;
        float yaw = 0.0f;
        if (Math.sqrt(1 - headTransform[6] * headTransform[6]) >= 0.01f) {
            yaw = (float) Math.atan2(-headTransform[2], headTransform[10]);
            roll = (float) Math.atan2(-headTransform[4], headTransform[5]);
        } else {
            roll = (float) Math.atan2(headTransform[1], headTransform[0]);
        }
        // Yaw is sent negated.
        getLastOrientationLib(roll,pitch,-yaw);

        // Hand the previous frame's buffer back to the camera queue
        if (m_lastPreviewBuffer!=null)
        {
            // The buffer just delivered stays out of the queue until the next frame, so the camera
            // does not write into it while it is held.
            m_camera.addCallbackBuffer(m_lastPreviewBuffer);
        }

        m_lastPreviewBuffer=data;
        if (data!=null)
        {
            boolean flip_h=false;
            boolean flip_v=false;

            // On one device model, the frame is flipped on both axes.
            if(Build.MODEL.equals("Nexus 5X")) {
                flip_h=true;
                flip_v=true;
            }

            // The size comes from m_params, which setCameraState fills and setCameraFlash and
            // setCameraZoom re-read from the same camera.
            getPreviewCameraLib(data,m_params.getPreviewSize().width,m_params.getPreviewSize().height
                    ,flip_h?1:0,flip_v?1:0);

        }
    }

    /**
     * Implemented in native code; every call from this class goes through these four static
     * methods.
     */
    public native static void getPreviewCameraLib(byte[] data,int w,int h,int flip_h,int flip_v);
    public native static void getCardboardTriggerLib();
    public native static void getLastOrientationLib(float roll,float pitch,float yaw);
    public native static void getCameraParamsLib(float hva, float vva, float focal,float zoom,int flash,int autofocus);

    /**
     * Runs only when the collector reclaims the object; it stops the speech engine and its worker
     * thread and releases the shared camera.
     */
    public void finalize()
    {
        Log.i("HARDWARE PATCH FINALIZED"," ");
        talker.shutdown();
        talkerThread.shutdown();
        if (m_camera!=null)
        {
            m_camera.release();
            m_camera=null;
        }
    }


    // text-to-speech functions
    public boolean isTTSReading()
    {
        // Reports the engine's state only; tasks still waiting on talkerThread do not count.
        return talker.isSpeaking();
    }

    public void setTextRate(int rate) {
        // Rate is given in percent, so 150 becomes 1.5, where 1.0 is normal speed.
        float talkrate = (float) (rate/100.0);

        talker.setSpeechRate(talkrate);
    }

    public void readText(String text, int idi, int mode) {

        String s_talk = text;

        // Bracketed tokens are swapped for single characters written as Unicode escapes; no token
        // contains another, so the order of replacements does not change the result.
        s_talk = s_talk.replace("[A]", "\u00c1");
        s_talk = s_talk.replace("[E]", "\u00c9");
        s_talk = s_talk.replace("[I]", "\u00cd");
        s_talk = s_talk.replace("[O]", "\u00d3");
        s_talk = s_talk.replace("[U]", "\u00da");
        s_talk = s_talk.replace("[a]", "\u00e1");
        s_talk = s_talk.replace("[e]", "\u00e9");
        s_talk = s_talk.replace("[i]", "\u00ed");
        s_talk = s_talk.replace("[o]", "\u00f3");
        s_talk = s_talk.replace("[u]", "\u00fa");
        s_talk = s_talk.replace("[N]", "\u00d1");
        s_talk = s_talk.replace("[n]", "\u00f1");
        s_talk = s_talk.replace("[?]", "\u00bf");
        s_talk = s_talk.replace("[!]", "\u00a1");

        s_talk = s_talk.replace("[AD]", "\u00c4");
        s_talk = s_talk.replace("[ED]", "\u00cb");
        s_talk = s_talk.replace("[ID]", "\u00cf");
        s_talk = s_talk.replace("[OD]", "\u00d6");
        s_talk = s_talk.replace("[UD]", "\u00dc");
        s_talk = s_talk.replace("[ad]", "\u00e4");
        s_talk = s_talk.replace("[ed]", "\u00eb");
        s_talk = s_talk.replace("[id]", "\u00ef");
        s_talk = s_talk.replace("[od]", "\u00f6");
        s_talk = s_talk.replace("[ud]", "\u00fc");

        s_talk = s_talk.replace("[AA]", "\u00c0");
        s_talk = s_talk.replace("[EA]", "\u00c8");
        s_talk = s_talk.replace("[IA]", "\u00cc");
        s_talk = s_talk.replace("[OA]", "\u00d2");
        s_talk = s_talk.replace("[UA]", "\u00d9");
        s_talk = s_talk.replace("[aa]", "\u00e0");
        s_talk = s_talk.replace("[ea]", "\u00e8");
        s_talk = s_talk.replace("[ia]", "\u00ec");
        s_talk = s_talk.replace("[oa]", "\u00f2");
        s_talk = s_talk.replace("[ua]", "\u00f9");

        s_talk = s_talk.replace("[C]", "\u00e7");
        s_talk = s_talk.replace("[DIE]", "'");

        // Final copy captured by the task; idi and mode are captured as effectively final
        // parameters.
        final String ss_talk = s_talk;

        talkerThread.execute(new Runnable() {
            public void run() {
                // The language is set on every request, and an unknown index falls back to
                // Locale.US.
                switch (idi) {

                    case 0:
                        talker.setLanguage(Locale.US);
                        break;
                    case 1:
                        talker.setLanguage(new Locale("spa", "ESP"));
                        break;
                    case 2:
                        talker.setLanguage(Locale.GERMANY);
                        break;
                    case 3:
                        talker.setLanguage(Locale.FRANCE);
                        break;
                    case 4:
                        talker.setLanguage(Locale.ITALY);
                        break;
                    default:
                        talker.setLanguage(Locale.US);
                        break;
                }
                switch (mode) {
                    case TTS_MODE_QUEQUE:
                        talker.speak(ss_talk, TextToSpeech.QUEUE_ADD, null);
                        break;
                    case TTS_MODE_FLUSHALL:
                        talker.speak(ss_talk, TextToSpeech.QUEUE_FLUSH, null);
                        break;
                    // The check happens when the task runs; if the engine is still speaking, this
                    // text is dropped.
                    case TTS_MODE_READ_THIS_IF_FREE: {
                        if (!talker.isSpeaking())
                            talker.speak(ss_talk, TextToSpeech.QUEUE_FLUSH, null);
                    }
                    break;
                    // Polls every 20 ms until the engine stops, which blocks the single worker
                    // thread so later texts wait; an interruption is only logged and the loop
                    // continues.
                    case TTS_MODE_LOCK_WHILE_TALKING_THIS: {
                        talker.speak(ss_talk, TextToSpeech.QUEUE_FLUSH, null);
                        do {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                Log.i("TTS", "ERROR Thread de espera interrumpido");
                            }
                        } while (talker.isSpeaking());
                    }
                    break;

                }
            }
        });
    }


    public void setVolume(int dir)
    {


        // Only the sign of dir matters and 0 changes nothing; flags 0 shows no volume UI.
        m_activity.runOnUiThread(new Runnable() {
            public void run() {

                if (dir > 0) {
                    Volumen.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                }
                else
                if (dir < 0) {
                    Volumen.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                }

            }
        });
    }


}
