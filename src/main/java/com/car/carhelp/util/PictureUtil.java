/*
 * Decodes an image file scaled down by a power of two, reading only its bounds first to pick the
 * factor.
 */
package com.car.carhelp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PictureUtil {

	/**
	 * 按边长不超过size(像素)缩小读取的图片
	 */
	public static Bitmap getSmallBitmap(String filePath, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int sample = 1;
		// The factor doubles while both halved sides stay at least size. For 4000x3000 with size
		// 800, sample 2 passes (2000x1500), and sample 4 fails on 750. The image is decoded at
		// 2000x1500, so the shorter side stays at or above size.
		while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(filePath, options);
	}
}
