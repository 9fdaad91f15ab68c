/*
 * Plays a video from the app's raw resources in a view stacked over the GL surface and reports
 * progress to a Haxe callback. The constructor must run first to store the activity, context and
 * view in statics. onCreate then puts the GL view and the video view in a centered RelativeLayout
 * and makes it the content view. play sets the resource URI and listeners: on prepare it signals
 * onReadyForPlayback and starts, and on error or completion it hides the view and signals
 * onVideoCompleted. Signals are queued onto the GL thread with queueEvent, so setHaxeCB must be
 * called before any of them run.
 */
package org.velritor.lime;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

public class CNativeVideo {
	
	public static HaxeObject m_Callback;
	public static Context m_Context;
	public static GLSurfaceView m_View;
	private static Activity m_Activity;
	public static LayoutParams m_LayoutParams;
	
	private static RelativeLayout m_RelativeLayout;
	
	private static CAspectVideoView m_mVideoView;
	
	public static CNativeVideo m_Instance;

	public CNativeVideo (Activity pActivity, Context pContext, GLSurfaceView pView)
	{
		m_mVideoView = new CAspectVideoView (pContext);
		m_mVideoView.setVisibility (SurfaceView.INVISIBLE);
		// Keeps the video above the GL surface in z-order so it can be seen when made visible.
		m_mVideoView.setZOrderOnTop (true);
		
		m_Instance = this;
		m_Activity = pActivity;
		m_Context = pContext;
		m_View = pView;
	}

	public static void onCreate()
	{
		m_LayoutParams = new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		m_LayoutParams.addRule (RelativeLayout.CENTER_HORIZONTAL);
		m_LayoutParams.addRule (RelativeLayout.CENTER_VERTICAL);
		
		//---- layer video view on top of gl surface
		m_RelativeLayout = new RelativeLayout (m_Context);
		m_RelativeLayout.addView (m_View, m_LayoutParams);
		m_RelativeLayout.addView (m_mVideoView, m_LayoutParams);
		
		m_Activity.setContentView (m_RelativeLayout);
	}
	
	public static void stop()
	{
		m_mVideoView.setVisibility (SurfaceView.INVISIBLE);
		m_mVideoView.stopPlayback();
	}
	
	public static void play (String szVideoNameNoExt)
	{
		final CAspectVideoView pVideo = m_mVideoView;
		Log.i ("video", "play video");
		Uri video = Uri.parse ("android.resource://" + m_Activity.getPackageName() + "/raw/" + szVideoNameNoExt);
		
		pVideo.setVideoURI(video);
		pVideo.requestFocus();
		pVideo.setVisibility (SurfaceView.VISIBLE);
		//---- listen for errors
		pVideo.setOnErrorListener (new MediaPlayer.OnErrorListener() {
	        public boolean onError (MediaPlayer mp, int what, int extra) {
	        	m_mVideoView.setVisibility (SurfaceView.INVISIBLE);

				Log.i ("video", "in onError complete");
				m_View.queueEvent (new Runnable() {
					public void run() { 
						Log.i ("video", "calling onVideoCompleted");
						m_Callback.call0 ("onVideoCompleted");
					}
				});
				// Returning true marks the error as handled, so no completion callback follows it.
				return true;
	        }
	    });
		//---- listen for completion
		pVideo.setOnCompletionListener (new MediaPlayer.OnCompletionListener() {
	        public void onCompletion (MediaPlayer mp) {
				// Hides the view and stops playback before the game is told the video finished.
				stop();
				m_View.queueEvent (new Runnable() {
					public void run() { 
						m_Callback.call0 ("onVideoCompleted");
					}
				});
	        }
	    });
		//---- listen for when prepared
		pVideo.setOnPreparedListener (new MediaPlayer.OnPreparedListener() {
	        public void onPrepared (MediaPlayer mp) {
	        	m_View.queueEvent (new Runnable() {
					public void run() { 
						m_Callback.call0 ("onReadyForPlayback");
					}
				});
	        	Log.i ("video", "video loaded");
				pVideo.start();
	        }
	    });
	}
	
	public static void setHaxeCB (HaxeObject callback)
	{
		Log.i ("video", "set haxe CB");
		m_Callback = callback;
	}
}
