/*
 * ImageView that crops each bitmap passed to setImageBitmap into a circle: a filled circle is
 * drawn on a blank ARGB_8888 bitmap of the same size, then the source is painted through SRC_IN so
 * only pixels inside the circle remain. A null bitmap, or any exception while cropping, shows the
 * R.drawable.pics resource instead.
 */
package com.car.carhelp.image.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.car.carhelp_relse.R;

public class CircleImageView extends ImageView {

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		Bitmap _bm = null;
		try {
			if(bm != null) {
				_bm = getCircleBitmap(bm);
			} else {
				_bm = BitmapFactory.decodeResource(getResources(), R.drawable.pics);
			}
		} catch (Exception e) {
			_bm = BitmapFactory.decodeResource(getResources(), R.drawable.pics);
		}
		
		super.setImageBitmap(_bm);
	}
	
	public Bitmap getCircleBitmap(Bitmap bitmap) throws Exception {
		Bitmap _bitmap = null;
		
		try {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			
			try {
				_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			} catch (Exception e) {
				_bitmap = null;
			}
			 
			// A failed allocation returns null here, and setImageBitmap then passes null on rather
			// than using the fallback resource.
			if(_bitmap == null) {
				return null;
			}
			
			Canvas canvas = new Canvas(_bitmap);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			
			int radio = 0;
			// The radius is half the shorter side, e.g. a 200x100 bitmap gets a centred circle of
			// radius 50.
			if (w > h) {
				radio = h / 2;
			} else {
				radio = w / 2;
			}
			
			canvas.drawCircle(w / 2, h / 2, radio, paint);
			
			// SRC_IN keeps source pixels only where the circle was already drawn, leaving the
			// corners transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			
			Rect rect = new Rect(0, 0, w, h);
			canvas.drawBitmap(bitmap, rect, rect, paint);
		
		} catch (Exception e) {
			throw e;
		}
		
		return _bitmap;
	}
}
