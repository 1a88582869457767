/*
 * Feeds readings from the first accelerometer sensor into native code at game rate. The activity
 * calls startListening on resume and stopListening on pause, and the renderer calls setAccelActive
 * on each drawn frame. startListening clears mAccelActive, so samples are dropped until the next
 * frame is drawn. After that, samples go to native code under the activity's input mutex, but only
 * once the native side reports that it is initialized.
 */
package com.tortatia.idemolished;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.List;

class AccelerometerReader {
  private SensorManager mSensorManager;
  /**
   * Set once a sensor is found and registration is tried. It keeps startListening from registering
   * twice and tells stopListening that there is a listener to remove.
   */
  private boolean       mAccelAvailable = false;
  private static idemolished   mActivity;
  private static Sensor mSensor;
  private              boolean  mAccelActive = true;
  
  public AccelerometerReader(idemolished activity) {
    mActivity = activity;
    mAccelAvailable = false;
        
    mSensorManager = (SensorManager)mActivity.getSystemService(Context.SENSOR_SERVICE);
  }
  
  public void setAccelActive() {
    mAccelActive = true;
  }
  
  public boolean isAccelActive() {
    return mAccelActive;
  }
  
  public void startListening() {    
    mAccelActive = false;
    if (!mAccelAvailable) {     
      List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
      if (sensors.size() > 0) {
        mSensor = sensors.get(0);
           
        if (!mSensorManager.registerListener(_sensorEventListener, mSensor, SensorManager.SENSOR_DELAY_GAME)) {
          Log.i("idemolished", "Could not register accel!");
        }
        // Set even when registration failed, so registration is not tried again until
        // stopListening clears the flag.
        mAccelAvailable = true;
      } else {
        mAccelAvailable = false;
      }
    }
  }
    
  public void stopListening() {    
    try {
      if (mAccelAvailable && (_sensorEventListener != null)) {
        mSensorManager.unregisterListener(_sensorEventListener);
      }
    } catch (Exception e) {
    }
    mAccelAvailable = false;    
    mAccelActive = false;
  }
    
  private SensorEventListener _sensorEventListener = new SensorEventListener() {
    public void onAccuracyChanged (Sensor sensor, int accuracy) {}
        
    public void onSensorChanged (SensorEvent event) {
      float x = event.values[0];
      float y = event.values[1];
      float z = event.values[2];
      
      if (idemolished.nativeIsInitialized() && mAccelActive) {        
        synchronized(mActivity.mInputMutex) {
          nativeHandleAccel(x,y,z);
        }
      }
    }			
  };
  
  public native static void nativeHandleAccel(float x, float y, float z);  
}
