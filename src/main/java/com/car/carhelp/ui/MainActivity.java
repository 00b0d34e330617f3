/*
 * Hosts five fragments in a ViewPager, with a bottom radio group and a drawer view holding
 * MenuFragment. Page changes and radio checks drive each other: a swipe calls showTab to check the
 * matching button, and a check moves the pager, with a guard that ignores checks for the page
 * already shown. The pager is kept in a static field so other screens can switch pages through
 * static methods, which need this activity to have been created first. oldClick records the last
 * tab chosen other than the demand page.
 */
package com.car.carhelp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.car.carhelp.ui.askanswer.AnswerFragment;
import com.car.carhelp.ui.demand.ReleaseDemandFragment;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;


/**
 * 主界面：五个页面(0首页 1问答 2一键需求 3我的店铺 4附近)、底部导航和侧边菜单
 */
public class MainActivity extends FragmentActivity {
	/**
	 * Static so fragments can reach it without this instance; it refers to the pager of the most
	 * recently created MainActivity.
	 */
	private static ViewPager vPager;

	private Fragment[] fragments = { new IndexFragment(), new AnswerFragment(), new ReleaseDemandFragment(),
			new MyUserIndexFragment(), new NearFragment() };
	private LinearLayout latouOption;
	private RadioGroup rgOption;
	private View rightDrawer;
	private int oldClick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		vPager = (ViewPager) findViewById(R.id.vPager);
		latouOption = (LinearLayout) findViewById(R.id.latou_option);
		rgOption = (RadioGroup) findViewById(R.id.rg_option);
		rightDrawer = findViewById(R.id.right_drawer);
		getSupportFragmentManager().beginTransaction().replace(R.id.right_drawer, new MenuFragment()).commit();

		// A limit of 4 with five pages keeps every fragment alive, so none is recreated when
		// switching pages.
		vPager.setOffscreenPageLimit(4);
		vPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Returns the pre-built instances; FragmentPagerAdapter asks for one only when the
				// fragment manager has none for that position yet.
				return fragments[position];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}
		});
		vPager.setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTab(position);
			}
		});
		rgOption.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The button's index among the group's children is used as the page index, so
				// button order must match page order.
				int position = group.indexOfChild(group.findViewById(checkedId));
				// Stops the loop when showTab checks the button for the page that is already
				// shown.
				if (position == vPager.getCurrentItem()) {
					return;
				}
				// Choosing the demand page clears the need value and leaves oldClick unchanged;
				// every other page is recorded in oldClick.
				if (position == 2) {
					AppContext.getInstance().put("need", "");
				} else {
					oldClick = position;
				}
				vPager.setCurrentItem(position);
			}
		});
		// Called directly because selecting page 0 at startup does not go through onPageSelected,
		// and page 0 must hide the bar.
		showTab(0);
	}

	/**
	 * 首页不显示底部导航，其它页显示并选中对应的按钮
	 */
	private void showTab(int position) {
		if (position == 0) {
			latouOption.setVisibility(View.GONE);
		} else {
			latouOption.setVisibility(View.VISIBLE);
			((RadioButton) rgOption.getChildAt(position)).setChecked(true);
		}
	}

	public static ViewPager getViewPager() {
		return vPager;
	}

	public static void sendToIndexFragmen() {
		vPager.setCurrentItem(0);
	}

	public void sendToIndicateFragment(int position) {
		vPager.setCurrentItem(position);
	}

	/**
	 * Set directly because the radio check caused by the page change returns early, since the
	 * pager is already on page 3, and so never records oldClick.
	 */
	public void sendToMyStore() {
		setOldClick(3);
		vPager.setCurrentItem(3);
	}

	public void setOldClick(int oldClick) {
		this.oldClick = oldClick;
	}

	public int getOldClick() {
		return oldClick;
	}

	public void hideRadioGroup() {
		if (vPager.getCurrentItem() == 0) {
			latouOption.setVisibility(View.GONE);
		}
	}

	/**
	 * Also brings the bottom bar in line with the current page before returning it.
	 */
	public int getcurrentPosition() {
		int position = vPager.getCurrentItem();
		showTab(position);
		return position;
	}

	public void showLeftMenu() {
		rightDrawer.setVisibility(View.VISIBLE);
	}

	public void hideLeftMenu() {
		rightDrawer.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the drawer first when it is open; only a press with the drawer closed gets
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && rightDrawer.getVisibility() == View.VISIBLE) {
			hideLeftMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
