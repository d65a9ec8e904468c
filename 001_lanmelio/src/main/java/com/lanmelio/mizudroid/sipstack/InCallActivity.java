/*
 * Keeps an in-call screen usable on a locked device and blanks it while the proximity sensor
 * reports something close. onCreate registers this activity for proximity readings and adds window
 * flags to show over the keyguard and to turn the screen on and keep it on. onSensorChanged
 * toggles the content's visibility and the fullscreen flag, and onDestroy unregisters the
 * listener.
 */
package com.lanmelio.mizudroid.sipstack;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class InCallActivity extends Activity implements SensorEventListener {

    private SensorManager sensorManager;
    /**
     * Holds the default proximity sensor, which may be null on devices that lack one.
     */
    private Sensor lightSensor;


	@Override
	public void onSensorChanged(SensorEvent event) {

		try {
			Window mywindow = getWindow();
			WindowManager.LayoutParams lp = getWindow().getAttributes();

			ViewGroup root = mywindow.getDecorView().findViewById(android.R.id.content);
			View mChildOfContent = root.getChildAt(0);

			// A reading counts as far when it is above 4 or at least the sensor's maximum range.
			// For example, with a maximum range of 5, a reading of 5 shows the content and 0 hides
			// it.
			if(event.values[0] > 4 || (event.sensor.getMaximumRange() > 0 && event.values[0] >= event.sensor.getMaximumRange())) { 
				// far from the sensor, show window content
				lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN; 
				mChildOfContent.setVisibility(View.VISIBLE);
			}
			else {
				// too close, blank the window
				lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				mChildOfContent.setVisibility(View.INVISIBLE);
			}
			// Changes to the copied layout parameters take effect only once they are written back
			// here.
			mywindow.setAttributes(lp);
		} catch (Exception e) {}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {  }
 
 
     @Override 
     public void onCreate( Bundle savedInstanceState ) 
     {
 		try {
		 
		 	super.onCreate( savedInstanceState );

            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);		 
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);  
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
     	} catch (Exception e) {}
     }

	@Override
	protected void onDestroy() {    
		try {
	        super.onDestroy();
	        sensorManager.unregisterListener(this);
		} catch (Exception e) {}
	}
	
}
