package org.qtproject.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, shared by the example and the tests. The app's C++ side can't run here, so this
 * sets up Robolectric's device, hands the activity to a binding's QtNative as Qt's loader does,
 * creates QtHardwarePatch through reflection as the C++ side does through JNI, and stands for the
 * C++ side's native methods (NativeQt5, NativeQt6, named in robolectric.properties), which
 * record each call they receive.
 */
public class Host {
    public static final String QT5 = "org.qtproject.qt5.android";
    public static final String QT6 = "org.qtproject.qt.android";

    /** The public methods that the C++ side calls, the same in both bindings. */
    public interface Patch {
        void setCameraState(int state);
        void setCameraZoom(int zoom);
        void setCameraFlash(int mode);
        void readText(String text, int language, int mode);
        void setTextRate(int rate);
        boolean isTTSReading();
        void setVolume(int dir);
        void longInfo(String text);
        int Dist(int w, int h, Camera.Size size);
        Camera.Size getNearestSize(int w, int h, List<Camera.Size> sizes);
        List<Camera.Size> getCommonSizes(List<Camera.Size> back, List<Camera.Size> front);
    }

    /** Each call that reached the native side: its name, then its arguments. */
    public static final List<Object[]> calls = new ArrayList<>();

    // Every instance stays reachable: the finalizer of a collected one would release the static
    // camera that a later one holds.
    private static final List<Object> instances = new ArrayList<>();

    public final Activity activity;
    private final Class<?> patchClass;
    private final Object instance;
    public final Patch patch;

    /** Starts the app with the given binding (QT5 or QT6) on the device that setUpDevice makes. */
    public Host(String binding) throws Exception {
        calls.clear();
        setUpDevice();
        patchClass = Class.forName(binding + ".bindings.QtHardwarePatch");
        // The preview buffers and the camera are static, as on a device where the app starts anew.
        ReflectionHelpers.setStaticField(patchClass, "m_cameraPreviewBuffer", null);
        ReflectionHelpers.setStaticField(patchClass, "m_camera", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Class.forName(binding + ".QtNative").getMethod("setActivity", Activity.class).invoke(null, activity);
        Constructor<?> constructor = patchClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        instance = constructor.newInstance();
        instances.add(instance);
        patch = (Patch) Proxy.newProxyInstance(Patch.class.getClassLoader(), new Class<?>[] {Patch.class},
                (proxy, method, args) -> patchClass.getMethod(method.getName(), method.getParameterTypes())
                        .invoke(instance, args));
    }

    /**
     * A back camera as a device lists it (view angles, focal length, zoom ratios, preview sizes,
     * focus modes), a flash, the rotation and magnetic field sensors, and music at volume 5.
     */
    private static void setUpDevice() {
        Context context = RuntimeEnvironment.getApplication();
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("horizontal-view-angle", "62.5");
        parameters.set("vertical-view-angle", "48.5");
        parameters.set("focal-length", "4.25");
        parameters.set("zoom-supported", "true");
        parameters.set("zoom-ratios", "100,150,200,300,400");
        parameters.set("max-zoom", "4");
        parameters.set("preview-size-values", "1920x1080,1280x720,960x720,640x480,320x240");
        parameters.set("focus-mode-values", "auto,continuous-video");
        parameters.set("iso-values", "auto,100,200,800");
        camera.release();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    /** The garbage collector's call; not in Patch, or collecting the proxy would make it too. */
    public void finalizePatch() throws Exception {
        patchClass.getMethod("finalize").invoke(instance);
    }

    /** Waits until the texts given so far have gone through the bridge's speech thread. */
    public void speechDone() throws Exception {
        ReflectionHelpers.<ExecutorService>getField(instance, "talkerThread").submit(() -> {}).get();
    }

    /** The camera that the bridge holds open, or null. */
    public Camera camera() {
        return ReflectionHelpers.getStaticField(patchClass, "m_camera");
    }

    /** The camera delivers a frame in one of the buffers that were queued to it. */
    public byte[] frame(int buffer) {
        byte[] data = shadowOf(camera()).getAddedCallbackBuffers().get(buffer);
        shadowOf(camera()).invokePreviewCallback(data);
        return data;
    }

    /** A reading of the given sensor, as the device sends it to the listeners. */
    public void sense(int type, long timestamp, float... values) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setTimestamp(timestamp).setValues(values).build());
    }

    /** The calls to one native method, in order. */
    public static List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) if (call[0].equals(name)) found.add(call);
        return found;
    }

    static void record(Object... call) {
        calls.add(call);
    }

    /** The C++ side's native methods in the Qt 5 binding. */
    @Implements(org.qtproject.qt5.android.bindings.QtHardwarePatch.class)
    public static class NativeQt5 {
        @Implementation
        protected static void getPreviewCameraLib(byte[] data, int w, int h, int flip_h, int flip_v) {
            record("getPreviewCameraLib", data, w, h, flip_h, flip_v);
        }

        @Implementation
        protected static void getCardboardTriggerLib() {
            record("getCardboardTriggerLib");
        }

        @Implementation
        protected static void getLastOrientationLib(float roll, float pitch, float yaw) {
            record("getLastOrientationLib", roll, pitch, yaw);
        }

        @Implementation
        protected static void getCameraParamsLib(float hva, float vva, float focal, float zoom, int flash, int focus) {
            record("getCameraParamsLib", hva, vva, focal, zoom, flash, focus);
        }
    }

    /** The same in the Qt 6 binding. */
    @Implements(org.qtproject.qt.android.bindings.QtHardwarePatch.class)
    public static class NativeQt6 {
        @Implementation
        protected static void getPreviewCameraLib(byte[] data, int w, int h, int flip_h, int flip_v) {
            record("getPreviewCameraLib", data, w, h, flip_h, flip_v);
        }

        @Implementation
        protected static void getCardboardTriggerLib() {
            record("getCardboardTriggerLib");
        }

        @Implementation
        protected static void getLastOrientationLib(float roll, float pitch, float yaw) {
            record("getLastOrientationLib", roll, pitch, yaw);
        }

        @Implementation
        protected static void getCameraParamsLib(float hva, float vva, float focal, float zoom, int flash, int focus) {
            record("getCameraParamsLib", hva, vva, focal, zoom, flash, focus);
        }
    }
}
