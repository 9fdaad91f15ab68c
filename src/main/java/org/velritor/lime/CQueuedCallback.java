/*
 * Pairs a Haxe sound object with the name of the function to call on it later.
 */
package org.velritor.lime;

class CQueuedCallback {

	public HaxeObject m_pHaxeSoundInst;
	public String m_szFunction;
	
}
