/*
 * Holds the settings of a sound request kept for later playback, with a flag marking it for
 * removal.
 */
package org.velritor.lime;

class CQueuedSound {

	public HaxeObject m_pHaxeSoundInst;
	public String m_szID;
	public float m_fVolume;
	public float m_fPan;
	public int m_nLoopAmt;
	public int m_nIndex;
	public Boolean m_bRemoveMe = false;
	
	public CQueuedSound() { }
	
}
