package ralrarex.android.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ralrarex.android.anim.Tween;

/** The map's culling and tap tests, and the tweens its panels and fades slide with. */
public class MapMathTest {

	@Test
	public void tweenHoldsItsEndsAndEasesBetween() {
		// the drag arrows fade 255 -> 0 over 20 steps and are skipped once alpha is not positive
		assertEquals(255, Tween.interpolate(255, 0, 20, 0, 0));
		assertEquals(0, Tween.interpolate(255, 0, 20, 20, 0));
		assertEquals(0, Tween.interpolate(255, 0, 20, 31, 0));
		assertEquals(-22, Tween.interpolate(-22, 42, 30, -3, 5));
		assertEquals(10, Tween.interpolate(0, 20, 10, 5, 0));
		// positive ease runs ahead of linear, negative behind
		assertTrue(Tween.interpolate(0, 100, 10, 5, 80) > 50);
		assertTrue(Tween.interpolate(42, -22, 10, 5, -10) > 10);
	}

	@Test
	public void rectanglesAndPointsHitOnlyInside() {
		// the 240x215 map view below the 25-px bar
		assertTrue(Geometry.intersects(0, 25, 240, 215, 230, 230, 20, 20));
		assertFalse(Geometry.intersects(0, 25, 240, 215, 240, 30, 20, 20));
		assertFalse(Geometry.intersects(0, 25, 240, 215, 10, 5, 20, 20));
		// a unit's 22x34 tap box
		assertTrue(Geometry.inRect(100, 60, 89, 40, 22, 34));
		assertFalse(Geometry.inRect(111, 60, 89, 40, 22, 34));
		assertFalse(Geometry.inRect(100, 39, 89, 40, 22, 34));
	}
}
