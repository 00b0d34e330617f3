/*
 * Circular progress view configured from XML attributes read once in the constructor. It draws a
 * background ring, then an arc clockwise from the top in proportion to progress over max. In
 * STROKE style it also draws a centered percent label. setProgress clamps the value and uses
 * postInvalidate, so it may be called from a worker thread.
 */
package com.car.carhelp.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.car.carhelp_relse.R;

/**
 * 圆形进度条：底圈、进度弧(或扇形)和中间的百分比
 */
public class RoundProgressBar extends View {
	/**
	 * Values of the style attribute: STROKE draws a ring arc with text, FILL draws a filled wedge
	 * without text.
	 */
	public static final int STROKE = 0;
	public static final int FILL = 1;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int roundColor, roundProgressColor, textColor;
	private float textSize, roundWidth;
	private int max;
	private int progress;
	private boolean textIsDisplayable;
	private int style;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Both centre coordinates come from the width, so the circle fits a square view and sits
		// at the top of a taller one.
		int centre = getWidth() / 2;
		// The radius is pulled in by half the stroke so the stroke's outer edge meets the view
		// edge: width 100 and stroke 10 give centre 50, radius 45.
		float radius = centre - roundWidth / 2;
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(centre, centre, radius, paint);

		paint.setColor(roundProgressColor);
		RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);
		paint.setStyle(style == FILL ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
		// The arc starts at -90 degrees (twelve o'clock); progress 25 of max 100 sweeps 90
		// degrees. useCenter is true only for FILL, which turns the arc into a pie wedge.
		canvas.drawArc(oval, -90, 360f * progress / max, style == FILL, paint);

		if (textIsDisplayable && style == STROKE) {
			// Stroke width reset to 0 so the text is filled rather than outlined by the ring's
			// stroke.
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			// Integer division: progress 1 of max 3 shows 33%.
			String text = progress * 100 / max + "%";
			// The baseline at centre plus half the text size roughly centres the glyphs
			// vertically.
			canvas.drawText(text, centre - paint.measureText(text) / 2, centre + textSize / 2, paint);
		}
	}

	public synchronized int getProgress() {
		return progress;
	}

	public synchronized void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}
}
