/*
 * Two-page pager for a technician's questions and answers. The two tab labels switch pages when
 * clicked, and a cursor image half the screen wide slides under the selected tab as the page
 * changes. The fragments array is both the pager's content and its page count.
 */
package com.car.carhelp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.carhelp.util.CommonUtil;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 技师的问答：我的提问、我的回答两页
 */
public class MyWorkAnswer extends FragmentActivity implements View.OnClickListener {
	ViewPager vPager;
	TextView text1, text2;
	ImageView cursor;
	/**
	 * Created once with the activity and handed to the adapter by index; the tab clicks use
	 * indices 0 and 1 to match this order.
	 */
	Fragment[] fragments = { new MyquestionFragment(), new MyWorkerQuestionFragment() };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_answer);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		text1.setOnClickListener(this);
		text2.setOnClickListener(this);
		cursor = (ImageView) findViewById(R.id.cursor);
		// The cursor spans one tab: half the screen wide and 3 dp tall.
		cursor.setLayoutParams(new LinearLayout.LayoutParams(CommonUtil.getScreenWidth(this) / 2,
				CommonUtil.dip2px(this, 3)));
		vPager = (ViewPager) findViewById(R.id.vPager);
		vPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}
		});
		vPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Shifts the cursor one tab width per page, e.g. on a 1080 px wide screen page 1
				// moves it 540 px.
				cursor.setTranslationX(position * cursor.getLayoutParams().width);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.text1:
			vPager.setCurrentItem(0);
			break;
		case R.id.text2:
			vPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
