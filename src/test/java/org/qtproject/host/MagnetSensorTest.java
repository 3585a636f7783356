/*
 * Checks how MagnetSensor tells a pull of the magnet by feeding magnetic field readings through
 * Host.sense to each registered listener and counting the listener's calls. One test instead
 * starts the Qt 5 bridge's camera and counts the native trigger calls that Host records.
 */
package org.qtproject.host;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.CardboardPatched.MagnetSensor;
import org.robolectric.RobolectricTestRunner;

/** The Qt 5 binding's cardboard trigger, and how MagnetSensor tells a pull of the magnet. */
@RunWith(RobolectricTestRunner.class)
public class MagnetSensorTest {
    /**
     * Nanoseconds per millisecond, since sensor timestamps and HOLD_NS are in nanoseconds.
     */
    private static final long MS = 1000000L;
    private Host host;
    private int triggers;

    @Before
    public void startApp() throws Exception {
        host = new Host(Host.QT5);
    }

    private MagnetSensor startedSensor() {
        MagnetSensor sensor = new MagnetSensor(host.activity);
        sensor.setOnCardboardTriggerListener(() -> triggers++);
        sensor.start();
        return sensor;
    }

    // The earth's field, about 45 microtesla, then the magnet pulled down for 0.2 s and let go.
    private void pull(long at) {
        // Magnitudes are about 44.7 µT, then 313.4 (offset 268.7 ≥ 40, one trigger), then 297.5
        // (still over 20 from the baseline and only 180 ms in, so still pulled), then 44.7 again
        // (offset 0 < 20, released).
        host.sense(Sensor.TYPE_MAGNETIC_FIELD, at, 20, 0, -40);
        host.sense(Sensor.TYPE_MAGNETIC_FIELD, at + 20 * MS, 150, 90, -260);
        host.sense(Sensor.TYPE_MAGNETIC_FIELD, at + 200 * MS, 140, 80, -250);
        host.sense(Sensor.TYPE_MAGNETIC_FIELD, at + 220 * MS, 20, 0, -40);
    }

    @Test
    public void pullingTheMagnetReachesTheNativeTrigger() throws Exception {
        host.patch.setCameraState(0x8000);
        pull(0);
        assertEquals(1, Host.calls("getCardboardTriggerLib").size());
        host.finalizePatch();
    }

    @Test
    public void aSteadyOrSlowlyDriftingFieldNeverTriggers() {
        startedSensor();
        // Each step moves the magnitude by at most 0.3 µT, and a baseline that closes 5% of the
        // gap lags by at most 0.3 / 0.05 = 6 µT, well under 40.
        for (int i = 0; i < 500; i++) host.sense(Sensor.TYPE_MAGNETIC_FIELD, i * 20 * MS, 20, 0, -40 - i * 0.3f);
        assertEquals(0, triggers);
    }

    @Test
    public void eachPullTriggersOnce() {
        startedSensor();
        pull(0);
        assertEquals(1, triggers);
        pull(1000 * MS);
        assertEquals(2, triggers);
    }

    @Test
    public void nothingTriggersAfterStop() {
        // stop unregisters the listener, so these readings reach nothing.
        startedSensor().stop();
        pull(0);
        assertEquals(0, triggers);
    }

    @Test
    public void aFieldThatStaysChangedBecomesTheBaseline() {
        startedSensor();
        host.sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, 0, -40);
        // 141.4 µT against the 44.7 baseline triggers at 20 ms. The reading at 2100 ms is 2080 ms
        // after the pull, over HOLD_NS, so 141.4 becomes the baseline without a second trigger.
        host.sense(Sensor.TYPE_MAGNETIC_FIELD, 20 * MS, 20, 0, -140);
        host.sense(Sensor.TYPE_MAGNETIC_FIELD, 2100 * MS, 20, 0, -140);
        host.sense(Sensor.TYPE_MAGNETIC_FIELD, 2120 * MS, 20, 0, -140);
        assertEquals(1, triggers);
        // 300.7 µT is about 159 away from the new baseline, which makes a fresh pull.
        host.sense(Sensor.TYPE_MAGNETIC_FIELD, 2140 * MS, 20, 0, -300);
        assertEquals(2, triggers);
    }
}
