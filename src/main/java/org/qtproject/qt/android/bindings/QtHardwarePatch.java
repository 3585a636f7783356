/*
 * Connects Android camera, head tracking, speech and volume to native code, which gets its data
 * through the static native methods at the end. setCameraState opens the back camera and
 * configures it from a bit-mask state, then queues three NV21 preview buffers. Each preview frame
 * triggers onPreviewFrame, which reports head orientation and passes the frame on. The camera and
 * its buffers are static, so every instance shares them, while speech requests run in order on a
 * single background thread. setCameraFlash and setCameraZoom do nothing until setCameraState has
 * opened the camera.
 */
package org.qtproject.qt.android.bindings;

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
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.qtproject.qt.android.QtNative;

/**
 * Receives preview frames through onPreviewFrame once setCameraState registers it as the buffered
 * preview callback; the speech init callback is ignored.
 */
public class QtHardwarePatch  implements Camera.PreviewCallback,TextToSpeech.OnInitListener { // *TODO* borrar?

    // Camera
    private final static int CAMERA_FLASH_OFF=0;
    private final static int CAMERA_FLASH_TORCH=1;
    /**
     * Bits of the state passed to setCameraState; the int state is widened to long for each test,
     * and mode bits only take effect in the same call that sets CAMERA_START_PREVIEW while the
     * camera is closed.
     */
    private final static long CAMERA_MODE_EXP_LOCK = 0x00000100;
    private final static long CAMERA_MODE_SCREEN = 0x00000200;
    private final static long CAMERA_MODE_ISOFIXED = 0x00000400;
    private final static long CAMERA_MODE_HD = 0x00000800;
    private final static long CAMERA_START_PREVIEW= 0x00008000;
    private final static long CAMERA_STOP         = 0x00002000;

    /**
     * 4x4 head view matrix refilled on every preview frame; only entries 0, 1, 2, 4, 5, 6 and 10
     * are read.
     */
    private float[] headTransform = new float[16];
    private HeadTracker headTracker;

    private static final int NBuffers = 3; // Numero de buffers de preview
    /**
     * Static, so a camera opened by one instance is used, stopped or released by any other.
     */
    private static Camera m_camera = null;
    private Camera.Parameters m_params;
    private static byte [][] m_cameraPreviewBuffer=null;
    /**
     * Frame last handed to native code; it goes back to the camera only on the next frame, so
     * native code can read it until then.
     */
    private static byte [] m_lastPreviewBuffer=null;
    Activity m_activity=null;

    /**
     * Target for setPreviewTexture, since the camera needs one to run a preview; frames are read
     * through the callback instead.
     */
    SurfaceTexture surface;   // DUMMY!!!!

    // TTS (Text to Speech)
    private TextToSpeech talker;
    private final ExecutorService talkerThread = Executors.newSingleThreadExecutor(); // Speech requests, in order, off the UI thread
    private final static int TTS_MODE_QUEQUE=0;        // Encola
    private final static int TTS_MODE_FLUSHALL=1;      // Descarta lo pendiente y lee esto
    private final static int TTS_MODE_READ_THIS_IF_FREE=2; // Solo lee si no hay una lectura activa
    /**
     * Flushes pending speech, speaks, then blocks the speech thread until speaking ends.
     */
    private final static int TTS_MODE_LOCK_WHILE_TALKING_THIS=3;

    // Volumen
    private AudioManager Volumen; // usando AudioManager

