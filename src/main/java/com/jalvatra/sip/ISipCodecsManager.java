/*
 * Codec settings for the stack. getCodecs supplies the list and setUpdateCodec applies one codec.
 * initCodecs applies them all, as AbstractSipCodecsManager does each time the stack is ready.
 */
package com.jalvatra.sip;

/**
 * Codec list and priorities handed to the stack.
 */
public interface ISipCodecsManager {

	Codec[] getCodecs();

	void initCodecs();

	void setUpdateCodec(Codec codec);

	/**
	 * Type 0 audio, 1 video. Priority 0 disables the codec in the stack.
	 */
	public static class Codec {

		private final String mName;
		private final int mPriority;
		private final int mType;
		/**
		 * The only mutable field; name, priority and type are fixed at construction, so a new
		 * priority needs a new Codec.
		 */
		private boolean mEnabled;

		public Codec(String name, int priority, int type, boolean enabled) {
			mName = name;
			mPriority = priority;
			mType = type;
			mEnabled = enabled;
		}

		public String getName() {
			return mName;
		}

		public int getPriority() {
			return mPriority;
		}

		public int getType() {
			return mType;
		}

		/**
		 * Any type other than 1 counts as not video.
		 */
		public boolean isVideo() {
			return mType == 1;
		}

		public boolean isEnabled() {
			return mEnabled;
		}

		public void setEnable(boolean enabled) {
			mEnabled = enabled;
		}
	}
}
