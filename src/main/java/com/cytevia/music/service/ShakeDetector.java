package com.cytevia.music.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer and calls back once per shake. The level (1 and up, 0 is off) sets
 * how hard the shake must be: each level adds 5 m/s² to the acceleration needed beyond gravity.
 */
public final class ShakeDetector implements SensorEventListener {

    SensorManager sensorManager;
    /**
     * True while this listener is registered with sensorManager.
     */
    boolean listening;

    private final Runnable callback;
    private int level;
    private long lastShakeTime;

    public ShakeDetector(Context context, Runnable callback) {
        this.callback = callback;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Starts listening at this level; while already listening only the level changes.
     */
    public void start(int level) {
        this.level = level;
        if (sensorManager != null && !listening) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            listening = sensor != null
                    && sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null && listening) {
            listening = false;
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double force = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
        long now = System.currentTimeMillis();
        // One shake gives many readings above the threshold: only the first within a second counts.
        if (force > 5 * level && now - lastShakeTime > 1000) {
            lastShakeTime = now;
            callback.run();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
