/*
 * Builds MainActivity with nobody logged in and checks that its rg_option radio group holds five
 * tabs and that the latou_option bar starts hidden.
 */
package com.car.carhelp.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.RadioGroup;

import com.car.carhelp_relse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensWithItsTabBar() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.rg_option);
		assertEquals(5, tabs.getChildCount());
		assertEquals(View.GONE, activity.findViewById(R.id.latou_option).getVisibility());
	}
}
