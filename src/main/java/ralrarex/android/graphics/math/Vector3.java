package ralrarex.android.graphics.math;

public class Vector3 {

	public float x;
	public float y;
	public float z;

	public Vector3() {
	}

	public Vector3(float x, float y) {
		this.x = x;
		this.y = y;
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
