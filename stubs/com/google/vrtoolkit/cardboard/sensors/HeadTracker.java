/*
 * Replacement for the Cardboard SDK's com.google.vrtoolkit.cardboard.sensors.HeadTracker, which is
 * not served. Only the members this project calls. While tracking, the head view is the 4x4
 * rotation matrix of the device's game rotation vector, which leaves the magnetometer (and so the
 * viewer's magnet) out; it is the identity before any reading.
 */
package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

public class HeadTracker implements SensorEventListener {
    private final SensorManager mSensorManager;
    private final float[] mHeadView = new float[16];

    private HeadTracker(SensorManager sensorManager) {
        mSensorManager = sensorManager;
        Matrix.setIdentityM(mHeadView, 0);
    }

    public static HeadTracker createFromContext(Context context) {
        return new HeadTracker((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    public void startTracking() {
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (sensor != null) mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopTracking() {
        mSensorManager.unregisterListener(this);
    }

    // Copies the last head view, row-major, into headView from offset on.
    public void getLastHeadView(float[] headView, int offset) {
        synchronized (mHeadView) {
            System.arraycopy(mHeadView, 0, headView, offset, 16);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (mHeadView) {
            SensorManager.getRotationMatrixFromVector(mHeadView, event.values);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
