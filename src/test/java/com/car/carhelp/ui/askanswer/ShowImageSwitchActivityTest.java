/*
 * Robolectric test of the image switcher: three uploaded square pictures of distinct widths go in
 * as image_urls with image_index 1. It checks the starting page, the indicator text, which picture
 * a page shows and that clicking a page finishes the screen.
 */
package com.car.carhelp.ui.askanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.car.carhelp.Support;
import com.car.carhelp_relse.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowImageSwitchActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		Support.startServer();
	}

	@Test
	public void showsTheChosenPhotoAndPagesThroughTheOthers() throws Exception {
		String[] urls = { Support.uploadPicture(10, 10), Support.uploadPicture(20, 20),
				Support.uploadPicture(30, 30) };
		Intent intent = new Intent().putExtra("image_urls", urls).putExtra("image_index", 1);
		ShowImageSwitchActivity activity = Robolectric.buildActivity(ShowImageSwitchActivity.class, intent)
				.setup().get();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		TextView indicator = (TextView) activity.findViewById(R.id.indicator);
		assertEquals(1, pager.getCurrentItem());
		// Index 1 is shown as 2/3, because the indicator counts pages from one.
		assertEquals("2/3", indicator.getText().toString());
		Support.waitFor(() -> shown(pager, 1) != null);
		assertEquals(20, shown(pager, 1).getIntrinsicWidth());

		pager.setCurrentItem(2);
		assertEquals("3/3", indicator.getText().toString());
		Support.waitFor(() -> shown(pager, 2) != null);

		pager.getChildAt(0).performClick();
		assertTrue(activity.isFinishing());
	}

	/** The picture on the page that shows url i, once loaded. */
	private static android.graphics.drawable.Drawable shown(ViewPager pager, int i) {
		// Scans every page the pager holds, since a page's child position need not match its
		// index.
		for (int c = 0; c < pager.getChildCount(); c++) {
			ImageView view = (ImageView) pager.getChildAt(c);
			assertNotNull(view);
			// The uploads were 10, 20 and 30 pixels square, so url i is recognised by width (i +
			// 1) * 10; for example i = 1 matches 20. A page still loading has no drawable, and
			// null comes back when no page matches.
			if (view.getDrawable() != null && view.getDrawable().getIntrinsicWidth() == (i + 1) * 10) {
				return view.getDrawable();
			}
		}
		return null;
	}
}
