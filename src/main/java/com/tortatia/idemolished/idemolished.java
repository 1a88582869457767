/*
 * Hosts the game: it loads the native library, creates the GL view, the audio and the
 * accelerometer reader, and picks the default rendering quality. Events from the UI thread reach
 * the render thread through shared fields: touches in mTouches, queued under mInputMutex, back
 * presses in mWantsToGoBack, and typed text in mCurrentText. In the other direction, the renderer
 * posts messages to the keyboard handlers. The options menu opens a dialog whose choice reaches
 * native code through HighQualityRenderingSwitch. Pause and resume release and rebuild the audio,
 * stop and restart the accelerometer, and pass through to the GL view.
 */
package com.tortatia.idemolished;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class idemolished extends Activity 
{	
  public final int MENU_QUIT = Menu.FIRST;
  public final int MENU_HIGH_QUALITY_RENDERING = Menu.FIRST + 1;  

  /**
   * Fixed size of the touch queue. addTouch drops events once it is full, until the renderer
   * empties it.
   */
  public final int MAX_NUM_TOUCHES = 15;
  public int mNumTouches = 0;

  public class TouchInput
  {
    int mAction;
    float mX;
    float mY;
  }

  public TouchInput mTouches[] = new TouchInput[MAX_NUM_TOUCHES];

  public boolean mWantsToGoBack = false;
  public String mCurrentText;

  public AlertDialog mLoadingDialog = null;

  /**
   * True while the quality dialog is open, so the menu does not open a second one. The switch
   * handler or a cancel clears it.
   */
  public boolean mHighQualityOpen = false;

  //The mutex for multiple part synchronization:
  public Object mInputMutex;

  RelativeLayout mKBDLayout = null;
  EditText mEditText = null;

  public Handler KeyboardBecomeActiveHandler = new Handler()
  {
    // Shows a new one-line text box and forces the soft keyboard up. Each edit copies the full
    // text into mCurrentText, which the renderer sends to native code on every frame.
    public void handleMessage(Message msg)
    {
      //Show the alert for input of the KBD text...
      mCurrentText = "";
      inputTextBox();
      mEditText.requestFocus();
      InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      mgr.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);

      mEditText.addTextChangedListener(new TextWatcher() {
        public void afterTextChanged(Editable editable) {}

        public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}

        public void onTextChanged(CharSequence cs, int start, int before, int count) {
          mCurrentText = cs.toString();
        }
      });
    }
  };

  public Handler KeyboardDismissHandler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      // The keyboard is hidden using the current box's window token. The overlay layout is then
      // emptied and dropped, so the next activation builds a new one.
      mgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
      //Dismiss the current views on the layout.
      mKBDLayout.removeAllViews();
      mKBDLayout.removeAllViewsInLayout();
      mKBDLayout = null;
    }
  };

  public Handler HighQualityRenderingSwitch = new Handler()
  {
    public void handleMessage(Message msg)
    {
      if (msg != null)
      {
        synchronized (mInputMutex)
        {
          // Enable sends the dialog text as obj, so a non-null obj enables and null disables. The
          // choice is saved, unlike the default set in onCreate.
          if (msg.obj != null)
          {
            nativeSetHighQualityRendering(true, true);
          }
          else
          {
            nativeSetHighQualityRendering(false, true);
          }
          mHighQualityOpen = false;
        }
      }
    }
  };

  private GLSurfaceView mGLView = null;
  public AccelerometerReader mAccelReader;
  public AndroidAudio mAudio = null;

  static 
  {
    // Runs when the class is loaded, before any native method in this class can be called.
    System.loadLibrary("idemandroid");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {    
    for (int i = 0; i < MAX_NUM_TOUCHES; i++) mTouches[i] = new TouchInput();
    mNumTouches = 0;	   

    // Shown first so it covers start-up. The renderer dismisses it on its first frame.
    alertLoadingScreen(this);
    Log.i("idemolished", "Initializing.");

    Log.i("idemolished", "Initializing.");
    super.onCreate(savedInstanceState);    

    //Get sensor info
    mAccelReader = new AccelerometerReader(this);

    // Created before the GL view, whose touch handler and renderer lock on it.
    mInputMutex = new Object(); 

    // Must come before setContentView, as the platform requires for window features.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    boolean inited = nativeIsInitialized();   
    // Only the major version is parsed. "2.3.3" gives 2 and high quality, "1.6" gives 1 and low
    // quality. The listed model is always set to low quality.
    String osS = Build.VERSION.RELEASE.split("\\.")[0]; // OS major version
    float os = Float.parseFloat(osS);    

    if (os < 2 || "T-Mobile G1".equals(Build.MODEL))
    {           
      nativeSetHighQualityRendering(false /*enabled*/, false /*save*/);
    }
    else
    {     
      nativeSetHighQualityRendering(true, false /*save*/);      
    }

    // The view is created only once. Its renderer reads mAudio, mAccelReader and mInputMutex, and
    // all three are set by this point.
    if (mGLView == null)
    {
      mAudio = new AndroidAudio(this);
      mGLView = new DemoGLSurfaceView(this);
      setContentView(mGLView);
    }
  }	


  @Override
  protected void onPause()
  {
    super.onPause();
    // Pausing also unloads every sound and unregisters the accelerometer. onResume rebuilds both.
    mGLView.onPause();
    mAudio.releaseAudio();

    mAccelReader.stopListening();
  }


  @Override
  protected void onResume()
  {
    super.onResume();
    mGLView.onResume();
    mAudio.recreateAudio();

    // This clears the accelerometer's active flag, so samples wait for the next drawn frame.
    mAccelReader.startListening();
  }

  @Override
  protected void onStop() 
  {		
    super.onStop();
    synchronized (mInputMutex)
    {         
    }

  }


  @Override
  protected void onRestart()
  {
    super.onRestart();        
  }

  @Override
  protected void onDestroy() 
  {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) 
  {
    boolean answer = false;

    if (keyCode == KeyEvent.KEYCODE_BACK)
    {     
      //Disable a back event here. Our engine needs to handle many things like
      //this.

      //Check to see if we are at the top level of the game menu.
      //If we are.. let android handle the button press. If we're not..
      //the engine goes back and the press is not exposed to android.

      if (nativeIsAtTopLevelMenu())
      {
        answer = super.onKeyDown(keyCode, event);
      }
      else
      {
        // Only a flag is set here. The render thread calls nativePerformGoBack on its next frame,
        // and this method returns false.
        mWantsToGoBack = true;		
      }
    }
    else
    {
      answer = super.onKeyDown(keyCode, event);
    }

    return answer;
  }


  public void addTouch(MotionEvent event)
  {
    // Only the event's position and raw action are stored. For example, a 16th touch that arrives
    // before a frame empties the queue is lost.
    if (mNumTouches < MAX_NUM_TOUCHES)
    {
      mTouches[mNumTouches].mX = event.getX();
      mTouches[mNumTouches].mY = event.getY();
      mTouches[mNumTouches].mAction = event.getAction();

      mNumTouches ++;
    }
  }

  public boolean onCreateOptionsMenu(Menu menu) 
  {
    boolean supRetVal = false;

    String osS = Build.VERSION.RELEASE.split("\\.")[0]; // OS major version
    float os = Float.parseFloat(osS);	

    // When the major version is below 2, false is returned, so no options menu is shown.
    if (os >= 2.0f)
    {
      menu.add(0, MENU_HIGH_QUALITY_RENDERING, 0, "High Quality Rendering");
      supRetVal = true;
    }

    return supRetVal;
  }


  public boolean onOptionsItemSelected(MenuItem item) 
  {
    boolean supRetVal = false;

    switch (item.getItemId()) 
    {
      case MENU_HIGH_QUALITY_RENDERING:
      {
        if (!mHighQualityOpen)
        {
          // Set before the dialog is built, so repeated menu taps do nothing while it is open.
          mHighQualityOpen = true;
          alertEnableDisableHighQuality(this, HighQualityRenderingSwitch, "High Visual Quality",
              "WARNING: On some android systems, enabling high quality visual effects may drastically reduce "
              + "performance. You can access this dialog at any time by using the menu button on your device "
              + "(newer android phones will default to high quality visual effects)."
              );
        }

        supRetVal = true;  
        break;   
      }
    }

    return supRetVal;
  }

  public void inputBox(Context context, Handler handler, String prompt, String presetText)
  {
    FrameLayout fl = new FrameLayout(context);
    TextView input = new TextView(context);
    fl.addView(input,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
    );

    // Enable sends the text view's content to the handler as obj. Disable only closes the dialog,
    // so the handler receives nothing.
    final Message msg = Message.obtain();
    msg.setTarget(handler);
    input.setText(presetText);

    new AlertDialog.Builder(context)
    .setView(fl)
    .setTitle(prompt)
    .setPositiveButton("Enable", new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface d, int which) 
      {
        d.dismiss();
        msg.obj = input.getText().toString();
        msg.sendToTarget();
      }	        
    })
    .setNegativeButton("Disable", new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface d, int which) 
      {      		        
        d.dismiss();
      }	        
    })		
    .create()		
    .show();
  }

  public void alertEnableDisableHighQuality(Context context, Handler handler, String prompt, String presetText)
  {
    FrameLayout fl = new FrameLayout(context);
    TextView input = new TextView(context);
    fl.addView(input,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
    );

    // Both buttons share this message, setting obj to the shown text or to null before sending it.
    final Message msg = Message.obtain();
    msg.setTarget(handler);
    input.setText(presetText);

    new AlertDialog.Builder(context)
    .setView(fl)
    .setTitle(prompt)
    .setPositiveButton("Enable", new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface d, int which) 
      {
        d.dismiss();
        msg.obj = input.getText().toString();
        msg.sendToTarget();        	     
      }	        
    })
    .setNegativeButton("Disable", new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface d, int which) 
      {      		        
        d.dismiss();
        msg.obj = null;
        msg.sendToTarget();

      }	        
    })		
    .setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      // Back or an outside tap saves nothing, but lets the menu open the dialog again.
      public void onCancel(DialogInterface d)
      {
        mHighQualityOpen = false;
      }
    })
    .create()		
    .show();
  }


  public void alertLoadingScreen(Context context)
  {
    FrameLayout fl = new FrameLayout(context);

    // Kept in mLoadingDialog so the renderer can dismiss it and clear the field.
    mLoadingDialog = new AlertDialog.Builder(context)
    .setView(fl)
    .setTitle("Loading...")		
    .create();

    mLoadingDialog.show();
  }


  public void inputTextBox()
  {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    //The text box takes 70% of the screen width, centered, 20% down the screen.
    float fwidth = metrics.widthPixels * 0.7f;
    // Worked example on a 480x800 screen: width is 336, posX is 240 - 168 = 72, and posY is 160.
    int width = (int)fwidth;
    float distDownScreen = 0.2f;
    int posX = metrics.widthPixels / 2 - width / 2;
    float posfY = metrics.heightPixels * distDownScreen;
    int posY = (int)posfY;

    mKBDLayout = new RelativeLayout(this);
    RelativeLayout layout = mKBDLayout;
    layout.setPadding(posX, posY, 0, 0);

    EditText input = new EditText(this);
    input.setTextSize(14.0f);
    input.setMaxLines(1);
    input.setHorizontallyScrolling(false);
    input.setSingleLine();

    int maxLength = 16;
    InputFilter[] filterArray = new InputFilter[1];
    filterArray[0] = new InputFilter.LengthFilter(maxLength);
    input.setFilters(filterArray);

    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    );
    params.setMargins(30, 10, 30, 10);
    params.width = width;
    layout.addView(input, params);

    // Added on top of the GL view rather than replacing it, so the game keeps rendering behind the
    // box.
    addContentView(layout,
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    );
    input.performClick();
    mEditText = input;
  }


  //This is the native code bridge
  public static native boolean nativeIsInitialized();
  /**
   * enable turns the effect on or off. persist is false for the start-up default and true for a
   * choice made in the dialog.
   */
  public static native void nativeSetHighQualityRendering(boolean enable, boolean persist);


  private static native void nativeDestroy();
  private static native void nativeResume();
  private static native void nativePause();
  private static native boolean nativeIsAtTopLevelMenu();

}
