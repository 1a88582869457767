/*
 * Hosts the game renderer on an RGBA8888 surface with no depth or stencil buffer, and queues
 * touches for the render thread.
 */
package com.tortatia.idemolished;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class DemoGLSurfaceView extends GLSurfaceView
{
  IDemClass mRenderer;

  public DemoGLSurfaceView(idemolished context)
  {
    super(context);

    mActivity = context;

    setEGLConfigChooser(8, 8, 8, 8, 0, 0);
    getHolder().setFormat(PixelFormat.TRANSLUCENT);

    mRenderer = new IDemClass(context);
    setRenderer(mRenderer);
  }


  @Override
  public boolean onTouchEvent(final MotionEvent event)
  {
    synchronized(mActivity.mInputMutex)
    {
      mActivity.addTouch(event);
    }
    
    // Every event is consumed, so the later move and up events keep arriving.
    return true;
  }


  private idemolished mActivity;
}
