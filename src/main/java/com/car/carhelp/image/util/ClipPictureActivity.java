/*
 * onCreate builds the cropped bitmap once and keeps it in a field, and onClick only encodes that
 * bitmap, so the crop is never recomputed. Cancelling, or leaving after a failed read, sets no
 * result.
 */
package com.car.carhelp.image.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.car.carhelp.util.PictureUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪图片：把"path"的图片从中间裁成宽高比"clipRatio"(没有时保持原比例)，写入新文件，
 * 以RESULT_OK返回新文件的"path"
 */
public class ClipPictureActivity extends Activity implements View.OnClickListener {
	private Bitmap clipBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_image);
		String path = getIntent().getStringExtra("path");
		Bitmap bitmap = path == null ? null : PictureUtil.getSmallBitmap(path, 1024);
		if (bitmap == null) {
			ToastUtil.showToast(this, "图片读取失败");
			finish();
			return;
		}
		// The default ratio is the image's own, which makes the crop the whole image.
		double clipRatio = getIntent().getDoubleExtra("clipRatio",
				(double) bitmap.getWidth() / bitmap.getHeight());
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The side that is too long for the ratio is shortened. Example: 1000x500 with ratio 1.0
		// becomes 500x500 taken from x offset 250; 500x1000 becomes 500x500 from y offset 250.
		if (width > height * clipRatio) {
			width = (int) Math.round(height * clipRatio);
		} else {
			height = (int) Math.round(width / clipRatio);
		}
		clipBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
				(bitmap.getHeight() - height) / 2, width, height);
		((ImageView) findViewById(R.id.src_pic)).setImageBitmap(clipBitmap);
		findViewById(R.id.tv_cancle).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sure) {
			File file = new File(getCacheDir(), "clip_" + System.currentTimeMillis() + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				// Quality 90 of 100. A failed write shows a toast and keeps the activity open, so
				// the user can confirm again or cancel.
				clipBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				ToastUtil.showToast(this, "图片保存失败");
				return;
			}
			setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
		}
		finish();
	}
}
