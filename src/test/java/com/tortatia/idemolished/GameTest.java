/*
 * Robolectric tests that drive the running activity after start-up and check the lines the engine
 * writes to the log. Each test first builds the activity with start(), which sets the fields every
 * other helper reads. The tests then feed in touches, keys, sensor events, sound names and dialog
 * clicks. frame() stands in for the GL thread by calling onDrawFrame and then idling the main
 * looper, so anything posted to the UI thread during a frame runs before the next assertion.
 */
package com.tortatia.idemolished;

import static com.tortatia.idemolished.StartTest.engineLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The jobs after the start. The engine stand-in keeps its state for the whole process, as the
 * engine does, so start() brings it back to its top-level menu as a player would.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
  /**
   * Null until start() sets all four; the helpers below read them without checking.
   */
  ActivityController<idemolished> controller;
  idemolished activity;
  DemoGLSurfaceView view;
  IDemClass renderer;

  void start()
  {
    controller = Robolectric.buildActivity(idemolished.class).setup();
    activity = controller.get();
    view = StartTest.glView(activity);
    renderer = view.mRenderer;
    // The surface is created by hand because no GL thread runs here, and the first frame then lets
    // the engine act once.
    renderer.onSurfaceCreated(null, null);
    frame();
    // A set keyboard flag means the engine is still in a screen that wants text. Back followed by
    // two frames leaves it, the same two frames the text-box test needs before the keyboard hides.
    if (renderer.mKeyboardActive)
    {
      back();
      frame();
      frame();
    }
    // From here on, engineLog() holds only what the test itself causes.
    ShadowLog.clear();
  }

  /** A frame as the GL thread draws it, then the UI thread's messages. */
  void frame()
  {
    renderer.onDrawFrame(null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  void touch(int action, float x, float y)
  {
    // Down time, event time and meta state are all zero; only the action and position are checked.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  /** At the engine's top-level menu, a tap opens its name entry, which wants the keyboard. */
  void tapIntoNameEntry()
  {
    touch(MotionEvent.ACTION_DOWN, 5, 5);
    touch(MotionEvent.ACTION_UP, 5, 5);
    frame();
  }

  boolean back()
  {
    // The non-short-circuit | sends the UP event even when DOWN was handled, and the result is
    // true if either event was consumed.
    return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        | activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void touchesReachTheEngineInOrderOnTheNextFrame()
  {
    start();
    touch(MotionEvent.ACTION_DOWN, 1, 2);
    touch(MotionEvent.ACTION_MOVE, 3, 4);
    touch(MotionEvent.ACTION_OUTSIDE, 5, 6);
    touch(MotionEvent.ACTION_CANCEL, 7, 8);
    // Touches are only buffered on the UI thread, so nothing reaches the engine before a frame.
    assertEquals(List.of(), engineLog());

    frame();
    // OUTSIDE is dropped and CANCEL arrives as an up, so four events give three lines.
    assertEquals(List.of("touch down 1 2", "touch move 3 4", "touch up 7 8"), engineLog());
  }

  @Test
  public void aFrameTakesAtMostFifteenTouchesAndThenEmptiesTheBuffer()
  {
    start();
    for (int i = 0; i < 20; i++)
    {
      touch(MotionEvent.ACTION_MOVE, i, 0);
    }
    frame();
    // The second frame finds the buffer empty, so moves 15 to 19 were discarded rather than
    // carried over, and the log ends at move 14.
    frame();

    List<String> moves = new ArrayList<>();
    for (int i = 0; i < 15; i++)
    {
      moves.add("touch move " + i + " 0");
    }
    assertEquals(moves, engineLog());
  }

  @Test
  public void soundsTheEngineNamesArePlayedAndReloadedAfterAPause()
  {
    start();
    tapIntoNameEntry();
    // The click is expected only after this second frame.
    frame();
    ShadowSoundPool pool = shadowOf(activity.mAudio.mSoundPool);
    assertEquals(1, pool.getResourcePlaybacks(R.raw.menuclick).size());

    controller.pause();
    // After the pause the click's index is -1, so the playback after resume needs the sound loaded
    // again.
    assertEquals(-1, activity.mAudio.sndMenuClick.mSoundIndex);
    controller.resume();
    // Resetting the counts makes the next assertion see only the playback after the resume.
    pool.clearPlayed();
    back();
    frame();
    frame();
    assertEquals(1, pool.getResourcePlaybacks(R.raw.menuclick).size());
  }

  @Test
  public void soundNamesMatchWithoutCaseUnknownOnesAreSkippedAndDuplicatesPlayEach()
  {
    start();
    ShadowSoundPool pool = shadowOf(activity.mAudio.mSoundPool);
    pool.clearPlayed();
    // MenuClick.WAV differs from menuclick only in case, boom.wav matches no raw resource, and
    // explo2 appears twice.
    activity.mAudio.playSoundList(new String[] {"MenuClick.WAV", "boom.wav", "explo2.wav", "explo2.wav"});

    int played = 0;
    // This loop relies on the raw ids from explo1 to winsound being consecutive: one click plus
    // two explo2 gives 3.
    for (int sound = R.raw.explo1; sound <= R.raw.winsound; sound++)
    {
      played += pool.getResourcePlaybacks(sound).size();
    }
    assertEquals(3, played);
    assertEquals(1, pool.getResourcePlaybacks(R.raw.menuclick).size());
    assertEquals(2, pool.getResourcePlaybacks(R.raw.explo2).size());
  }

  @Test
  public void accelerometerEventsReachTheEngineAfterAFrameUntilThePause()
  {
    Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(accel);
    start();
    controller.pause();
    controller.resume();
    // After the pause and resume, a listener is registered again for the accelerometer.
    assertTrue(shadowOf(sensors).hasListener(shadowOf(sensors).getListeners().get(0), accel));

    SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {1, 2, 3}).build();
    shadowOf(sensors).sendSensorEventToListeners(event);
    // Before any frame the event is not passed on. After one frame the next event reaches the
    // engine at once, with no further frame, and the first event never appears in the log.
    assertEquals(List.of(), engineLog());
    frame();
    shadowOf(sensors).sendSensorEventToListeners(event);
    assertEquals(List.of("accel 1 2 3"), engineLog());

    controller.pause();
    // Pausing removes every sensor listener.
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
  }

  @Test
  public void theTextBoxShowsWhileTheEngineWantsTextAndHandsItOnEachFrame()
  {
    start();
    tapIntoNameEntry();
    EditText box = activity.mEditText;
    InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    assertTrue(shadowOf(input).isSoftInputVisible());
    DisplayMetrics screen = activity.getResources().getDisplayMetrics();
    // The box is 70% of the screen width and centred. For a 320-pixel screen that gives width 224
    // and left padding 160 - 112 = 48.
    int width = (int) (screen.widthPixels * 0.7f);
    assertEquals(width, box.getLayoutParams().width);
    assertEquals(screen.widthPixels / 2 - width / 2, activity.mKBDLayout.getPaddingLeft());
    // The top padding is 20% of the height, truncated toward zero.
    assertEquals((int) (screen.heightPixels * 0.2f), activity.mKBDLayout.getPaddingTop());
    assertEquals(1, box.getMaxLines());

    ShadowLog.clear();
    // Twenty letters go in, and the engine gets only the first sixteen, A to P.
    box.setText("ABCDEFGHIJKLMNOPQRST");
    frame();
    assertEquals(List.of("text ABCDEFGHIJKLMNOP"), engineLog());

    back();
    frame();
    frame();
    assertFalse(shadowOf(input).isSoftInputVisible());
    // The box is taken out of its layout, not just hidden.
    assertNull(box.getParent());
  }

  @Test
  public void backGoesToAndroidOnlyAtTheTopLevelMenu()
  {
    start();
    tapIntoNameEntry();
    // In name entry neither key event is consumed and the activity keeps running; the key reaches
    // the engine on the next frame as go back.
    assertFalse(back());
    assertFalse(activity.isFinishing());
    ShadowLog.clear();
    frame();
    assertTrue(engineLog().contains("go back"));

    // Once at the top-level menu, Back is consumed and finishes the activity.
    assertTrue(back());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void highQualityDialogOpensOnceSavesEnableOrDisableAndOpensAgainAfterBack()
  {
    start();
    RoboMenu menu = new RoboMenu(activity);
    assertTrue(activity.onCreateOptionsMenu(menu));
    MenuItem item = menu.getItem(0);
    assertEquals("High Quality Rendering", item.getTitle());

    activity.onOptionsItemSelected(item);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("High Visual Quality", shadowOf(dialog).getTitle());
    // Selecting the item while the dialog is showing opens no second dialog.
    activity.onOptionsItemSelected(item);
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Enable sends quality 1 with save 1, unlike the save 0 sent during start-up.
    assertEquals(List.of("quality 1 save 1"), engineLog());

    ShadowLog.clear();
    activity.onOptionsItemSelected(item);
    AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
    assertNotSame(dialog, again);
    again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("quality 0 save 1"), engineLog());

    ShadowLog.clear();
    activity.onOptionsItemSelected(item);
    AlertDialog backedOut = ShadowAlertDialog.getLatestAlertDialog();
    // Backing out sends nothing to the engine, yet the next selection still builds a new dialog.
    backedOut.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(backedOut.isShowing());
    assertEquals(List.of(), engineLog());
    activity.onOptionsItemSelected(item);
    assertNotSame(backedOut, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void inputBoxSendsItsTextOnEnableAndNothingOnDisable()
  {
    start();
    List<Object> sent = new ArrayList<>();
    // Collects the obj of each message delivered on the main looper.
    Handler handler = new Handler(Looper.getMainLooper())
    {
      public void handleMessage(Message msg)
      {
        sent.add(msg.obj);
      }
    };

    activity.inputBox(activity, handler, "Your name", "Bob");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Your name", shadowOf(dialog).getTitle());
    // Enable posts the default text unchanged, since nothing was typed.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("Bob"), sent);

    activity.inputBox(activity, handler, "Your name", "Ann");
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Disable closes the dialog without posting, so sent still holds only Bob.
    assertFalse(dialog.isShowing());
    assertEquals(List.of("Bob"), sent);
  }
}
