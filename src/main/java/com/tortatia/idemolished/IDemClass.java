/*
 * Drives the native game from the GL render thread. On the first surface creation it finds the
 * packed asset inside the APK and passes its path, offset and length to nativeInit. On later
 * surface creations it pauses the native side instead, and a later frame resumes it. Each frame
 * renders, plays the requested sounds and replays the touches the view queued. It also turns
 * native keyboard and back requests into messages for the activity, with the frame's work done
 * under the activity's input mutex.
 */
package com.tortatia.idemolished;

import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class IDemClass implements GLSurfaceView.Renderer
{
  /**
   * Set on the first surface creation, so the initialization branch runs at most once for each
   * renderer.
   */
  boolean mOneTimeInit = false;
  /**
   * Tracks whether a show message was posted, so each keyboard change sends one message instead of
   * one per frame, while typed text is pushed on every frame in between.
   */
  boolean mKeyboardActive = false;

  private idemolished mActivity;

  public IDemClass(idemolished activity)
  {
   mActivity = activity;
  }


  protected void finalize() throws Throwable
  {
    super.finalize();
  }


  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config)
  {
    boolean inited = idemolished.nativeIsInitialized();

    if (!mOneTimeInit && !inited)
    {
      mOneTimeInit = true;

      String apkFilePath = null;

      PackageManager packMgmr = mActivity.getPackageManager();
      try
      {
        apkFilePath = packMgmr.getApplicationInfo("com.tortatia.idemolished", 0).sourceDir;
      }
      catch (PackageManager.NameNotFoundException e)
      {
      }

      AssetManager assetManager = mActivity.getAssets();
      try
      {
        String theUrl = "pack.png";

        //Locate the pack asset's offset and length within the apk.
        String hackedUrl = theUrl.substring(0, theUrl.length()-3) + "png";

        // Cutting off the last three characters and adding "png" leaves "pack.png" unchanged.
        // openFd only succeeds for assets stored uncompressed.
        AssetFileDescriptor aFD = assetManager.openFd(hackedUrl);

        if (aFD != null)
        {
          // The offset is where the asset's bytes start inside the APK file at apkFilePath. Both
          // values are narrowed to int for nativeInit.
          long offset = aFD.getStartOffset();
          long theSize = aFD.getLength();
          aFD.close();
          nativeInit(apkFilePath, (int)offset, (int)theSize);
        }
      }
      catch (IOException e)
      {
        Log.i("iDemolished", "unable to find pack within apk!");
      }
    }
    else
    {
      // On any later surface creation the native side is paused. onDrawFrame calls nativeResume
      // once the native side reports that it is invalidated.
      mOneTimeInit = true;

      synchronized(mActivity.mInputMutex)
      {
        nativePause();
      }
    }
  }


  @Override
  public void onSurfaceChanged(GL10 gl, int w, int h)
  {
    synchronized(mActivity.mInputMutex)
    {
      nativeResize(w, h);
    }
  }


  @Override
  public void onDrawFrame(GL10 gl)
  {
    // Accelerometer samples are ignored from startListening until this first frame after resume.
    if (!mActivity.mAccelReader.isAccelActive())
    {
      mActivity.mAccelReader.setAccelActive();
    }

    synchronized(mActivity.mInputMutex)
    {	
      if (nativeIsInvalidated())
      {
        nativeResume();
      }

      // The loading dialog from onCreate is closed by the first frame drawn.
      if (mActivity.mLoadingDialog != null)
      {
        mActivity.mLoadingDialog.dismiss();
        mActivity.mLoadingDialog = null;
      }

      nativeRender();

      String[] soundArray = nativeGetSoundsToPlay();

      if (mActivity.mAudio != null)
      {
        mActivity.mAudio.playSoundList(soundArray);
      }

      // Touches are replayed in arrival order with phase 1. Actions other than down, move, up and
      // cancel are dropped. The count is then reset so addTouch refills the queue from slot 0.
      int numPointers = mActivity.mNumTouches;
      if (numPointers > 0)
      {		
        for (int i = 0; i < mActivity.mNumTouches; i++)
        {
          if (mActivity.mTouches[i].mAction == MotionEvent.ACTION_DOWN)
          {
            nativeTouchDown(mActivity.mTouches[i].mX, mActivity.mTouches[i].mY, 1);
          }
          else if (mActivity.mTouches[i].mAction == MotionEvent.ACTION_MOVE)
          {
            nativeTouchMove(mActivity.mTouches[i].mX, mActivity.mTouches[i].mY, 1);
          }
          else if ((mActivity.mTouches[i].mAction == MotionEvent.ACTION_UP) || (mActivity.mTouches[i].mAction == MotionEvent.ACTION_CANCEL))
          {
            nativeTouchUp(mActivity.mTouches[i].mX, mActivity.mTouches[i].mY, 1);
          }
        }

        //Reset
        mActivity.mNumTouches = 0;
      }

      //Apparently the game wants a keyboard:
      if (nativeWantsKeyboardInput())
      {
        if (!mKeyboardActive)
        {
          Message msg = Message.obtain();
          msg.setTarget(mActivity.KeyboardBecomeActiveHandler);
          msg.sendToTarget();
          mKeyboardActive = true;
        }
        else
        {
          //Keyboard still active... Check to see if there are any changes
          //to the input text.
          nativeSetCurrentKBDText(mActivity.mCurrentText);
        }
      }
      else if (mKeyboardActive)
      {
        //We have a keyboard that needs to be dismissed
        Message msg = Message.obtain();
        msg.setTarget(mActivity.KeyboardDismissHandler);
        msg.sendToTarget();
        mKeyboardActive = false;
      }

      if (mActivity.mWantsToGoBack)
      {
        // A back press that the native menu handles itself is acted on once here, and then the
        // flag is cleared.
        nativePerformGoBack();
        mActivity.mWantsToGoBack = false;
      }
    }
  }



  public static native void nativeInit(String apkfname, int urloffset, int urlsize);
  private static native void nativeResume();
  private static native boolean nativeIsInvalidated();
  private static native void nativePause();
  private static native void nativeResize(int w, int h);
  private static native void nativeRender();
  private static native void nativeTouchDown(float x, float y, int phase);
  private static native void nativeTouchUp(float x, float y, int phase);
  private static native void nativeTouchMove(float x, float y, int phase);
  private static native boolean nativeWantsKeyboardInput();
  private static native void nativeSetCurrentKBDText(String text);
  private static native String[] nativeGetSoundsToPlay();
  private static native void nativePerformGoBack();
}
