/*
 * Robolectric test that uploads a 40 by 30 picture to the test server, opens the full-screen
 * preview with its URL as the url extra, and waits for the image to load. It then checks that
 * tapping the shut control finishes the activity.
 */
package com.car.carhelp.ui.askanswer;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;

import com.car.carhelp.Support;
import com.car.carhelp_relse.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		Support.startServer();
	}

	@Test
	public void showsThePhotoFullScreenAndCloses() throws Exception {
		String url = Support.uploadPicture(40, 30);
		PhotoPreviewActivity activity = Robolectric
				.buildActivity(PhotoPreviewActivity.class, new Intent().putExtra("url", url)).setup().get();
		final ImageView big = (ImageView) activity.findViewById(R.id.big_image);
		Support.waitFor(() -> big.getDrawable() != null);
		// The assertion expects the loaded drawable to keep the uploaded width of 40.
		assertTrue(big.getDrawable().getIntrinsicWidth() == 40);

		activity.findViewById(R.id.shut).performClick();
		assertTrue(activity.isFinishing());
	}
}
