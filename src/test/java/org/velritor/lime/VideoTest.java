/*
 * Tests native video layered over the GL view. play() finds the video view beside the GL view,
 * starts a clip by resource name, and checks its URI and visibility. The tests then fire the
 * prepared, completion and error listeners to check the game's callbacks and that the view is
 * hidden.
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;
import org.velritor.extension.Extension;

/**
 * Native video over the GL view. The device's decoder is played by firing the video
 * view's prepared, completion and error listeners.
 */
public class VideoTest extends HostedTest
{
    private VideoView play()
    {
        // The content's first child is the layout that holds the GL view at index 0 and the video
        // view at index 1.
        ViewGroup pLayout = (ViewGroup) ((ViewGroup) m_Activity.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(Extension.mainView, pLayout.getChildAt(0));
        VideoView pVideo = (VideoView) pLayout.getChildAt(1);
        CNativeVideo.setHaxeCB(m_Game);
        CNativeVideo.play("intro");
        assertEquals("android.resource://" + m_Activity.getPackageName() + "/raw/intro", shadowOf(pVideo).getVideoURIString());
        assertEquals(View.VISIBLE, pVideo.getVisibility());
        return pVideo;
    }

    @Test
    public void videoPlaysOverTheGlViewThenCompletes() throws Exception
    {
        VideoView pVideo = play();
        ShadowVideoView pDecoder = shadowOf(pVideo);
        // Once prepared, the game is told it can play and the video is started.
        pDecoder.getOnPreparedListener().onPrepared(null);
        assertEquals("onReadyForPlayback()", await("onReadyForPlayback"));
        assertEquals(ShadowVideoView.START, pDecoder.getCurrentVideoState());

        pDecoder.getOnCompletionListener().onCompletion(null);
        // On completion the view is hidden before the game is told.
        assertEquals(View.INVISIBLE, pVideo.getVisibility());
        assertEquals("onVideoCompleted()", await("onVideoCompleted"));
    }

    @Test
    public void errorStillCompletesAndStopHides() throws Exception
    {
        VideoView pVideo = play();
        // onError returns true, so the error counts as handled, and the view is hidden and
        // completion reported as for a normal end.
        assertTrue(shadowOf(pVideo).getOnErrorListener().onError(null, 1, 0));
        assertEquals(View.INVISIBLE, pVideo.getVisibility());
        assertEquals("onVideoCompleted()", await("onVideoCompleted"));

        play();
        CNativeVideo.stop();
        assertEquals(View.INVISIBLE, pVideo.getVisibility());
        // stop hides the view and stops playback.
        assertEquals(ShadowVideoView.STOP, shadowOf(pVideo).getCurrentVideoState());
    }
}
