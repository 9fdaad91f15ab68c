package org.velritor.lime;

import android.content.Context;
import android.widget.VideoView;

/**
 * The video view layered over the GL view. VideoView already measures itself to the clip's aspect
 * ratio, so nothing is added to it.
 */
class CAspectVideoView extends VideoView {

	/**
	 * Only this constructor exists, so the view can't be inflated from XML.
	 */
	public CAspectVideoView (Context pContext)
	{
		super (pContext);
	}
}
