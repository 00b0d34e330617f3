/*
 * Reads the shape type and corner radius from XML attributes once. On each draw it clips the
 * ImageView content to either a centered circle or a rounded rectangle.
 */
package com.car.carhelp.image.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.car.carhelp_relse.R;

/**
 * 圆形(type=circle)或圆角(type=round，圆角为borderRadius)显示的图片
 */
public class RoundImageView extends ImageView {
	public static final int TYPE_CIRCLE = 0;
	public static final int TYPE_ROUND = 1;

	private int type;
	private float borderRadius;
	private final Path path = new Path();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
		// The radius defaults to 10dp when the attribute is absent, and only the round type uses
		// it.
		borderRadius = a.getDimension(R.styleable.RoundImageView_borderRadius,
				10 * getResources().getDisplayMetrics().density);
		// The type defaults to circle when the attribute is absent.
		type = a.getInt(R.styleable.RoundImageView_type, TYPE_CIRCLE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		path.reset();
		if (type == TYPE_CIRCLE) {
			// The circle uses the shorter side as its diameter, so a 200x100 view gets radius 50
			// centered at (100, 50).
			path.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
					Path.Direction.CW);
		} else {
			path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), borderRadius, borderRadius,
					Path.Direction.CW);
		}
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
