/*
 * State of one sound: its parent, settings, stream ID (-1 until assigned), start time, status
 * flags, fade duration, optional repeat timer and the Haxe object to notify.
 */
package org.velritor.lime;

import java.util.Timer;

class CSoundInstance {
	
	public CSound m_pParent;
	public String m_szID;
	public int m_nLoopAmt;
	public float m_fVolume;
	public float m_fPan;
	public int m_nStreamID = -1;
	public long m_nStartTime = 0;
	public Boolean m_bRemoveMe = false;
	public Boolean m_bPlaying = false;
	public Boolean m_bFadeNow = false;
	public int m_nFadeDuration = 0;
	public Timer m_pRepeatTimer = null;
	public HaxeObject m_pHaxeSoundInst;
	
	public CSoundInstance() { }
	
}
