/*
 * Robolectric tests of a freshly started activity whose engine has not been initialized yet. They
 * check the loading dialog, the quality setting chosen from the OS release and device model, the
 * nine loaded sounds, and how the renderer's first and later surfaces start or pause the engine.
 * engineLog() reads the lines logged under the idemandroid tag, and GameTest uses it too. start()
 * runs the activity through setup(), and glView() takes the first child of the content view as the
 * GL view.
 */
package com.tortatia.idemolished;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.view.ViewGroup;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

/** The app's start, in a process of its own: the engine is not yet initialized here. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
  static List<String> engineLog()
  {
    // Keeps only the messages, in the order they were logged.
    return ShadowLog.getLogsForTag("idemandroid").stream().map(l -> l.msg).collect(Collectors.toList());
  }

  static idemolished start()
  {
    return Robolectric.buildActivity(idemolished.class).setup().get();
  }

  static DemoGLSurfaceView glView(idemolished activity)
  {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The cast throws if the first child of the content view is not the GL view.
    return (DemoGLSurfaceView) content.getChildAt(0);
  }

  @Test
  public void startShowsLoadingSetsQualityLoadsTheNineSoundsAndShowsTheGlView()
  {
    idemolished activity = start();

    assertTrue(activity.mLoadingDialog.isShowing());
    assertEquals("Loading...", shadowOf(activity.mLoadingDialog).getTitle());
    // Start-up sets quality once, without saving.
    assertEquals(List.of("quality 1 save 0"), engineLog());
    assertTrue(glView(activity).mRenderer != null);

    activity.mAudio.playSoundList(new String[] {"explo1.wav", "explo2.wav", "explo3.wav", "explo4.wav",
        "losesound.wav", "menuclick.wav", "placeonbeam.wav", "removeonbeam.wav", "winsound.wav"});
    ShadowSoundPool pool = shadowOf(activity.mAudio.mSoundPool);
    // The ids from explo1 to winsound must be consecutive for the nine names to cover this range
    // exactly once each.
    for (int sound = R.raw.explo1; sound <= R.raw.winsound; sound++)
    {
      assertEquals(1, pool.getResourcePlaybacks(sound).size());
    }
  }

  @Test
  public void qualityIsOffBelowOsTwoWithNoMenuAndOffOnTheG1()
  {
    // A release below 2 turns quality off and leaves the options menu unshown.
    ShadowBuild.setVersionRelease("1.6");
    idemolished activity = start();
    assertEquals(List.of("quality 0 save 0"), engineLog());
    assertFalse(activity.onCreateOptionsMenu(new RoboMenu(activity)));

    ShadowLog.clear();
    // A 2.x release still gets quality off when the model is the one set here.
    ShadowBuild.setVersionRelease("2.3.3");
    ShadowBuild.setModel("T-Mobile G1");
    start();
    assertEquals(List.of("quality 0 save 0"), engineLog());
  }

  @Test
  public void firstSurfaceStartsTheEngineFromThePackAndALaterOnePausesIt() throws Exception
  {
    idemolished activity = start();
    IDemClass renderer = glView(activity).mRenderer;
    AlertDialog loading = activity.mLoadingDialog;
    ShadowLog.clear();

    renderer.onSurfaceCreated(null, null);
    AssetFileDescriptor pack = activity.getAssets().openFd("pack.png");
    // The engine gets the package file path plus the asset's offset and length, which locate
    // pack.png inside that file.
    assertEquals(List.of("init " + activity.getApplicationInfo().sourceDir + " " + pack.getStartOffset()
        + " " + pack.getLength() + " pack=1"), engineLog());
    assertTrue(idemolished.nativeIsInitialized());

    renderer.onDrawFrame(null);
    // The first frame closes the loading dialog.
    assertFalse(loading.isShowing());

    ShadowLog.clear();
    renderer.onSurfaceChanged(null, 480, 800);
    // Once the engine is initialized, a new surface and frame log pause then resume, with no
    // second init.
    renderer.onSurfaceCreated(null, null);
    renderer.onDrawFrame(null);
    assertEquals(List.of("resize 480 800", "pause", "resume"), engineLog());
  }
}
