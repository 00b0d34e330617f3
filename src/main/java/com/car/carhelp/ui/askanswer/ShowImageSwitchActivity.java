/*
 * Full-screen image viewer that pages through the "image_urls" extra starting at "image_index".
 * Each page's image is loaded through ImageLoader, a "current/total" label follows the selected
 * page, and tapping an image closes the screen.
 */
package com.car.carhelp.ui.askanswer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.car.carhelp.util.ImageLoader;
import com.car.carhelp_relse.R;

/**
 * 全屏查看图片："image_urls"中的第"image_index"张，左右滑动查看其它的，点击关闭
 */
public class ShowImageSwitchActivity extends FragmentActivity {
	private String[] urls;
	private TextView indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_image_switch);
		urls = getIntent().getStringArrayExtra("image_urls");
		// A missing extra becomes an empty array, so getCount and the label need no null checks.
		if (urls == null) {
			urls = new String[0];
		}
		final ImageLoader imageLoader = new ImageLoader(this);
		indicator = (TextView) findViewById(R.id.indicator);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(ShowImageSwitchActivity.this);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				imageLoader.DisplayImage(urls[position], imageView, false);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}
		});
		int index = getIntent().getIntExtra("image_index", 0);
		// The label is set directly because onPageSelected does not report the starting page, e.g.
		// index 0 on a new pager.
		pager.setCurrentItem(index);
		showIndicator(index);
	}

	private void showIndicator(int position) {
		// Converts the 0-based position to 1-based, e.g. position 2 with 5 urls shows "3/5".
		indicator.setText((position + 1) + "/" + urls.length);
	}
}
