/*
 * Runs every test once per binding, Qt 5 and Qt 6, against QtHardwarePatch through a fresh Host.
 * Each test drives the bridge through host.patch as the C++ side would. It then reads the outcome
 * from Robolectric's shadows of the camera, sensors, speech engine, audio and log, and from
 * Host.calls, the native calls in order. The after-step ends each test with the bridge's finalizer
 * call, so any camera left open is released.
 */
package org.qtproject.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Each job of QtHardwarePatch, and the rules that they rest on, in both bindings. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class QtHardwarePatchTest {
    /**
     * Bits of setCameraState's argument, combined with |. As the tests below show, HD picks
     * 960x720, SCREEN sizes the preview from the screen, ISOFIXED sets a fixed iso and EXP_LOCK
     * the auto-exposure lock.
     */
    private static final int EXP_LOCK = 0x100, SCREEN = 0x200, ISOFIXED = 0x400, HD = 0x800;
    private static final int STOP = 0x2000, START = 0x8000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> bindings() {
        return Arrays.asList(new Object[] {Host.QT5}, new Object[] {Host.QT6});
    }

    private final String binding;
    private Host host;

    public QtHardwarePatchTest(String binding) {
        this.binding = binding;
    }

    @Before
    public void startApp() throws Exception {
        host = new Host(binding);
    }

    @After
    public void releaseCamera() throws Exception {
        host.finalizePatch();
    }

    private List<byte[]> buffers() {
        return shadowOf(host.camera()).getAddedCallbackBuffers();
    }

    private List<?> sensorListeners() {
        return shadowOf((SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE)).getListeners();
    }

    private ShadowTextToSpeech speech() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void startLocksLandscapeAndKeepsTheScreenOn() {
        // No camera call has been made yet. The Host constructor alone left the activity
        // landscape, its window kept on and hardware accelerated, and the speech engine built on
        // this activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        assertEquals(flags, host.activity.getWindow().getAttributes().flags & flags);
        assertSame(host.activity, speech().getContext());
    }

    @Test
    public void cameraStartSetsUpAndReportsTheBackCamera() {
        host.patch.setCameraState(START | HD | ISOFIXED | EXP_LOCK);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters parameters = host.camera().getParameters();
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        // HD picks 960x720, and ISOFIXED picks 800 from the device's iso values.
        assertEquals("960x720", parameters.get("preview-size"));
        assertEquals("800", parameters.get("iso"));
        assertTrue(parameters.getAutoExposureLock());
        assertEquals(Camera.Parameters.ANTIBANDING_AUTO, parameters.getAntibanding());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, parameters.getFocusMode());
        // The parameters are logged under a one-space tag, as the first entry with that tag.
        assertEquals(" CAMERA PARAMETERS:" + parameters.flatten(), ShadowLog.getLogsForTag(" ").get(0).msg);
        // 62.5, 48.5 and 4.25 are the device's view angles and focal length, and 400 is the
        // largest of its zoom ratios.
        assertArrayEquals(new Object[] {"getCameraParamsLib", 62.5f, 48.5f, 4.25f, 400f, 1, 1}, Host.calls.get(0));
        assertEquals(3, buffers().size());
        // NV21 uses 12 bits per pixel, so each buffer is 960 * 720 * 3 / 2 = 1036800 bytes.
        assertEquals(960 * 720 * 3 / 2, buffers().get(2).length);
        assertTrue(shadowOf(host.camera()).isPreviewing());
        // The start also registers a sensor listener, which STOP removes again.
        assertFalse(sensorListeners().isEmpty());
    }

    @Test
    @Config(qualifiers = "w2560dp-h1440dp-mdpi")
    public void screenModeTakesTheSizeNearestHalfTheScreen() {
        host.patch.setCameraState(START | SCREEN);
        // The qualifiers give a 2560x1440 screen at mdpi, one pixel per dp. Half of it, 1280x720,
        // is in the device's list.
        assertEquals("1280x720", host.camera().getParameters().get("preview-size"));
    }

    @Test
    public void previewBuffersFitThePreviewOrTheLargestSizeOnARestart() {
        host.patch.setCameraState(START);
        // Without HD or SCREEN the preview is 640x480, and its buffer is 640 * 480 * 3 / 2 =
        // 460800 bytes.
        assertEquals("640x480", host.camera().getParameters().get("preview-size"));
        assertEquals(460800, buffers().get(0).length);
        host.patch.setCameraState(START);
        // A second start queues three more buffers, six in all, of a different size than the first
        // three.
        assertEquals(6, buffers().size());
        assertEquals(1966080, buffers().get(5).length);
    }

    // The device turned by 0.5 rad about one of its axes.
    private void turn(float x, float y, float z) {
        // A rotation vector is the unit quaternion of the turn: the axis times sin(θ/2), then
        // cos(θ/2). Here 0.25 is half of 0.5 rad.
        float sin = (float) Math.sin(0.25);
        host.sense(Sensor.TYPE_GAME_ROTATION_VECTOR, 1, x * sin, y * sin, z * sin, (float) Math.cos(0.25));
    }

    @Test
    public void framesCarryTheHeadOrientationAndGoBackToTheCamera() {
        host.patch.setCameraState(START | HD);
        byte[] first = host.frame(0);
        turn(1, 0, 0);
        byte[] second = host.frame(1);
        turn(0, 1, 0);
        host.frame(2);
        turn(0, 0, 1);
        host.frame(3);
        // One row per frame, as roll, pitch, yaw. The first frame comes before any reading, so it
        // is all zero. A turn about x shows as pitch -0.5, about y as yaw 0.5, and about z as roll
        // -0.5.
        float[][] expected = {{0, 0, 0}, {0, -0.5f, 0}, {0, 0, 0.5f}, {-0.5f, 0, 0}};
        List<Object[]> orientations = Host.calls("getLastOrientationLib");
        for (int i = 0; i < expected.length; i++) {
            Object[] call = orientations.get(i);
            assertArrayEquals(expected[i], new float[] {(float) call[1], (float) call[2], (float) call[3]}, 1e-5f);
        }
        List<Object[]> frames = Host.calls("getPreviewCameraLib");
        assertArrayEquals(new Object[] {"getPreviewCameraLib", second, 960, 720, 0, 0}, frames.get(1));
        // The fourth frame arrives in the first buffer, which the bridge queued back to the camera
        // after using it.
        assertSame(first, buffers().get(3));
        assertEquals(6, buffers().size());
    }

    @Test
    public void framesAreFlippedBothWaysOnTheNexus5X() {
        // On this model the flips passed with each frame are 1 and 1, where the default model gets
        // 0 and 0.
        ShadowBuild.setModel("Nexus 5X");
        host.patch.setCameraState(START);
        byte[] frame = host.frame(0);
        assertArrayEquals(new Object[] {"getPreviewCameraLib", frame, 640, 480, 1, 1}, Host.calls("getPreviewCameraLib").get(0));
    }

    @Test
    public void cameraStopReleasesTheCameraAndStopsTracking() throws Exception {
        host.patch.setCameraState(START | HD);
        Camera camera = host.camera();
        host.patch.setCameraState(STOP);
        assertNull(host.camera());
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(sensorListeners().isEmpty());

        // A camera opened again is released by the finalizer call, as the garbage collector would
        // do.
        host.patch.setCameraState(START);
        camera = host.camera();
        host.finalizePatch();
        assertTrue(shadowOf(camera).isReleased());
    }

    /** The camera that another app holds: Camera.open fails, as a device's does then. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        /**
         * Static, so the test can set it before the bridge calls open. The finally below clears it
         * for later tests.
         */
        static boolean held;

        @Implementation
        protected static Camera open(int id) {
            if (held) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(id);
        }
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void aCameraThatCannotBeOpenedFinishesTheActivity() {
        HeldCamera.held = true;
        try {
            host.patch.setCameraState(START | HD);
        } finally {
            HeldCamera.held = false;
        }
        assertTrue(host.activity.isFinishing());
        // An open that fails ends the activity before any native call, getCameraParamsLib
        // included.
        assertTrue(Host.calls.isEmpty());
    }

    @Test
    public void zoomTakesTheIndexOfTheNearestRatio() {
        host.patch.setCameraState(START);
        // The ratios are 100, 150, 200, 300, 400. 160 is 10 from 150 and 40 from 200, so the index
        // is 1.
        host.patch.setCameraZoom(160);
        assertEquals(1, host.camera().getParameters().getZoom());
    }

    @Test
    public void torchFollowsTheModeWhereTheDeviceHasAFlash() {
        host.patch.setCameraState(START);
        host.patch.setCameraFlash(1);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, host.camera().getParameters().getFlashMode());
        host.patch.setCameraFlash(0);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, host.camera().getParameters().getFlashMode());
        // Without the flash feature, mode 1 leaves the flash off.
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        host.patch.setCameraFlash(1);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, host.camera().getParameters().getFlashMode());
    }

    @Test
    public void speechReadsTheLettersOfTheTokensInTheLanguageAndModeGiven() throws Exception {
        // Each bracketed token becomes one character of the expected string. Language 1 reads in
        // Spanish of Spain, and mode 0 queues behind earlier text.
        host.patch.readText("[?]Qu[e] a[n]o? [!][AD][od][C][ua][DIE]", 1, 0);
        host.speechDone();
        assertEquals("\u00bfQu\u00e9 a\u00f1o? \u00a1\u00c4\u00f6\u00e7\u00f9'", speech().getLastSpokenText());
        assertEquals(new Locale("spa", "ESP"), speech().getCurrentLanguage());
        assertEquals(TextToSpeech.QUEUE_ADD, speech().getQueueMode());
        // Modes 1 to 3 flush the queue instead, and language 4 selects Italian.
        for (int mode = 1; mode <= 3; mode++) {
            host.patch.readText("hello " + mode, 4, mode);
            host.speechDone();
            assertEquals("hello " + mode, speech().getLastSpokenText());
            assertEquals(TextToSpeech.QUEUE_FLUSH, speech().getQueueMode());
        }
        assertEquals(Locale.ITALY, speech().getCurrentLanguage());
        assertFalse(host.patch.isTTSReading());
        host.patch.setTextRate(50);
        // The rate is read through reflection from the engine's mParams bundle.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    /** An engine that is speaking until a test says otherwise. */
    @Implements(TextToSpeech.class)
    public static class BusySpeech extends ShadowTextToSpeech {
        /**
         * volatile, as the test thread and the delayed task's thread both write it.
         */
        static volatile boolean speaking;

        @Implementation
        protected boolean isSpeaking() {
            return speaking;
        }
    }

    @Test
    @Config(shadows = BusySpeech.class)
    public void theLockModeHoldsBackLaterTextsButNotTheUiThread() throws Exception {
        BusySpeech.speaking = true;
        // Ends the speech in 2 s, should the lock mode's wait hold this thread.
        CompletableFuture.runAsync(() -> BusySpeech.speaking = false, CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS));
        // Mode 3 is the lock mode: while the engine reports speaking, the later text waits, yet
        // both readText calls return here at once.
        host.patch.readText("first", 0, 3);
        host.patch.readText("second", 0, 1);
        // Still true means neither call waited for the 2 s task, and "second" has not been spoken
        // yet.
        assertTrue(BusySpeech.speaking);
        assertNotEquals("second", speech().getLastSpokenText());
        BusySpeech.speaking = false;
        host.speechDone();
        // Once speaking ends, the speech thread sends both texts in the order given.
        assertEquals(Arrays.asList("first", "second"), speech().getSpokenTextList());
    }

    @Test
    public void anUnknownLanguageReadsInUsEnglish() throws Exception {
        // Spanish is set first, so US English after language 7 shows a fallback rather than a
        // language left over.
        host.patch.readText("hello", 1, 0);
        host.patch.readText("hello", 7, 0);
        host.speechDone();
        assertEquals(Locale.US, speech().getCurrentLanguage());
    }

    @Test
    public void volumeFollowsTheSignOfTheDirection() {
        AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        // Music starts at 5. A direction of 3 raises it by one step only, 0 leaves it, and -2
        // lowers it by one.
        host.patch.setVolume(3);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.patch.setVolume(0);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.patch.setVolume(-2);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void longTextIsLoggedIn4000CharacterPieces() {
        char[] text = new char[9000];
        Arrays.fill(text, 'x');
        host.patch.longInfo(new String(text));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(" ");
        // 9000 characters split as 4000 + 4000 + 1000, and each checked message is one character
        // longer than its piece.
        assertEquals(3, logs.size());
        assertEquals(4001, logs.get(1).msg.length());
        assertEquals(1001, logs.get(2).msg.length());
    }

    @Test
    public void sizeHelpersMeasureAndMatchSizes() {
        // Camera.Size is an inner class, so an open camera is needed to build sizes. It is
        // released at the end.
        Camera camera = Camera.open(0);
        Camera.Size hd = camera.new Size(1280, 720), tv = camera.new Size(960, 720);
        Camera.Size vga = camera.new Size(640, 480), tall = camera.new Size(640, 720);
        // With equal heights, (1280 - 960)^2 = 102400.
        assertEquals(102400, host.patch.Dist(960, 720, hd));
        assertSame(tv, host.patch.getNearestSize(1000, 700, Arrays.asList(hd, tv, vga)));
        // 800x720 is as far from 960x720 as from 640x720: the first listed wins.
        assertSame(tv, host.patch.getNearestSize(800, 720, Arrays.asList(tv, tall)));
        assertSame(tall, host.patch.getNearestSize(800, 720, Arrays.asList(tall, tv)));
        assertNull(host.patch.getNearestSize(800, 720, null));
        // A null or empty list gives null rather than a size.
        assertNull(host.patch.getNearestSize(800, 720, new ArrayList<>()));

        List<Camera.Size> back = Arrays.asList(hd, tv, vga);
        List<Camera.Size> front = Arrays.asList(camera.new Size(640, 480), camera.new Size(1280, 720));
        // Front sizes are distinct objects, so matching is by width and height. The result keeps
        // back's objects and order, and drops 960x720.
        assertEquals(Arrays.asList(hd, vga), host.patch.getCommonSizes(back, front));
        // A missing front list returns back itself, while a missing back list gives null.
        assertSame(back, host.patch.getCommonSizes(back, null));
        assertNull(host.patch.getCommonSizes(null, front));
        camera.release();
    }
}
