/*
 * Tests sound effects through CAndroidSound's static methods as the game calls them. Each call is
 * keyed by an instance name, and the streams it starts are checked on the host's sound-pool
 * shadow. Playing before a clip has loaded queues the sound until the main looper delivers the
 * load, and loops repeat after the clip's length. Pause and resume with the activity hold and
 * release both the streams and their loop timing.
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.velritor.host.ShadowDeviceSoundPool;
import org.velritor.host.ShadowDeviceSoundPool.Stream;

/**
 * Sound effects, from the game's calls with GameActivity hosting. blip.wav is 100 ms and
 * bell.wav 200 ms; they are loaded first and second, so their pool sound ids are 1 and 2.
 * damaged.wav is no clip, so its length can't be read.
 */
public class SoundTest extends HostedTest
{
    private ShadowDeviceSoundPool pool()
    {
        // The pool is static in CAndroidSound, so its shadow shows every stream played in this
        // test.
        return (ShadowDeviceSoundPool) Shadow.extract(CAndroidSound.m_SoundPool);
    }

    private void loadBoth()
    {
        // The load order fixes the pool IDs: blip.wav is 1 and bell.wav is 2.
        CAndroidSound.loadSound("sounds/blip.wav");
        CAndroidSound.loadSound("sounds/bell.wav");
    }

    @Test
    public void queuedSoundPlaysOnLoadAndRepeatsByLength() throws Exception
    {
        loadBoth();
        CAndroidSound.playSound("a", "sounds/blip.wav", 1, 0, 1, m_Game);
        // Nothing plays yet, because the load-complete event is still waiting on the main looper.
        assertEquals(0, pool().m_Streams.size());

        long nStart = System.currentTimeMillis();
        // Idling delivers the load, and the queued sound starts at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pool().streamsOf(1).size());
        assertEquals("android_onPlaybackComplete()", m_Game.waitFor("android_onPlaybackComplete", 3000));
        // One loop means two plays of 100 ms, so completion comes no sooner than 200 ms, and blip
        // gets two streams.
        assertTrue(System.currentTimeMillis() - nStart >= 200);
        assertEquals(2, pool().streamsOf(1).size());
        assertEquals(0, pool().streamsOf(2).size());
    }

    @Test
    public void transformFadeAndStopActOnTheStream() throws Exception
    {
        loadBoth();
        // Idled before playing, so both clips are loaded and the sound starts without queueing.
        shadowOf(Looper.getMainLooper()).idle();
        CAndroidSound.playSound("b", "sounds/bell.wav", 1, 0, 5, m_Game);
        Stream pStream = pool().streamsOf(2).get(0);

        CAndroidSound.setSoundTransform("b", 1, 0.5f);
        // Volume 1 and pan 0.5 give left 1 × (1 − 0.5) = 0.5 and right 1 × (1 + 0.5) = 1.5.
        assertEquals(0.5f, pStream.m_fLeft, 0.0001f);
        assertEquals(1.5f, pStream.m_fRight, 0.0001f);

        CAndroidSound.setSoundTransform("b", 0.1f, 0);
        CAndroidSound.fade("b", 1000);
        assertEquals("android_onFadeComplete()", m_Game.waitFor("android_onFadeComplete", 3000));
        // Faded from 0.1, the stream's left volume reaches 0.
        assertEquals(0f, pStream.m_fLeft, 0.0001f);

        CAndroidSound.stopSound("b");
        assertEquals("stopped", pStream.m_szState);

        // Played again before the next tick, the id keeps playing.
        CAndroidSound.playSound("b", "sounds/bell.wav", 1, 0, 5, m_Game);
        Thread.sleep(150);
        // The replay opens a second stream of bell.wav, the one at index 1, which is still playing
        // 150 ms later.
        assertEquals("playing", pool().streamsOf(2).get(1).m_szState);

        // Unknown ids are ignored.
        CAndroidSound.setSoundTransform("none", 1, 0);
        CAndroidSound.fade("none", 1000);
        CAndroidSound.stopSound("none");
    }

    @Test
    public void fadeStepsOneTwentiethPerTickOfASecond()
    {
        CSoundInstance pInst = new CSoundInstance();
        pInst.m_fVolume = 1;
        pInst.m_bFadeNow = true;
        pInst.m_nFadeDuration = 1000;
        // Called directly, with no timer: a 1000 ms fade takes volume 1 down to 0.95 in one step.
        CAndroidSound.updateSoundFade(pInst);
        assertEquals(0.95f, pInst.m_fVolume, 0.0001f);
    }

    @Test
    public void clipOfUnknownLengthPlaysOnce() throws Exception
    {
        CAndroidSound.loadSound("sounds/damaged.wav");
        shadowOf(Looper.getMainLooper()).idle();
        CAndroidSound.playSound("e", "sounds/damaged.wav", 1, 0, 1, m_Game);
        Thread.sleep(150);
        // With no readable length, the loop is not repeated, so after 150 ms there is only the one
        // stream.
        assertEquals(1, pool().streamsOf(1).size());
    }

    @Test
    public void pauseHoldsStreamsAndLoops() throws Exception
    {
        loadBoth();
        shadowOf(Looper.getMainLooper()).idle();
        // No loops, and the clip is 100 ms.
        CAndroidSound.playSound("c", "sounds/blip.wav", 1, 0, 0, m_Game);
        List<Stream> pStreams = pool().streamsOf(1);

        m_Host.pause();
        assertEquals("paused", pStreams.get(0).m_szState);
        // Held for four times the clip's length, yet no completion arrives while the activity is
        // paused.
        Thread.sleep(400);
        assertNull(m_Game.waitFor("android_onPlaybackComplete", 0));

        m_Host.resume();
        assertEquals("playing", pStreams.get(0).m_szState);
        // After resume, the stream plays on and completes.
        assertEquals("android_onPlaybackComplete()", m_Game.waitFor("android_onPlaybackComplete", 3000));
    }
}
