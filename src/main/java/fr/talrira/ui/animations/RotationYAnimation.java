/*
 * Rotates a view around the Y axis about the pivot (mX, mY), interpolating the angle linearly from
 * mFrom to mTo and shrinking the view toward its mid-turn.
 */
package fr.talrira.ui.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/* Animation that rotates a view around the Y axis. */
public class RotationYAnimation extends Animation {
	protected final float mFrom;
	protected final float mTo;
	protected final float mX;
	protected final float mY;

	private Camera mCamera = new Camera();

	public RotationYAnimation(float from, float to, float x, float y) {
		mFrom = from;
		mTo = to;
		mX = x;
		mY = y;
	}

	@Override
	protected void applyTransformation(float progress, Transformation transformation) {
		final float step = rotationY(progress);
		final Matrix matrix = transformation.getMatrix();

		mCamera.save();
		mCamera.rotateY(step);
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// Moving the pivot to the origin before the rotation and back after it makes the turn
		// happen around (mX, mY) and not around the top-left corner.
		matrix.preTranslate(-mX, -mY);
		matrix.postTranslate(mX, mY);

		final float s = scaleXY(step);
		matrix.preScale(s, s, mX, mY);
	}

	protected float rotationY(float progress) {
		return mFrom + (mTo - mFrom) * progress;
	}

	/**
	 * Scale is 1 at 0 and 180 degrees and 0.8 at 90. For a step of 45: c = 45 - 90 = -45, so 0.8 +
	 * (45 / 90) * 0.2 = 0.9.
	 */
	private float scaleXY(float step) {
		final float a = 0.8f;
		final float b = 0.2f;

		float c = step * Math.signum(step);
		c = c % 180;
		c -= 90;

		return a + (c * Math.signum(c) / 90) * b;
	}
}
