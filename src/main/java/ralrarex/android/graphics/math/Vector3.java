package ralrarex.android.graphics.math;

public class Vector3 {

	public float x;
	public float y;
	public float z;

	public Vector3() {
	}

	/** A vector on the ground plane: x and z, y left 0 (Unit2.moveToward steps along x and z). */
	public Vector3(float x, float z) {
		this.x = x;
		this.z = z;
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void translate(float dx, float dy, float dz) {
		this.x += dx;
		this.y += dy;
		this.z += dz;
	}
}
