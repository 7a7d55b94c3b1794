/*
 * A rotation around the Y axis whose sign starts negative when inverse is set and flips on each
 * reset call, so successive runs turn in opposite directions.
 */
package fr.talrira.ui.animations;

/* Rotation animation whose direction is reversed on each reset. */
public class ReversingRotationYAnimation extends RotationYAnimation {
	private int mSign;

	public ReversingRotationYAnimation(float from, float to, float x, float y, boolean inverse) {
		super(from, to, x, y);
		mSign = inverse ? -1 : 1;
	}

	@Override
	protected float rotationY(float progress) {
		return mSign * super.rotationY(progress);
	}

	@Override
	public void reset() {
		super.reset();
		mSign *= -1;
	}
}
