/*
 * Draws the letters A to Z in equal vertical slots and maps each touch's Y position to one letter.
 * Every touch event is reported to the listener with that letter. The flag passed with it is false
 * only for up and cancel.
 */
package com.car.carhelp.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 右侧的字母索引条：按住或滑过一个字母时通知监听者
 */
public class SlideBar extends View {
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchLetterChangeListenner listenner;

	public SlideBar(Context context) {
		super(context);
	}

	public SlideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchLetterChangeListenner(OnTouchLetterChangeListenner listenner) {
		this.listenner = listenner;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets height/26 of the bar; the text size is 70% of that slot.
		float itemHeight = (float) getHeight() / LETTERS.length;
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(itemHeight * 0.7f);
		for (int i = 0; i < LETTERS.length; i++) {
			float x = (getWidth() - paint.measureText(LETTERS[i])) / 2;
			// A baseline at 0.8 of the slot places the glyph in the slot's lower part,
			// horizontally centred.
			canvas.drawText(LETTERS[i], x, itemHeight * (i + 0.8f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Y over height, times 26, gives the slot: y 150 in a 520 px bar is 7.5, truncated to 7,
		// "H". Clamping keeps drags above or below the view on A or Z.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(index, LETTERS.length - 1));
		boolean touched = event.getAction() != MotionEvent.ACTION_UP
				&& event.getAction() != MotionEvent.ACTION_CANCEL;
		if (listenner != null) {
			listenner.onTouchLetterChange(touched, LETTERS[index]);
		}
		// Returning true consumes the down event, so the view keeps receiving moves and the final
		// up.
		return true;
	}

	public interface OnTouchLetterChangeListenner {
		void onTouchLetterChange(boolean isTouched, String letter);
	}
}
