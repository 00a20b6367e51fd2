/*
 * Float helpers over Math; sqrt computes in double and narrows the result to float.
 */
package ralrarex.android.graphics.math;

public final class MathUtil {

	public static float sign(float value) {
		return Math.signum(value);
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}
}
