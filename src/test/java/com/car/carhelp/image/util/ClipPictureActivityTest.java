package com.car.carhelp.image.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.car.carhelp_relse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipPictureActivityTest {

	@Test
	public void cropsTheChosenPhotoToTheRatioAsked() throws Exception {
		File picture = File.createTempFile("img_", ".jpg");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Intent intent = new Intent().putExtra("path", picture.getAbsolutePath()).putExtra("clipRatio", 1.0);
		Activity activity = Robolectric.buildActivity(ClipPictureActivity.class, intent).setup().get();

		activity.findViewById(R.id.sure).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String path = shadowOf(activity).getResultIntent().getStringExtra("path");
		Bitmap clipped = BitmapFactory.decodeFile(path);
		assertEquals(120, clipped.getWidth());
		assertEquals(120, clipped.getHeight());
	}
}
