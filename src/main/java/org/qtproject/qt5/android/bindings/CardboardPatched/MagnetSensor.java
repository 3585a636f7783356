package org.qtproject.qt5.android.bindings.CardboardPatched;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detects pulls of the viewer's magnet. While started it listens to the magnetic field sensor and
 * calls the listener once for each sharp change of the field strength; a steady or slowly drifting
 * field only moves the baseline and never triggers.
 */
public class MagnetSensor implements SensorEventListener {

    public interface OnCardboardTriggerListener {
        void onCardboardTrigger();
    }

    // Field strengths in microtesla: a pull moves the field at least PULL_THRESHOLD away from the
    // baseline, and the magnet is back once it is within RELEASE_THRESHOLD again.
    private static final float PULL_THRESHOLD = 40f;
    private static final float RELEASE_THRESHOLD = 20f;
    // Share of the distance to each reading that the baseline moves, so it follows a slow drift.
    private static final float BASELINE_RATE = 0.05f;
    // A changed field that holds this long (ns) is taken as the new baseline, not as a pull.
    private static final long HOLD_NS = 2000000000L;

    private final SensorManager mSensorManager;
    private OnCardboardTriggerListener mListener;
    private boolean mHasBaseline;
    private float mBaseline;
    private boolean mPulled;
    private long mPullTime;

    public MagnetSensor(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnCardboardTriggerListener(OnCardboardTriggerListener listener) {
        mListener = listener;
    }

    public void start() {
        mHasBaseline = false;
        mPulled = false;
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensor != null) mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        float strength = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (!mHasBaseline) {
            mBaseline = strength;
            mHasBaseline = true;
            return;
        }
        float offset = Math.abs(strength - mBaseline);
        if (mPulled) {
            if (offset < RELEASE_THRESHOLD) {
                mPulled = false;
            } else if (event.timestamp - mPullTime > HOLD_NS) {
                mPulled = false;
                mBaseline = strength;
            }
            return;
        }
        if (offset >= PULL_THRESHOLD) {
            mPulled = true;
            mPullTime = event.timestamp;
            mListener.onCardboardTrigger();
            return;
        }
        mBaseline += (strength - mBaseline) * BASELINE_RATE;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
