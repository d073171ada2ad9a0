/*
 * Stand-in for the device's native android.graphics.Interpolator (a Robolectric shadow): key frames
 * are interpolated linearly and the end is reported once the last one has passed. Without it every
 * answer is "running", so a list's fading scrollbar asks for frames for ever.
 */
package phone;

import android.graphics.Interpolator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.TreeMap;

@Implements(Interpolator.class)
public class ShadowInterpolator {

	private final TreeMap<Integer, Integer> mTimes = new TreeMap<Integer, Integer>();
	private final TreeMap<Integer, float[]> mValues = new TreeMap<Integer, float[]>();

	/**
	 * This stub ignores blend and accepts any index, unlike Android, which shapes the curve by
	 * blend (linear when null) and throws on an index beyond its frame count.
	 */
	@Implementation
	protected void setKeyFrame(int index, int msec, float[] values, float[] blend) {
		mTimes.put(index, msec);
		mValues.put(index, values.clone());
	}

	@Implementation
	protected Interpolator.Result timeToValues(int msec, float[] values) {
		if (mTimes.isEmpty()) {
			return Interpolator.Result.FREEZE_END;
		}
		if (msec <= mTimes.firstEntry().getValue()) {
			copy(mValues.firstEntry().getValue(), values);
			return Interpolator.Result.FREEZE_START;
		}
		if (msec >= mTimes.lastEntry().getValue()) {
			copy(mValues.lastEntry().getValue(), values);
			return Interpolator.Result.FREEZE_END;
		}
		Integer from = mTimes.firstKey();
		for (Integer index : mTimes.keySet()) {
			if (mTimes.get(index) <= msec) {
				from = index;
			}
		}
		Integer to = mTimes.higherKey(from);
		float part = (msec - mTimes.get(from)) / (float) (mTimes.get(to) - mTimes.get(from));
		for (int i = 0; i < values.length && i < mValues.get(from).length; i++) {
			values[i] = mValues.get(from)[i] + part * (mValues.get(to)[i] - mValues.get(from)[i]);
		}
		return Interpolator.Result.NORMAL;
	}

	private static void copy(float[] from, float[] to) {
		System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
	}
}
