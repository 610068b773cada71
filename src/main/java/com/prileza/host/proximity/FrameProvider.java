package com.prileza.host.proximity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the proximity sensor while the service runs, so the engine can tell that the screen is
 * covered (and turned off by the phone) when it takes frames.
 */
public class FrameProvider implements SensorEventListener
{
	private SensorManager sensorManager;
	/**
	 * Volatile so a reader on another thread sees the latest sensor value.
	 */
	private volatile boolean covered = false;

	public FrameProvider()
	{
	}

	public void start(Context context)
	{
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Without a sensor manager or a proximity sensor nothing is registered, and the screen
		// never reads as off.
		Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		if (sensor != null)
		{
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void stop()
	{
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
		// Reset so a stale reading is not reported after stopping.
		covered = false;
	}

	/**
	 * True while something is near the proximity sensor.
	 */
	public boolean isScreenOff()
	{
		return covered;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Anything below the sensor's maximum range counts as near. Sensors that only report near
		// or far give 0 or their maximum.
		covered = event.values[0] < event.sensor.getMaximumRange();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
