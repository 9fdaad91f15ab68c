/*
 * Plays short sound effects through one shared SoundPool, keyed by asset path for loaded clips and
 * by a caller-chosen ID for playing instances. loadSound registers a clip with its length;
 * playSound starts an instance at once or, if the pool has not finished loading the clip, queues
 * it until the load-complete listener plays it. A 50 ms timer runs update, which steps fades,
 * sends queued Haxe callbacks and drops instances marked for removal. The maps and lists are
 * static and shared by the game's calls, the tick and the listener; the synchronized methods all
 * take the one class lock.
 */
package org.velritor.lime;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.velritor.extension.Extension;

class CAndroidSound extends Extension
{

    /**
     * Timer task whose only job is to run the static update on the timer's own thread.
     */
    class OnRunTask extends TimerTask
    {
        public void run()
        {
            update();
        }
    }

    public static final int UPDATE_SPEED_MILLISECS = 50;

    /**
     * Set by onPause and onResume; while true, playSoundInstance starts nothing.
     */
    public static Boolean m_bPaused;
    public static SoundPool m_SoundPool;
    /**
     * Last constructed instance, through which the static methods reach the per-instance timer
     * helpers.
     */
    public static CAndroidSound m_pInstance;
    Timer m_LoopTimer;

    private static HashMap<String, CSound> m_Sounds;//String = Sound Path
    private static HashMap<String, CSoundInstance> m_SoundInstances;//String = ID
    /**
     * Plays requested before their clip finished loading, waiting for checkQueuedSounds.
     */
    private static List<CQueuedSound> m_QueuedSounds;
    /**
     * Haxe callbacks collected during a tick and sent after the fade loop.
     */
    private static List<CQueuedCallback> m_QueuedCBs;
 
    public CAndroidSound()
    {
        m_Sounds = new HashMap<String, CSound>();
        m_SoundInstances = new HashMap<String, CSoundInstance>();
        m_QueuedSounds = new ArrayList<CQueuedSound>();
        m_QueuedCBs = new ArrayList<CQueuedCallback>();
        // At most 8 streams play at once; the last argument is the quality value.
        m_SoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        m_pInstance = this;
        m_bPaused = false;
        initLoop();
    }

    public void initLoop()
    {
        m_LoopTimer = new Timer();
        m_LoopTimer.scheduleAtFixedRate(new OnRunTask(), 0, UPDATE_SPEED_MILLISECS);
    }

