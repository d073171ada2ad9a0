/*
 * Stand-in for the native audio engine behind com.jalvatra.webrtc.AudioEngineWrapperJNI (a
 * Robolectric shadow of the natives the app calls): it keeps the loudspeaker and each call's mute
 * state, and answers them back.
 */
package phone;

import com.jalvatra.webrtc.AudioEngineWrapperJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.Set;

@Implements(AudioEngineWrapperJNI.class)
public class ShadowAudioEngineWrapperJNI {

	private static boolean sLoudspeaker;
	private static final Set<Integer> MUTED = new HashSet<Integer>();

	/** A new test's engine: ShadowPJSIPWrapper starts it. */
	static synchronized void reset() {
		sLoudspeaker = false;
		MUTED.clear();
	}

	@Implementation
	protected static synchronized int setLoudspeakerStatus(boolean enable) {
		sLoudspeaker = enable;
		return 0;
	}

	@Implementation
	protected static synchronized boolean getLoudspeakerStatus() {
		return sLoudspeaker;
	}

	@Implementation
	protected static synchronized int setCallMute(int transportId, boolean enable) {
		if (enable) {
			MUTED.add(transportId);
		} else {
			MUTED.remove(transportId);
		}
		return 0;
	}

	@Implementation
	protected static synchronized boolean getCallMuteStatus(int transportId) {
		return MUTED.contains(transportId);
	}
}
