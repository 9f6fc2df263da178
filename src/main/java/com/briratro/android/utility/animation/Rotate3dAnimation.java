package com.briratro.android.utility.animation;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical (Y) axis through its given centre, from fromDegrees to
 * toDegrees, while moving it away from the viewer along Z. The map balloons use two of these to
 * flip between their front and back faces: the first half turns 0→90 with reverse true (the view
 * recedes as it turns edge-on), the second half 270→360 with reverse false (it comes back).
 */
public class Rotate3dAnimation extends Animation {
	private final float _fromDegrees;
	private final float _toDegrees;
	private final float _centerX;
	private final float _centerY;
	private final float _depthZ;
	private final boolean _reverse;
	private Camera _camera;

	/**
	 * @param centerX
	 *            pivot of the turn, in pixels of the animated view
	 * @param centerY
	 *            pivot of the turn, in pixels of the animated view
	 * @param depthZ
	 *            how far the view moves away at most
	 * @param reverse
	 *            true: the Z translation grows from 0 to depthZ; false: it shrinks from depthZ
	 *            to 0
	 * @param context
	 *            not needed for the turn itself
	 */
	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ,
			boolean reverse, Context context) {
		_fromDegrees = fromDegrees;
		_toDegrees = toDegrees;
		_centerX = centerX;
		_centerY = centerY;
		_depthZ = depthZ;
		_reverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		_camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = _fromDegrees + ((_toDegrees - _fromDegrees) * interpolatedTime);
		Matrix matrix = t.getMatrix();

		_camera.save();
		if (_reverse) {
			_camera.translate(0.0f, 0.0f, _depthZ * interpolatedTime);
		} else {
			_camera.translate(0.0f, 0.0f, _depthZ * (1.0f - interpolatedTime));
		}
		_camera.rotateY(degrees);
		_camera.getMatrix(matrix);
		_camera.restore();

		// The camera turns about the view's origin; moving the pivot to the origin and back turns
		// it about (centerX, centerY) instead.
		matrix.preTranslate(-_centerX, -_centerY);
		matrix.postTranslate(_centerX, _centerY);
	}
}
