/*
 * Loads a fixed set of nine sound effects into a SoundPool and plays them by file name. Each
 * SoundChannel holds the pool id of one effect. setupSoundChannels fills those ids and
 * destroySoundChannels unloads them. The activity drives these through recreateAudio on resume and
 * releaseAudio on pause. playSoundList receives the names the native side asks for on each frame
 * and looks each one up.
 */
package com.tortatia.idemolished;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

public class AndroidAudio
{
  class SoundChannel
  {
    /**
     * Pool sound id returned by load, or -1 after a successful unload.
     */
    int mSoundIndex = 0;
    boolean mUsed = false;
  }
  
   SoundChannel sndExplo1 = new SoundChannel();
   SoundChannel sndExplo2 = new SoundChannel();
   SoundChannel sndExplo3 = new SoundChannel();
   SoundChannel sndExplo4 = new SoundChannel();
   SoundChannel sndLoseSound = new SoundChannel();
   SoundChannel sndWinSound = new SoundChannel();
   SoundChannel sndMenuClick = new SoundChannel();
   SoundChannel sndPlaceOnBeam = new SoundChannel();
   SoundChannel sndRemoveOnBeam = new SoundChannel();
  
  
  Activity mActivity;

  SoundPool mSoundPool;


  public AndroidAudio(Activity act)
  {
    mActivity = act;

    // Up to 15 simultaneous streams.
    mSoundPool = new SoundPool(15,AudioManager.STREAM_MUSIC,100);
    
    setupSoundChannels();
  }


  /**
   * Unloads every effect but keeps the pool, so recreateAudio can load into it again.
   */
  public void releaseAudio()
  {
	  destroySoundChannels();
  }


  public void recreateAudio()
  {
    setupSoundChannels();
  }



  /**
   * Names are matched case-insensitively against the nine known files, so "EXPLO2.WAV" plays
   * sndExplo2. An unknown name leaves soundId at -1 and is skipped, and so is a channel already
   * unloaded to -1. A name listed twice plays twice.
   */
  public void playSoundList(String[] soundArray)
  {
    int size = soundArray.length;
    for (int i = 0; i < size; i++)
    {
      int soundId = -1;
    
      if (soundArray[i].compareToIgnoreCase("explo1.wav") == 0)
      {
        soundId = sndExplo1.mSoundIndex;
      }
      else if (soundArray[i].compareToIgnoreCase("explo2.wav") == 0)
      {
        soundId = sndExplo2.mSoundIndex;
      }
      else if (soundArray[i].compareToIgnoreCase("explo3.wav") == 0)
      {
        soundId = sndExplo3.mSoundIndex;
      }
      else if (soundArray[i].compareToIgnoreCase("explo4.wav") == 0)
      {
        soundId = sndExplo4.mSoundIndex;
      }
      else if (soundArray[i].compareToIgnoreCase("losesound.wav") == 0)
      {
        soundId = sndLoseSound.mSoundIndex;
      }
      else if (soundArray[i].compareToIgnoreCase("menuclick.wav") == 0)
      {
        soundId = sndMenuClick.mSoundIndex;
      }
      else if (soundArray[i].compareToIgnoreCase("placeonbeam.wav") == 0)
      {
        soundId = sndPlaceOnBeam.mSoundIndex;
      }
      else if (soundArray[i].compareToIgnoreCase("removeonbeam.wav") == 0)
      {
        soundId = sndRemoveOnBeam.mSoundIndex;
      }
      else if (soundArray[i].compareToIgnoreCase("winsound.wav") == 0)
      {
        soundId = sndWinSound.mSoundIndex;
      }

      //Play it.
      if (soundId != -1)
      {
        // Full volume on both sides, priority 0, no loop, normal playback rate.
        mSoundPool.play(soundId, 1, 1, 0, 0, 1);
      }
    }
  } 

  private void destroySoundChannel(SoundChannel chan)
  {
    try
    {
      // A failure is logged and the old id is kept, so one bad channel does not stop the others
      // from being unloaded.
      mSoundPool.unload(chan.mSoundIndex);
      chan.mSoundIndex = -1;
    }
    catch (Throwable e)
    {
      Log.i("idemolished", "Sound threw an exception when destroying!");
    }
  }


  private void setupSoundChannel(SoundChannel chan, int resourceID)
  {
    // The id returned here is what playSoundList later passes to play.
    chan.mSoundIndex = mSoundPool.load(mActivity, resourceID, 0);
  }


  private void setupSoundChannels()
  {
    //Setup the basic sound channels.
    setupSoundChannel(sndExplo1, R.raw.explo1);
    setupSoundChannel(sndExplo2, R.raw.explo2);
    setupSoundChannel(sndExplo3, R.raw.explo3);
    setupSoundChannel(sndExplo4, R.raw.explo4);
    setupSoundChannel(sndLoseSound, R.raw.losesound);
    setupSoundChannel(sndWinSound, R.raw.winsound);
    setupSoundChannel(sndMenuClick, R.raw.menuclick);
    setupSoundChannel(sndPlaceOnBeam, R.raw.placeonbeam);
    setupSoundChannel(sndRemoveOnBeam, R.raw.removeonbeam);
  }


  private void destroySoundChannels()
  {
    destroySoundChannel(sndExplo1);
    destroySoundChannel(sndExplo2);
    destroySoundChannel(sndExplo3);
    destroySoundChannel(sndExplo4);
    destroySoundChannel(sndLoseSound);
    destroySoundChannel(sndWinSound);
    destroySoundChannel(sndMenuClick);
    destroySoundChannel(sndPlaceOnBeam);
    destroySoundChannel(sndRemoveOnBeam);
  }
}