    /**
     * Needs QtNative.activity() to return the running activity, because every member below is
     * built from it.
     */
    QtHardwarePatch() {
        m_activity=QtNative.activity();

        // Head Tracker
        headTracker = HeadTracker.createFromContext(QtNative.activity().getApplicationContext());

        // Para que funcione la camara
 surface=new SurfaceTexture(10); // DUMMY!!!!

        // Para iniciar la aplicación en horizontal
        // Evitamos scrrensaver
        m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // TTS ////////////////////////////////////////////////////////////////
        talker = new TextToSpeech(QtNative.activity(),this);
        //////////////////////////////////////////////////////////////////////////////
        // Audio / Volumen
        Volumen = (AudioManager) QtNative.activity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Acts only when the device reports a flash and the camera is open; a value other than 0 or 1
     * writes the parameters back unchanged.
     */
    public void setCameraFlash(int flash) {
        if (QtNative.activity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // Linterna
            if (m_camera != null) {
                m_params = m_camera.getParameters();
                switch (flash) {
                    case CAMERA_FLASH_OFF:
                        m_params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        break;
                    case CAMERA_FLASH_TORCH:
                        m_params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        break;
                }
                m_camera.setParameters(m_params);
            }
        }
    }

    /**
     * Picks the zoom index whose ratio is closest to zoom, with ratios in hundredths (100 means
     * 1x): ratios 100, 150, 200 and zoom 170 give distances 70, 20, 30, so index 1 is set; on a
     * tie the earlier index wins.
     */
    public void setCameraZoom(int zoom) {
        if(m_camera!=null) {
            m_params = m_camera.getParameters();
            if(m_params.isZoomSupported()) {
                List<Integer> z=m_params.getZoomRatios();
                int best_idx=0;
                int best_dist=Integer.MAX_VALUE;
                for(int i=0;i<z.size();i++) {
                    int ad=zoom-z.get(i);
                    if(ad<0) ad=-ad;
                    if(ad< best_dist) {
                        best_dist=ad;
                        best_idx=i;
                    }
                }
                Log.i("CAMERA ","ZOOM SET TO " + z.get(best_idx));
                m_params.setZoom(best_idx);
                m_camera.setParameters(m_params);
            } else {
                Log.i("CAMERA ","ZOOM COULD NOT BE SET");
            }
        }
    }

    /**
     * Logs in recursive 4000-character chunks so long text is not cut off; 9000 characters log as
     * 4000, 4000 and 1000, each with a leading space.
     */
    static public void longInfo(String str) {
        if(str.length()>4000) {
            Log.i(" "," "+str.substring(0,4000));
            longInfo(str.substring(4000));
        } else Log.i(" "," "+str);
    }

    /**
     * Squared distance between the requested and the given size; 960x720 against 1280x720 gives
     * 320*320 = 102400.
     */
    public int Dist(int w,int h,Camera.Size s1) {
        int x=(w-s1.width);
        int y=(h-s1.height);
        return x*x+y*y;
    }

    /**
     * Returns the first size with the smallest Dist, or null for a null or empty list.
     */
    public Camera.Size getNearestSize(int w, int h, List<Camera.Size> sizes) {
        if(sizes==null) return null;
        Camera.Size sel=null;
        int best=-1;
        for(int i=0;i<sizes.size();i++) {
            Camera.Size t=sizes.get(i);
            int val=Dist(w,h,t);
            if(best<0 || val<best) {
                best=val;
                sel=t;
            }
        }
        return sel;
    }

    /**
     * Keeps the back sizes also offered by the front camera, in back order; if either list is null
     * the back list is returned as is.
     */
    public List<Camera.Size> getCommonSizes(List<Camera.Size> backCamera,List<Camera.Size> frontCamera) {
        if(backCamera==null || frontCamera==null) return backCamera;
        List<Camera.Size> res=new ArrayList<Camera.Size>();
        for(int i=0;i<backCamera.size();i++) {
            Camera.Size s1=backCamera.get(i);
            boolean ok=false;
            for(int j=0;j<frontCamera.size() && !ok;j++) {
                Camera.Size s2=frontCamera.get(j);
                if(s1.width==s2.width && s1.height==s2.height) ok=true;
            }
            if(ok) res.add(s1);
        }
        return res;
    }

    /**
     * W and H size the preview buffers; if the camera is already open, configuration is skipped
     * and the 1280x1024 defaults are used.
     */
    public void setCameraState(int state) {
        // Parar o arrancar la camara
        int W=1280,H=1024; //Default (previo a inicializar);

        if((state&CAMERA_START_PREVIEW)!=0) {
            if (m_camera == null) {
                try {
                    // If opening fails, the activity is finished and nothing else runs.
                    m_camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK); //*TODO* depende
                } catch (Exception ex) {
                    Log.e("CAMERA", "no se puede abrir la camara");
                    m_activity.finish();
                    return;
                }
                m_params = m_camera.getParameters();
                m_params.setZoom(0);
                m_params.setPreviewFormat(ImageFormat.NV21);

                // ISO fijo si se indica
                if((state&CAMERA_MODE_ISOFIXED)!=0) {
                    // Reads the device-specific ISO list under either key and sets the last listed
                    // entry; with no list, ISO is left alone.
                    String iso = m_params.get("iso-values");
                    if (iso == null) iso = m_params.get("iso-mode-values");
                    if (iso != null) {
                        String s[] = iso.split(",");
                        if (s.length > 0) {
                            String s2 = s[s.length - 1];
                            m_params.set("iso", s2);
                            Log.i("CAMERA ISO MODE ", " " + s2);
                        }
                    }
                }

                // Exposicion / BaseIso
                if((state&CAMERA_MODE_EXP_LOCK)!=0) {
                    // Compensation is reset before locking so exposure locks at the neutral
                    // setting.
                    m_params.setExposureCompensation(0);
                    m_params.setAutoExposureLock(true);
                }

                // Tamaño de camara (High Definition)
                List<Camera.Size> camarasize = m_params.getSupportedPreviewSizes();

                // Tamaño de pantalla
                Point p = new Point();
                // Real screen size through reflection; if that fails p stays 0x0, and screen mode
                // then picks the size nearest the origin.
                try {
                    Display d = m_activity.getWindowManager().getDefaultDisplay();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    d.getMetrics(displayMetrics);
                    // includes window decorations (statusbar bar/menu bar)
                    Method getRealSize = Display.class.getMethod("getRealSize", Point.class);
                    getRealSize.invoke(d, p);

                } catch (Exception e) {
                    // Error no soportado
                }

                Camera.Size sel=null;
                // HD wins over screen mode; screen mode targets half the screen, so 1920x1080 asks
                // for the size nearest 960x540.
                if ((state & CAMERA_MODE_HD) != 0) {
                    sel = getNearestSize(960,720,camarasize);
                } else {
                    if((state & CAMERA_MODE_SCREEN)!=0)
                    {
                        sel=getNearestSize(p.x/2,p.y/2,camarasize);
                    }
                }
                // Used when no size mode is set or the camera lists no sizes, so sel is never null
                // below.
                if(sel==null) sel=m_camera.new Size(640,480); //Default

                if (sel!=null) {
                    m_params.setPreviewSize(sel.width, sel.height);
                    Log.i("SCREEN SIZE", " " + p.x + " x " + p.y);
                    Log.i("CAMERA SIZE", " " + sel.width + " x " + sel.height);
                    W = sel.width;
                    H = sel.height;
                }

                // Otros //////////////////////////////////////////////////////////////////////
                m_params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);

                // Enfoque
                int FocusMode=0;
                // FocusMode becomes 1 only if continuous video focus is supported; it is reported
                // to native code as the autofocus flag.
                List<String> FocusList = m_params.getSupportedFocusModes();
                if (FocusList != null) {
                    if (FocusList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        m_params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        FocusMode=1;
                    }
                }

                // Flash
                int Flash=0;
                // Flash only reports whether the device has a flash; it does not turn the flash
                // on.
                if (QtNative.activity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    Flash=1;
                }

                m_camera.setParameters(m_params);

                // Re-reads the parameters so the log and the values sent to native code show what
                // the driver accepted.
                m_params=m_camera.getParameters();
                longInfo("CAMERA PARAMETERS:" + m_params.flatten());
                float zoom=-1;
                if(m_params.isZoomSupported()) {
                    List<Integer> z=m_params.getZoomRatios();
                    if(z.size()>0) {
                        // The last ratio is the largest zoom, in hundredths; -1 is sent when zoom
                        // is unsupported or the list is empty.
                        zoom=z.get(z.size()-1);
                    }
                }

                getCameraParamsLib(m_params.getHorizontalViewAngle(),m_params.getVerticalViewAngle(),m_params.getFocalLength(),zoom,Flash,FocusMode);

 Log.e("CAMERA","camera 12");
                try {
                    m_camera.setPreviewTexture(surface);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Drops the held frame and detaches the callback before the buffers may be replaced.
            m_lastPreviewBuffer = null;
            m_camera.setPreviewCallbackWithBuffer(null);
            // NV21 has 12 bits per pixel, so 1.5 bytes: 1280x720 needs 1382400 bytes.
            double bytesPerPixel=ImageFormat.getBitsPerPixel(m_camera.getParameters().getPreviewFormat())/8.0;
            int bufferSizeNeeded=(int)Math.ceil(bytesPerPixel*W*H);
            // getBitsPerPixel gives -1 for an unknown format, which would make the size negative.
            if(bufferSizeNeeded<0) bufferSizeNeeded=-bufferSizeNeeded;
            // Buffers are reused when big enough and reallocated only when a larger size is
            // needed.
            if(m_cameraPreviewBuffer==null || m_cameraPreviewBuffer[0].length<bufferSizeNeeded) {
                m_cameraPreviewBuffer = new byte[NBuffers][bufferSizeNeeded];
            }
            m_camera.setPreviewCallbackWithBuffer(this);
            for (int i = 0; i < NBuffers; i++) m_camera.addCallbackBuffer(m_cameraPreviewBuffer[i]);

            m_camera.startPreview();

            // Tracking starts with the preview because every frame callback reads the head view.
            headTracker.startTracking();
        }

        // Checked after the start branch, so a state with both bits starts and then stops; the
        // preview is stopped before the camera is released.
        if((state&CAMERA_STOP)!=0) {
            // Parar la Camara (es 2 pasos, antes desactivar el preview)
            if (m_camera != null) {
                m_camera.stopPreview();
                m_camera.release();
                m_camera = null;
            }
            headTracker.stopTracking();
        }

    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {    // *TODO* REVISAR
        headTracker.getLastHeadView(headTransform, 0);
        // Euler angles from the 4x4 head view matrix. When cos(pitch) is near 0 (sqrt below
        // 0.01), yaw is fixed at 0 and roll comes from the first row, to avoid atan2 on two
        // near-zero values.
        float pitch=(float)Math.asin(headTransform[6]);
        float cosPitchSq=1-headTransform[6]*headTransform[6];
        float yaw=0,roll;
        if(Math.sqrt(cosPitchSq) >= 0.01f) {
            yaw = (float) Math.atan2(-headTransform[2], headTransform[10]);
            roll = (float) Math.atan2(-headTransform[4], headTransform[5]);
        }
        else
        {
            yaw = 0;
            roll = (float) Math.atan2(headTransform[1], headTransform[0]);
        }
        getLastOrientationLib(roll, pitch, -yaw);

        // With three buffers, one is held for native code and up to two stay queued to the camera.
        if(m_lastPreviewBuffer!=null) m_camera.addCallbackBuffer(m_lastPreviewBuffer);
        m_lastPreviewBuffer=data;

        // Cuando detecte el modelo (ver build) preguntamos si escribir invertido.
        if(data!=null) {
            // Both flip flags are 1 only for this model and 0 otherwise.
            boolean InvertedXY=Build.MODEL.equals("Nexus 5X");  // *TODO* mejor poner aspectRatio
            // Size comes from m_params, which reflects the parameters as last read by
            // setCameraState, setCameraFlash or setCameraZoom.
            getPreviewCameraLib(data, m_params.getPreviewSize().width, m_params.getPreviewSize().height, InvertedXY?1:0,InvertedXY?1:0);
        }
    }

    /**
     * Stops speech and its thread, and releases the shared static camera if it is open.
     */
    @Override
    public void finalize() {
        Log.i("HARDWARE PATCH FINALIZED"," ");
        talker.shutdown();
        talkerThread.shutdown();
        if (m_camera != null) {
            m_camera.release();
            m_camera = null;
        }
    }

    public boolean isTTSReading() {
        return talker.isSpeaking();
    }

    /**
     * Percent to multiplier: 100 gives 1.0, 150 gives 1.5; dividing by 100.0 keeps the fraction.
     */
    public void setTextRate(int rate) {
        talker.setSpeechRate((float)(rate/100.0));
    }

    /**
     * Bracket codes become accented letters and marks, so "Espa[n]a" is spoken as "España";
     * language codes 0 to 4 pick a locale, any other uses US English, and an unknown mode sets the
     * language but speaks nothing.
     */
    public void readText(String text, final int language, final int speak_mode) {
        final String s_talk=text.replace("[A]","Á").replace("[E]","É").replace("[I]","Í").replace("[O]","Ó").replace("[U]","Ú").replace("[a]","á").replace("[e]","é").replace("[i]","í").replace("[o]","ó").replace("[u]","ú").replace("[N]","Ñ").replace("[n]","ñ").replace("[?]","¿").replace("[!]","¡").replace("[AD]","Ä").replace("[ED]","Ë").replace("[ID]","Ï").replace("[OD]","Ö").replace("[UD]","Ü").replace("[ad]","ä").replace("[ed]","ë").replace("[id]","ï").replace("[od]","ö").replace("[ud]","ü").replace("[AA]","À").replace("[EA]","È").replace("[IA]","Ì").replace("[OA]","Ò").replace("[UA]","Ù").replace("[aa]","à").replace("[ea]","è").replace("[ia]","ì").replace("[oa]","ò").replace("[ua]","ù").replace("[C]","ç").replace("[DIE]","'");
        // Language and speech calls run in order on the speech thread, so the lock mode's wait holds
        // back later texts but not the UI thread.
        talkerThread.execute(new Runnable() {
            @Override
            public void run() {
                switch(language) {
                    case 0: talker.setLanguage(Locale.US);break;
                    case 1: talker.setLanguage(new Locale("spa", "ESP"));break;
                    case 2: talker.setLanguage(Locale.GERMANY);break;
                    case 3: talker.setLanguage(Locale.FRANCE);break;
                    case 4: talker.setLanguage(Locale.ITALY);break;
                    default: talker.setLanguage(Locale.US);
                }
                switch (speak_mode) {
                    case TTS_MODE_QUEQUE:
                        talker.speak(s_talk, TextToSpeech.QUEUE_ADD, null);
                        break;
                    case TTS_MODE_FLUSHALL:
                        talker.speak(s_talk, TextToSpeech.QUEUE_FLUSH, null);
                        break;
                    // Speech activity is checked when the task runs on the speech thread, not when
                    // readText was called.
                    case TTS_MODE_READ_THIS_IF_FREE:
                        if (!talker.isSpeaking()) {
                            talker.speak(s_talk, TextToSpeech.QUEUE_FLUSH, null);
                        }
                        break;
                    case TTS_MODE_LOCK_WHILE_TALKING_THIS:
                        talker.speak(s_talk, TextToSpeech.QUEUE_FLUSH, null);
                        // *TODO* Evitar bloqueos (por si questTextoSpeach no devuelve el control)
                        do {
                            try {
                                Thread.sleep(20); // esperamos
                            } catch (InterruptedException except) {
                                Log.i("TTS", "ERROR Thread de espera interrumpido");
                            }
                        } while (talker.isSpeaking());
                        break;
                }
            }
        });
    }

    /**
     * Initialization status is ignored; readText does not wait for it.
     */
    @Override
    public void onInit(int status) {
    }

    /**
     * Runs on the UI thread; a positive dir raises music volume one step, a negative one lowers
     * it, zero does nothing, and flag 0 shows no volume UI.
     */
    public void setVolume(int dir) {
 m_activity.runOnUiThread(new Runnable() {
     public void run() {
         if(dir>0) Volumen.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,0);
         else if(dir<0) Volumen.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,0);
     }
 });
    }

    public static native void getCardboardTriggerLib();

    /**
     * Receives radians, with yaw negated by onPreviewFrame.
     */
    public static native void getLastOrientationLib(float roll, float pitch, float yaw);
    /**
     * Receives the NV21 frame with its preview width and height, plus the flip flags chosen from
     * the device model.
     */
    public static native void getPreviewCameraLib(byte[] data, int w, int h, int flip_h, int flip_v);
    /**
     * Receives view angles, focal length, largest zoom ratio or -1, and the 0 or 1 flags for flash
     * and continuous focus.
     */
    public static native void getCameraParamsLib(float hva, float vva, float focal, float zoom, int flash, int autofocus);
}