    public static synchronized void loadSound(String szFilePath)
    {
        int nSoundDuration = -1;
        int index = 0;

        // A path loaded before is skipped, so the first load's pool ID and length stay.
        if(m_Sounds.get(szFilePath) != null) return;
        
        try
        {
            AssetFileDescriptor fd = assetManager.openFd(szFilePath);
            // The same descriptor feeds both a short-lived MediaPlayer that measures the length
            // and the pool load.
            nSoundDuration = getSoundDuration(fd);
            // This is the pool's sound ID, which getSoundFromIndex searches for.
            index = m_SoundPool.load(fd, 1);
            fd.close();
        }

        // A sound whose asset can't be opened is not registered, so it can be loaded again.
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        CSound pSound = new CSound();
        pSound.m_nIndex = index;
        pSound.m_szFilePath = szFilePath;
        pSound.m_nDuration = nSoundDuration;
        // Registered before the pool reports the load done, so playSound can already find the clip
        // and queue plays for it.
        m_Sounds.put(szFilePath, pSound);

        // The pool holds one listener, so each load replaces it with an identical one that maps
        // the finished pool ID back to its clip.
        m_SoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int mySoundId, int status)
            {
                CSound pTemp = getSoundFromIndex(mySoundId);
                // Marked loaded before the queue is checked, so the playSound calls made from
                // checkQueuedSounds start the sound instead of queuing it again.
                pTemp.m_bLoaded = true;
                checkQueuedSounds(mySoundId);
            }
        });
    }

    public static int getSoundDuration(AssetFileDescriptor fd)
    {
        // Stays -1 if the asset can't be prepared; initSoundInstanceTimer then sets up no repeats.
        int nDuration = -1;
        
        try
        {
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            mp.prepare();
            nDuration = mp.getDuration();
            mp.release();
        }

        catch (IOException e)
        {
            e.printStackTrace();
        }

        return nDuration;
    }

    public static synchronized CSound getSoundFromIndex(int nIndex)
    {
        CSound pTemp;

        // Linear scan of the clips by pool ID; null if none matches.
        for(Map.Entry<String, CSound> entry : m_Sounds.entrySet())
        {
            pTemp = entry.getValue();
            if(pTemp.m_nIndex == nIndex)
            {
                return pTemp;
            }
        }

        return null;
    }

    public static void printKeys()
    {
        for(Map.Entry<String, CSound> entry : m_Sounds.entrySet())
        {
            Log.v("sound", "KEY: " +entry.getKey());
        }
    }

    /**
     * Pan moves volume between channels: volume 1 with pan -0.5 gives left 1.5 and right 0.5.
     */
    public static float getLeftVolume(float fVolume, float fPan)
    {
        return fVolume - fPan;
    }

    public static float getRightVolume(float fVolume, float fPan)
    {
        return fVolume + fPan;
    }

    public void initSoundInstanceTimer(CSoundInstance pInst)
    {
        CSound pSound = pInst.m_pParent;

        // Any earlier timer for this instance is cancelled first, so a replay never leaves two
        // running.
        if(pInst.m_pRepeatTimer != null)
        {
            pInst.m_pRepeatTimer.cancel();
            pInst.m_pRepeatTimer = null;
        }
        
        // A clip of unknown length (-1) plays once, with no repeats and no completion callback.
        if(pSound.m_nDuration <= 0) return;

        pInst.m_pRepeatTimer = new Timer();
        SoundTimerTask pTimer = new SoundTimerTask();
        pTimer.m_pSoundInst = pInst;
        // First run after one clip length, then once per length, e.g. at 1200, 2400 and 3600 ms
        // for a 1200 ms clip.
        pInst.m_pRepeatTimer.scheduleAtFixedRate(pTimer, pSound.m_nDuration, pSound.m_nDuration);
    }

    public void removeSoundInstanceTimer(CSoundInstance pInst)
    {
        if(pInst.m_pRepeatTimer != null)
        {
            pInst.m_pRepeatTimer.cancel();
            pInst.m_pRepeatTimer = null;
        }
    }

    public static synchronized void stopSound(String szID)
    {
        CSoundInstance pInst = m_SoundInstances.get(szID);
        
        if(pInst != null)
        {
            // The stream stops now, but the map entry stays until the next tick's
            // updateRemoveSoundInsts drops it; a playSound with the same ID before then reuses it.
            m_SoundPool.stop(pInst.m_nStreamID);
            pInst.m_bRemoveMe = true;
            m_pInstance.removeSoundInstanceTimer(pInst);
            Log.v("sound", "stopSound: " +szID);
        }
    }


    /**
     * Not synchronized; reached from updateSoundFade inside update, which already holds the class
     * lock.
     */
    public static void setSoundTransformWithInst(CSoundInstance pInst, float fVolume, float fPan)
    {
        pInst.m_fVolume = fVolume;
        pInst.m_fPan = fPan;
        
        float fLeftVolume = getLeftVolume(fVolume, fPan);
        float fRightVolume = getRightVolume(fVolume, fPan);

        m_SoundPool.setVolume(pInst.m_nStreamID, fLeftVolume, fRightVolume);
    }

    public static synchronized void setSoundTransform(String szID, float fVolume, float fPan)
    {
        // An unknown ID is ignored.
        CSoundInstance pInst = m_SoundInstances.get(szID);
        
        if(pInst != null)
        {
            pInst.m_fVolume = fVolume;
            pInst.m_fPan = fPan;
            
            float fLeftVolume = getLeftVolume(fVolume, fPan);
            float fRightVolume = getRightVolume(fVolume, fPan);
        
            m_SoundPool.setVolume(pInst.m_nStreamID, fLeftVolume, fRightVolume);
        }
    }

    public static synchronized void fade(String szID, int nDurationMS)
    {
        CSoundInstance pInst = m_SoundInstances.get(szID);
        
        // A fade already running is left as it is, so a second call can't change its duration.
        if(pInst != null && pInst.m_bFadeNow == false)
        {
            pInst.m_bFadeNow = true;
            pInst.m_nFadeDuration = nDurationMS;
        }
    }

    public static synchronized void playSound(String szID, String szFilePath, float fVolume, float fPan, int nLoopAmt, HaxeObject pCB)
    {
        // A path that was never loaded plays nothing.
        CSound pSound = m_Sounds.get(szFilePath);
        if(pSound == null) return;
    
        // An ID already in the map keeps its stored volume, pan, loop count and callback; these
        // arguments apply only to a new ID.
        CSoundInstance pInst = addSoundInstance(szID, szFilePath, pSound, fVolume, fPan, nLoopAmt, pCB);

        // A sound that is not loaded yet is queued, and checkQueuedSounds plays it once it loads.
        if(pSound.m_bLoaded == false)
        {
            // The instance is already in the map; the queue entry carries the arguments for the
            // later playSound.
            queueSound(pSound.m_nIndex, szID, fVolume, fPan, nLoopAmt, pCB);
        }
        else
        {
            // The repeat timer is set up before the first play starts.
            m_pInstance.initSoundInstanceTimer(pInst);
            playSoundInstance(pInst);
        }
    }
    
    public static void playSoundInstance(CSoundInstance pInst)
    {
        // While paused the instance stays in the map but is not marked playing, so no fade runs
        // for it.
        if(m_bPaused) { return; }

        CSound pSound = pInst.m_pParent;
        float fLeftVolume = getLeftVolume(pInst.m_fVolume, pInst.m_fPan);
        float fRightVolume = getRightVolume(pInst.m_fVolume, pInst.m_fPan);
        // Priority 1, no pool looping and normal rate; repeats come from the instance timer. The
        // pool returns stream ID 0 when it can't play.
        int nStreamID = m_SoundPool.play(pSound.m_nIndex, fLeftVolume, fRightVolume, 1, 0, 1.f);

        Log.v("sound", " playSoundInstance" +pInst.m_szID);

        pInst.m_nStreamID = nStreamID;
        pInst.m_nStartTime = System.currentTimeMillis();
        pInst.m_bPlaying = true;
    }

    /**
     * Runs on the timer thread. The game's calls that change the map hold the same class lock, so
     * a tick never sees them half done.
     */
    public static synchronized void update()
    {
        try
        {
            for(Map.Entry<String, CSoundInstance> entry : m_SoundInstances.entrySet())
            {
                CSoundInstance pInst = entry.getValue();

                // Only started instances fade; queued ones wait until they play.
                if(pInst.m_bPlaying) {updateSoundFade(pInst);}
            }
        }
    
        catch (ConcurrentModificationException e)
        {
            // If the scan fails, every instance is stopped and removed, and the queued callbacks
            // wait for the next tick.
            Log.i("sound", "We sucessfully caught the ConcurrentModificationException");
            updateRemoveSoundInsts(true);
            return;
        }

        // Callbacks go out after the fade loop, so those queued during it are sent on the same
        // tick.
        updateQueuedCBs();
        updateRemoveSoundInsts(false);
    }

    public static void updateSoundFade(CSoundInstance pInst)
    {
        if(pInst.m_bFadeNow)
        {
            // Same step as the music fade: a 500 ms fade is 10 frames, 0.1 of volume per tick.
            float fFrameAmt = pInst.m_nFadeDuration / UPDATE_SPEED_MILLISECS;
            float fFadeAmt = 1/fFrameAmt;
            pInst.m_fVolume -= fFadeAmt;
            if(pInst.m_fVolume < 0)
            {
                pInst.m_fVolume = 0;
                // Queued rather than called, so the Haxe code runs only after the scan of the map
                // ends.
                addQueuedCB(pInst.m_pHaxeSoundInst, "android_onFadeComplete");
                pInst.m_bFadeNow = false;
            }
            setSoundTransformWithInst(pInst, pInst.m_fVolume, pInst.m_fPan);
        }
    }

    public static void updateRemoveSoundInsts(Boolean bForce)
    {
        try
        {
            for(Map.Entry<String, CSoundInstance> entry : m_SoundInstances.entrySet())
            {
                String szKey = entry.getKey();
                CSoundInstance pInst = entry.getValue();
            
                // One entry is removed per pass and the scan restarts, because removing from the
                // map ends the current iteration; the recursion goes one level deeper per removed
                // entry.
                if((pInst.m_bRemoveMe) || (bForce))
                {
                    // stopSound takes the class lock again, which this thread already holds from
                    // update; in force mode it also cancels each instance's timer.
                    stopSound(szKey);
                    m_SoundInstances.remove(szKey);
                    updateRemoveSoundInsts(bForce);
                    break;
                }
            }
        }
        
        catch (ConcurrentModificationException e)
        {
            Log.i("sound", "We successfully caught the ConcurrentModificationException in updateRemoveSoundInsts");
            updateRemoveSoundInsts(bForce);
        }
    }

    public static synchronized void addQueuedCB(HaxeObject pObj, String szFunction)
    {
        CQueuedCallback pInstance = new CQueuedCallback();
        pInstance.m_pHaxeSoundInst = pObj;
        pInstance.m_szFunction = szFunction;

        m_QueuedCBs.add(pInstance);
    }

    public static void updateQueuedCBs()
    {
        if(m_QueuedCBs.size() == 0) { return; }

        // The size is read on each pass, so a callback added during the loop is sent too before
        // the list is cleared.
        for(int i=0; i<m_QueuedCBs.size(); i++)
        {
            CQueuedCallback pTemp = m_QueuedCBs.get(i);
            pTemp.m_pHaxeSoundInst.call1(pTemp.m_szFunction, "");
        }
        
        m_QueuedCBs.clear();
    }

    public static CSoundInstance addSoundInstance(String szID, String szFilePath, CSound pSound, float fVolume, float fPan, int nLoops, HaxeObject pCB)
    {
        // Looked up by ID, so a replay reuses the old instance instead of adding a second one.
        CSoundInstance pOld = m_SoundInstances.get(szID);

        if(pOld == null)
        {
            CSoundInstance pInstance = new CSoundInstance();
            pInstance.m_pParent = pSound;
            pInstance.m_szID = szID;
            pInstance.m_fVolume = fVolume;
            pInstance.m_fPan = fPan;
            pInstance.m_nLoopAmt = nLoops;
            pInstance.m_pHaxeSoundInst = pCB;
            m_SoundInstances.put(szID, pInstance);
            pOld = pInstance;
        }
        // An instance stopped or completed before the next tick is played again, not removed.
        pOld.m_bRemoveMe = false;

        return pOld;
    }

    public static void queueSound(int nIndex, String szID, float fVolume, float fPan, int nLoopAmt, HaxeObject pCB)
    {
        CQueuedSound pSound = new CQueuedSound();
    
        // The pool ID decides which load completion releases this entry.
        pSound.m_nIndex = nIndex;
        pSound.m_szID = szID;
        pSound.m_fVolume = fVolume;
        pSound.m_fPan = fPan;
        pSound.m_nLoopAmt = nLoopAmt;
        pSound.m_pHaxeSoundInst = pCB;

        m_QueuedSounds.add(pSound);
    }

    public static synchronized void checkQueuedSounds(int nIndex)
    {
        // Every entry for the loaded clip is played and marked; entries for other clips stay
        // queued.
        for(int i=0; i<m_QueuedSounds.size(); i++)
        {
            CQueuedSound pTemp = m_QueuedSounds.get(i);
            
            if(pTemp.m_nIndex == nIndex)
            {
                CSound pSound = getSoundFromIndex(nIndex);
                playSound(pTemp.m_szID, pSound.m_szFilePath, pTemp.m_fVolume, pTemp.m_fPan, pTemp.m_nLoopAmt, pTemp.m_pHaxeSoundInst);
                pTemp.m_bRemoveMe = true;
            }
        }

        removeQueuedSounds();
    }

    public static void removeQueuedSounds()
    {
        for(int i=0; i<m_QueuedSounds.size(); i++)
        {
            CQueuedSound pTemp = m_QueuedSounds.get(i);

            if(pTemp.m_bRemoveMe)
            {
                // remove(i) shifts later entries down, so the scan restarts from the start after
                // each removal.
                m_QueuedSounds.remove(i);
                removeQueuedSounds();
                break;
            }
        }
    }

    public void onPause()
    {
        m_bPaused = true;
        // autoPause pauses every active stream in the pool, and autoResume restarts those streams.
        m_SoundPool.autoPause();
        Log.v("sound", "Pausing Sound");
    }

    public void onResume()
    {
        m_bPaused = false;
        m_SoundPool.autoResume();
        Log.v("sound", "Resuming Sound");
    }

}
