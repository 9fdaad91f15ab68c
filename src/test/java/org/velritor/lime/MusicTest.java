/*
 * Tests music playback through CAndroidMusic's static methods: volume and pan, looping, fading,
 * and pausing with the activity. Completion times are checked against the 300 ms length of
 * theme.wav.
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * Music, from the game's calls with GameActivity hosting. theme.wav is 300 ms.
 */
public class MusicTest extends HostedTest
{
    private ShadowMediaPlayer player()
    {
        // loadMusic sets the static player, so this must be called after loading.
        return shadowOf(CAndroidMusic.m_pMediaPlayer);
    }

    @Test
    public void musicLoopsThenCompletes() throws Exception
    {
        CAndroidMusic.loadMusic("sounds/theme.wav");
        long nStart = System.currentTimeMillis();
        // The asserted volumes fit left = volume × (1 − pan) and right = volume × (1 + pan):
        // volume 1 and pan 0.5 give 0.5 and 1.5.
        CAndroidMusic.playMusic(1, 0.5f, 1, m_Game);
        assertEquals(State.STARTED, player().getState());
        assertEquals(0.5f, player().getLeftVolume(), 0.0001f);
        assertEquals(1.5f, player().getRightVolume(), 0.0001f);

        assertEquals("android_onPlaybackComplete()", m_Game.waitFor("android_onPlaybackComplete", 3000));
        // One loop means the clip plays twice, so completion comes no sooner than 2 × 300 = 600
        // ms.
        assertTrue(System.currentTimeMillis() - nStart >= 600);
        assertEquals(State.STOPPED, player().getState());
    }

    @Test
    public void fadeStepsToSilenceThenCompletes() throws Exception
    {
        CAndroidMusic.loadMusic("sounds/theme.wav");
        CAndroidMusic.setMusicTransform(1, 0);
        CAndroidMusic.fade(1000);
        // One update step of a 1000 ms fade takes volume 1 down by a twentieth, to 0.95.
        CAndroidMusic.updateSoundFade();
        assertEquals(0.95f, CAndroidMusic.m_fVolume, 0.0001f);

        CAndroidMusic.playMusic(0.1f, 0, 0, m_Game);
        CAndroidMusic.fade(1000);
        // Faded from 0.1, the volume reaches 0, and the fade's end is reported.
        assertEquals("android_onFadeComplete()", m_Game.waitFor("android_onFadeComplete", 3000));
        assertEquals(0f, player().getLeftVolume(), 0.0001f);
    }

    @Test
    public void pausedTimeDoesNotCount() throws Exception
    {
        CAndroidMusic.loadMusic("sounds/theme.wav");
        CAndroidMusic.playMusic(1, 0, 0, m_Game);
        m_Host.pause();
        assertEquals(State.PAUSED, player().getState());
        // The 500 ms pause is longer than the clip, yet no completion arrives, so paused time does
        // not count.
        Thread.sleep(500);
        assertNull(m_Game.waitFor("android_onPlaybackComplete", 0));

        m_Host.resume();
        assertEquals(State.STARTED, player().getState());
        assertEquals("android_onPlaybackComplete()", m_Game.waitFor("android_onPlaybackComplete", 3000));
        assertEquals(State.STOPPED, player().getState());

        // A stopped player is neither paused nor started.
        m_Host.pause();
        m_Host.resume();
        assertEquals(State.STOPPED, player().getState());
    }
}
