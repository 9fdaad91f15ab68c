/*
 * Builds the video player from the extension's activity, context and view when constructed, then
 * sets up its layout when the extension receives onCreate.
 */
package org.velritor.lime;

import android.os.Bundle;

import org.velritor.extension.Extension;

class CVideoExtension extends Extension {

	static CNativeVideo m_mNativeVideo;
	
	CVideoExtension()
	{
		m_mNativeVideo = new CNativeVideo (mainActivity, mainContext, mainView);
	}

    public void onCreate (Bundle savedInstanceState) 
    {
    	m_mNativeVideo.onCreate();
	}
}
