/*
 * Plays one background track at a time through a single shared MediaPlayer, with volume, pan,
 * fades, repeat counts and pause handling. All state is static, so each constructor call resets it
 * and starts another 50 ms timer that runs update. The game calls loadMusic, then playMusic with a
 * Haxe callback object. Each tick compares elapsed time with the track length to replay or finish
 * the track, and steps any fade. The end of playback and the end of a fade go back through call1
 * on that object, as android_onPlaybackComplete and android_onFadeComplete.
 */
package org.velritor.lime;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.velritor.extension.Extension;

class CAndroidMusic extends Extension
{

    /**
     * Timer task whose only job is to run the static update on the timer's own thread.
     */
    class OnMusicUpdateTask extends TimerTask
    {
        public void run()
        {
            update();
        }
    }

    /**
     * Tick period in ms; the fade step is derived from it, e.g. a 1000 ms fade is 1000 / 50 = 20
     * ticks.
     */
    public static final int UPDATE_SPEED_MILLISECS = 50;
    public static Boolean m_bPaused;
    Timer m_LoopTimer;
    
    static MediaPlayer m_pMediaPlayer;
    /**
     * Repeats left after the current play: 0 plays once, 2 plays three times, and it reaches -1
     * when playback ends.
     */
    static int m_nLoopAmt;
    static HaxeObject m_pHaxeSoundInst;
    static Boolean m_bPlaying;
    /**
     * Track length in ms as reported by the player; set by loadMusic and added to m_nStartTime to
     * find the end.
     */
    static int m_nDuration;
    static Boolean m_bFadeNow;
    static int m_nFadeDuration;
    static float m_fVolume;
    static float m_fPan;

    /**
     * Wall-clock start of the current play and of the last pause; onResume shifts the start by the
     * gap between them.
     */
    static long m_nStartTime;
    static long m_nPauseTime;

    public CAndroidMusic()
    {
        m_pMediaPlayer = new MediaPlayer();
        m_nLoopAmt = 0;
        m_bPlaying = false;
        m_bFadeNow = false;
        m_nFadeDuration = 0;
        m_fVolume = 0;
        m_fPan = 0;
        m_bPaused = false;
    
        initLoop();
    }

    public void initLoop()
    {
        m_LoopTimer = new Timer();
        // The first tick fires at once, then every 50 ms, on the timer's thread rather than the
        // caller's.
        m_LoopTimer.scheduleAtFixedRate(new OnMusicUpdateTask(), 0, UPDATE_SPEED_MILLISECS);
    }

    /**
     * Does nothing until playMusic has set the playing flag. Completion is not checked while
     * paused. The tick and the game's calls hold the class lock, so they never interleave.
     */
    public static synchronized void update()
    {
        if(m_bPlaying)
        {
            if(!m_bPaused) updateMusicCompletion();
            updateSoundFade();
        }
    }

    public static void updateSoundFade()
    {
        if(m_bFadeNow)
        {
            // Integer division: a 1000 ms fade gives 20 frames and a step of 0.05, so volume 1
            // reaches zero in about 20 ticks and volume 0.5 in 10. Under 50 ms the frame count is
            // 0, the float step is infinite and the fade ends on the first tick.
            float fFrameAmt = m_nFadeDuration / UPDATE_SPEED_MILLISECS;
            float fFadeAmt = 1/fFrameAmt;
            m_fVolume -= fFadeAmt;
            // The callback fires only once volume drops below zero, and clearing the flag stops
            // further steps.
            if(m_fVolume < 0)
            {
                m_fVolume = 0;
                m_pHaxeSoundInst.call1("android_onFadeComplete", "");
                m_bFadeNow = false;
            }
            // Pan is kept while fading, so both channels drop by the same step.
            setMusicTransform(m_fVolume, m_fPan);
        }
    }

