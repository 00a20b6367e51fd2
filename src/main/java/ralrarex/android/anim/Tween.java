package ralrarex.android.anim;

/**
 * Integer tweening. t runs from 0 to duration and is held at both ends. ease is a strength in
 * percent: 0 is linear, positive values start fast and slow down (100 is a quadratic ease-out),
 * negative values start slow.
 */
public final class Tween {

	public static int interpolate(int from, int to, int duration, int t, int ease) {
		if (t <= 0) {
			return from;
		}
		if (t >= duration) {
			return to;
		}
		// p + ease/100 * p * (1 - p) with p = t / duration, kept in integers.
		long num = (long) t * (100L * duration + (long) ease * (duration - t));
		long den = 100L * duration * duration;
		return from + (int) ((to - from) * num / den);
	}

	public static int ease(int from, int to, int duration, int t, int ease) {
		return interpolate(from, to, duration, t, ease);
	}
}
