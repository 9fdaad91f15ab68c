package org.velritor.lime;

import java.util.TimerTask;

class SoundTimerTask extends TimerTask {

	public CSoundInstance m_pSoundInst;
	public Boolean m_bCompleted = false;
	
	@Override
	public void run() { 
		// While the game is paused no loop is spent.
		if (!m_bCompleted && !CAndroidSound.m_bPaused) {
			// Each tick spends one loop: with m_nLoopAmt 2 it plays at 1 and 0, then completes at
			// -1.
			m_pSoundInst.m_nLoopAmt--;
			//---- -1 indicates 0 loops, thus no playback; as in, play N times for repeat amt
			if (m_pSoundInst.m_nLoopAmt >= 0) {
				CAndroidSound.playSoundInstance (m_pSoundInst);
			}
			else {
				// m_bCompleted keeps later timer ticks from queueing the completion callback
				// twice.
				m_bCompleted = true;
				CAndroidSound.addQueuedCB (m_pSoundInst.m_pHaxeSoundInst, "android_onPlaybackComplete");
				m_pSoundInst.m_bRemoveMe = true;
			}
		}
	}
	
}
