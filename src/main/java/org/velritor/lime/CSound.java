package org.velritor.lime;

/**
 * One clip loaded into the sound pool, keyed by its asset path. m_nIndex is the pool's sound ID
 * and m_nDuration the clip length in milliseconds (-1 if unknown).
 */
class CSound {

	public int m_nIndex;
	public String m_szFilePath;
	public int m_nDuration;
	/**
	 * A boxed Boolean that starts false; unboxing it throws if it is ever set to null.
	 */
	public Boolean m_bLoaded = false;
	
	public CSound() { }
	
}
