package org.qtproject.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.media.AudioManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The host's part as an example, run with `mvn -B test -Dtest=QtHostExample`. For each binding it
 * starts the app as Qt's loader and the C++ side do, makes the calls that the C++ side makes, and
 * prints each call that reaches the native side and what the device was told.
 */
@RunWith(RobolectricTestRunner.class)
public class QtHostExample {

    @Test
    public void run() throws Exception {
        for (String binding : new String[] {Host.QT5, Host.QT6}) {
            System.out.println("== " + binding + ".bindings.QtHardwarePatch");
            Host host = new Host(binding);
            System.out.println("activity: " + (host.activity.getRequestedOrientation()
                    == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : "not landscape"));

            host.patch.setCameraState(0x8000 | 0x800); // START_PREVIEW | HD
            host.frame(0);
            // The device turns 30 degrees about its x axis before the next frame.
            host.sense(Sensor.TYPE_GAME_ROTATION_VECTOR, 1, (float) Math.sin(Math.PI / 12), 0, 0, (float) Math.cos(Math.PI / 12));
            host.frame(1);
            printCalls();

            host.patch.setCameraZoom(200);
            host.patch.setCameraFlash(1);
            Camera.Parameters parameters = host.camera().getParameters();
            System.out.println("zoom index: " + parameters.getZoom() + " (ratio " + parameters.getZoomRatios().get(parameters.getZoom()) + ")");
            System.out.println("flash mode: " + parameters.getFlashMode());

            host.patch.readText("[?]Qu[e] tal? [!]Ma[n]ana es s[a]bado!", 1, 1);
            host.speechDone();
            ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
            System.out.println("spoken (" + speech.getCurrentLanguage() + "): " + speech.getLastSpokenText());

            AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
            int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            host.patch.setVolume(1);
            System.out.println("music volume: " + volume + " -> " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));

            if (binding.equals(Host.QT5)) {
                // The viewer's magnet is pulled down: the field jumps from the earth's to the magnet's.
                host.sense(Sensor.TYPE_MAGNETIC_FIELD, 1000000000L, 20, 0, -40);
                host.sense(Sensor.TYPE_MAGNETIC_FIELD, 1020000000L, 20, 0, -40);
                host.sense(Sensor.TYPE_MAGNETIC_FIELD, 1040000000L, 150, 90, -260);
                printCalls();
            }

            host.patch.setCameraState(0x2000); // STOP
            System.out.println("camera released: " + (host.camera() == null));
        }
    }

    private static void printCalls() {
        for (Object[] call : Host.calls) {
            Object[] values = call.clone();
            if (values.length > 1 && values[1] instanceof byte[]) values[1] = "byte[" + ((byte[]) values[1]).length + "]";
            System.out.println("native " + values[0] + Arrays.toString(Arrays.copyOfRange(values, 1, values.length)));
        }
        Host.calls.clear();
    }
}
