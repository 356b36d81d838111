// Stand-in for traer.animation.Smoother3D, which no registry serves: a point that eases toward
// its target each tick. Only the members the sketch calls.
package traer.animation;

public class Smoother3D {

	float smoothness;
	float x, y, z;
	float targetX, targetY, targetZ;

	// smoothness is the share of the old value kept each tick
	public Smoother3D(float smoothness) {
		this.smoothness = smoothness;
	}

	// the value and the target jump to the point
	public void setValue(float x, float y, float z) {
		this.x = targetX = x;
		this.y = targetY = y;
		this.z = targetZ = z;
	}

	public void setTarget(float x, float y, float z) {
		targetX = x;
		targetY = y;
		targetZ = z;
	}

	public void tick() {
		x = smoothness*x + (1-smoothness)*targetX;
		y = smoothness*y + (1-smoothness)*targetY;
		z = smoothness*z + (1-smoothness)*targetZ;
	}

	public float x() {
		return x;
	}

	public float y() {
		return y;
	}

	public float z() {
		return z;
	}
}