     /**
      * Completion is judged by wall-clock time since start, not by the player; onResume moves the
      * start on by the time spent paused.
      */
     public static void updateMusicCompletion()
     {
        long nSoundCompleteTime = m_nStartTime + m_nDuration;
        if(System.currentTimeMillis() > nSoundCompleteTime)
        {
            // With a loop count of 1, the first end leaves 0 and replays; the second leaves -1 and
            // stops.
            m_nLoopAmt--;
            
            if(m_nLoopAmt >= 0)
            {
                playMusicInstance();
            }
            else
            {
                stopMusic();
                // stopMusic clears m_bPlaying first, so later ticks skip this check.
                m_pHaxeSoundInst.call1("android_onPlaybackComplete", "");
            }
        }
    }

    public static synchronized void stopMusic()
    {
        m_bPlaying = false;
        m_pMediaPlayer.stop();
    }

    public static synchronized void loadMusic(String szFilePath)
    {
        // The player is stopped and reset before a new source is set, since setDataSource needs it
        // back in its idle state.
        m_bPlaying = false;
        m_pMediaPlayer.stop();
        m_pMediaPlayer.reset();
        
        try {
            AssetFileDescriptor fd = assetManager.openFd(szFilePath);
            m_pMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            m_pMediaPlayer.prepare();
            m_nDuration = m_pMediaPlayer.getDuration();
            fd.close();
        }
    
        catch (IOException e)
        {
            // On failure the player stays reset and m_nDuration keeps the previous track's value.
            e.printStackTrace();
        }
    }

    public static synchronized void resetFade()
    {
        m_bFadeNow = false;
    }

    public static synchronized void fade(int nDurationMS)
    {
        m_bFadeNow = true;
        m_nFadeDuration = nDurationMS;
    }

    public static synchronized void playMusic(float fVolume, float fPan, int nLoopAmt, HaxeObject pCB)
    {
        // A fade left over from the previous track is cancelled before the new volume is applied.
        resetFade();
        setMusicTransform(fVolume, fPan);

        m_nLoopAmt = nLoopAmt;
        m_pHaxeSoundInst = pCB;
    
        playMusicInstance();  

        // If paused, playMusicInstance starts nothing, but the track is still marked playing and
        // onResume then starts the player.
        m_bPlaying = true; 
    }

    public static void playMusicInstance()
    {
        if(m_bPaused) { return; }
        m_pMediaPlayer.seekTo(0);  
        m_pMediaPlayer.start();
        // Player looping stays off; repeats come from updateMusicCompletion calling this method
        // again.
        m_pMediaPlayer.setLooping(false);
        m_nStartTime = System.currentTimeMillis();
    }

    /**
     * Pan moves volume between channels: volume 0.5 with pan 0.2 gives left 0.3 and right 0.7.
     */
    public static float getLeftVolume(float fVolume, float fPan)
    {
        return fVolume - fPan;
    }

    public static float getRightVolume(float fVolume, float fPan)
    {
        return fVolume + fPan;
    }

    public static synchronized void setMusicTransform(float fVolume, float fPan)
    {
        // Stored so a fade steps down from the current volume and keeps the pan.
        m_fVolume = fVolume;
        m_fPan = fPan;
        
        float fLeft = getLeftVolume(fVolume, fPan);
        float fRight = getRightVolume(fVolume, fPan);

        m_pMediaPlayer.setVolume(fLeft, fRight);
    }

    public void onPause()
    {
        // Only a playing track is paused; pausing a stopped or idle player is an error.
        if(m_bPlaying) m_pMediaPlayer.pause();
        // Recorded even when nothing plays; m_bPaused also keeps playMusicInstance from starting a
        // track.
        m_bPaused = true;
        m_nPauseTime = System.currentTimeMillis();
    }

    public void onResume()
    {
        // Paused time does not count toward completion, and only a playing track starts again.
        if(m_bPaused) m_nStartTime += System.currentTimeMillis() - m_nPauseTime;
        if(m_bPlaying) m_pMediaPlayer.start();
        m_bPaused = false;
    }
}
