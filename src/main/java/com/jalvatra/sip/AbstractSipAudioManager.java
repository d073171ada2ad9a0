/*
 * Gives open and close empty bodies so subclasses override only what they need; the cue methods of
 * ISipAudioManager stay abstract.
 */
package com.jalvatra.sip;

/**
 * Base of the audio manager; the cues are driven by the calls manager.
 */
public abstract class AbstractSipAudioManager implements ISipAudioManager {

	public void open(ISipManager sipManager) {
	}

	public void close() {
	}
}
