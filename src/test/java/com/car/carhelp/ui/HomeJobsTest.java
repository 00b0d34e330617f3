/*
 * Drives the home screen, side menu, settings and account screens end to end under Robolectric,
 * against one test server started for the whole class. Each test logs in or registers through
 * Support, seeds rows with Support.post, and builds the screen under test with setup() so it goes
 * through its creation lifecycle. It then clicks views and polls with Support.waitFor for
 * asynchronous results before checking started intents, toasts, preferences and stored database
 * rows. The helpers read the next started activity, link a company to a user on the server, and
 * read the main ViewPager's page index.
 */
package com.car.carhelp.ui;

import static com.car.carhelp.Support.later;
import static com.car.carhelp.Support.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import cn.db.DataUtil;

import com.car.carhelp.Support;
import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.ui.demand.ActivityDetailActivity;
import com.car.carhelp.ui.demand.DemandOrderActivity;
import com.car.carhelp.ui.demand.DemandOrderDetailActivity;
import com.car.carhelp_relse.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * Runs once before any test, so every test talks to the same running server and can see rows
	 * that earlier tests stored.
	 */
	@BeforeClass
	public static void server() throws Exception {
		Support.startServer();
	}

	/**
	 * getNextStartedActivity hands back one not-yet-read started intent per call, so each call
	 * consumes one. If nothing was started it gives null, and the chained getComponent then
	 * throws.
	 */
	private static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * The parameter names are sent exactly as written, lowercase "companyid" included. This links
	 * that company to the user so the stores page has an entry to list.
	 */
	private static void addShop(User user, int companyId) throws Exception {
		Support.post("AddMyCompany", "token", user.token, "userId", user.id, "companyid", companyId);
	}

	/**
	 * As the clicks in these tests show, index 0 is the home page, 1 answers, 2 demands, 3 stores
	 * and 4 nearby.
	 */
	private static int page(MainActivity main) {
		return ((ViewPager) main.findViewById(R.id.vPager)).getCurrentItem();
	}

	@Test
	public void theHomePageShowsMyCarAndBothPromotionTabs() throws Exception {
		User user = Support.loginOwner();
		MyCar car = Support.addCar(user, "闽d60606");
		// The default car is chosen by the "defalut" preference holding the car id; the home
		// header reads its plate from there.
		Support.prefs().edit().putString("defalut", car.id).commit();
		addShop(user, 1);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The plate was added as "闽d60606" but is expected back uppercase as "闽D60606".
		assertEquals("闽D60606", Support.text(main, R.id.tv_car_license));
		later(2500);
		final ListView list = (ListView) main.findViewById(R.id.lv_answer);
		// The first promotion tab lists these two offers; the tire offer belongs to the other tab
		// and must be absent here.
		Support.waitFor(() -> Support.rowOf(list, "洗车8折优惠") >= 0 && Support.rowOf(list, "小保养满300减50") >= 0);
		assertEquals(-1, Support.rowOf(list, "轮胎买三送一"));

		// rl_near_activity switches tabs, and the new rows replace the old ones in the same
		// lv_answer list.
		main.findViewById(R.id.rl_near_activity).performClick();
		Support.waitFor(() -> Support.rowOf(list, "轮胎买三送一") >= 0 && Support.rowOf(list, "内饰清洗特价199") >= 0);
		assertEquals(-1, Support.rowOf(list, "重卡保养送机油格"));
		// Only a first page is shown at first; loadMore asks for the next page, and the footer
		// text 已全部加载 marks that no page is left.
		Support.loadMore(list);
		Support.waitFor(() -> Support.rowOf(list, "已全部加载") >= 0);

		// The row index found by text is passed as the click position, and the detail screen gets
		// the promotion as a serialized GetPromotion whose id is "3".
		list.performItemClick(null, Support.rowOf(list, "轮胎买三送一"), 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("3", ((com.car.carhelp.bean.GetPromotion) detail.getSerializableExtra("getPromotion")).id);

		// rl_store moves the pager to page 3 without rebuilding the promotion list, so the tire
		// row is still there.
		main.findViewById(R.id.rl_store).performClick();
		assertEquals(3, page(main));
		assertTrue(Support.rowOf(list, "轮胎买三送一") >= 0);
	}

	@Test
	public void theTabBarAndTheShortcutsMoveBetweenPages() throws Exception {
		Support.loginOwner();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// latou_option is the tab bar; it is hidden on home page 0 and shown on the other pages.
		View tabs = main.findViewById(R.id.latou_option);
		assertEquals(View.GONE, tabs.getVisibility());

		main.findViewById(R.id.rl_question).performClick();
		assertEquals(1, page(main));
		assertEquals(View.VISIBLE, tabs.getVisibility());
		// Entering through rl_question also checks the rb_answer tab. Several pages contain a view
		// with id rl_back, so the back button is looked up from the grandparent of a view unique
		// to that page.
		assertTrue(((RadioButton) main.findViewById(R.id.rb_answer)).isChecked());
		((View) main.findViewById(R.id.ll_askanswer_so).getParent().getParent()).findViewById(R.id.rl_back).performClick();
		assertEquals(0, page(main));
		assertEquals(View.GONE, tabs.getVisibility());

		// Entered from home, the demand page's back button returns to page 0.
		main.findViewById(R.id.rl_demand).performClick();
		assertEquals(2, page(main));
		View demandBack = ((View) main.findViewById(R.id.iv_update).getParent().getParent()).findViewById(R.id.rl_back);
		demandBack.performClick();
		assertEquals(0, page(main));

		// Entered from the nearby page 4 through rb_need, the same back button returns to page 4
		// rather than to home.
		main.findViewById(R.id.rb_nearby).performClick();
		assertEquals(4, page(main));
		main.findViewById(R.id.rb_need).performClick();
		assertEquals(2, page(main));
		demandBack.performClick();
		assertEquals(4, page(main));
	}

	@Test
	public void myShopsPageLogsInAndOpensAChat() throws Exception {
		String phone = Support.newPhone();
		Support.registerOwner(phone, "secret1");
		addShop(Support.login(phone, "secret1"), 2);
		// With the stored user cleared, the stores page shows its login form instead of a list.
		DataUtil.clearCurrentUser(RuntimeEnvironment.getApplication());
		org.robolectric.android.controller.ActivityController<MainActivity> left = Robolectric
				.buildActivity(MainActivity.class).setup();
		left.get().findViewById(R.id.rb_my_stop).performClick();
		later(100);
		type(left.get(), R.id.et_phone, phone);
		type(left.get(), R.id.et_pass, "secret1");
		left.get().findViewById(R.id.bn_login).performClick();
		// The first screen is destroyed while its login reply is still outstanding. The real sleep
		// and later let that reply arrive, and the assertion requires that it stores no user once
		// the screen is gone.
		left.pause().stop().destroy();
		Thread.sleep(1000);
		later(100);
		assertTrue(DataUtil.findCurrentUser(RuntimeEnvironment.getApplication()) == null);

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rb_my_stop).performClick();
		later(100);
		type(main, R.id.et_phone, phone);
		type(main, R.id.et_pass, "secret1");
		main.findViewById(R.id.bn_login).performClick();
		// lv_store exists only once a successful login replaces the form, so waitFor polls until
		// the view can be found.
		Support.waitFor(() -> main.findViewById(R.id.lv_store) != null);
		final ListView stores = (ListView) main.findViewById(R.id.lv_store);
		Support.clickRow(stores, "湖里快修中心");
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(DemandOrderDetailActivity.class.getName(), chat.getComponent().getClassName());
		// The clicked store goes to the detail screen as the "myStoreFragment" extra, carrying
		// company uid "company2".
		assertEquals("company2", ((com.car.carhelp.bean.MyStore) chat.getSerializableExtra("myStoreFragment")).companyuid);
	}

	@Test
	public void theSideMenuLoggedOutAndLoggedIn() throws Exception {
		// No user has logged in within this test, so the drawer offers the rl_unlogin entry.
		MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
		guest.findViewById(R.id.rl_mine).performClick();
		assertEquals(View.VISIBLE, guest.findViewById(R.id.right_drawer).getVisibility());
		// The drawer closes before LoginActivity is started.
		guest.findViewById(R.id.rl_unlogin).performClick();
		assertEquals(View.GONE, guest.findViewById(R.id.right_drawer).getVisibility());
		assertEquals(LoginActivity.class.getName(), next(guest));

		User user = Support.loginOwner();
		MyCar car = Support.addCar(user, "闽D70707");
		Support.prefs().edit().putString("defalut", car.id).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rl_mine).performClick();
		assertEquals(user.mobile, Support.text(main, R.id.my_photo));
		assertEquals("闽D70707", Support.text(main, R.id.my_car_name));
		// 1 is only the getInt fallback for a missing key, so reading back 2 proves that tapping
		// layout_trunk wrote the preference.
		main.findViewById(R.id.layout_trunk).performClick();
		assertEquals(2, Support.prefs().getInt("rangType", 1));

		// entries and screens are parallel arrays: tapping entry i must start screens[i], for
		// seven pairs.
		int[] entries = { R.id.rlayout_default_car, R.id.rlayout_order, R.id.rlayout_ask, R.id.rlayout_service,
				R.id.rlayout_evalute, R.id.rlayout_message, R.id.rlayout_about };
		Class<?>[] screens = { MyMoreCarActivity.class, DemandOrderActivity.class, MyUserQuestionActivity.class,
				MyServerActivity.class, MyEvaluteActivity.class, MyMessageActivity.class, MoreActivity.class };
		for (int i = 0; i < entries.length; i++) {
			// The drawer is opened again on each pass. requestRectangleOnScreen scrolls lower
			// entries into view so that the tap reaches them.
			Support.tap(main.findViewById(R.id.rl_mine));
			View entry = main.findViewById(entries[i]);
			entry.requestRectangleOnScreen(new Rect(0, 0, entry.getWidth(), entry.getHeight()), true);
			Support.tap(entry);
			assertEquals(screens[i].getName(), next(main));
		}
		// rlayout_store switches the pager to page 3 instead of starting an activity.
		main.findViewById(R.id.rlayout_store).performClick();
		assertEquals(3, page(main));
	}

	@Test
	public void myMessages() throws Exception {
		Support.loginOwner();
		Activity messages = Robolectric.buildActivity(MyMessageActivity.class).setup().get();
		final ListView list = (ListView) messages.findViewById(R.id.lv_server_list);
		// The list fills asynchronously, so the test polls for the message body before it checks
		// the "系统消息" title row.
		Support.waitFor(() -> Support.rowOf(list, "附近的维修点已开通在线预约，欢迎体验。") >= 0);
		assertTrue(Support.rowOf(list, "系统消息") >= 0);
	}

	@Test
	public void settingsVersionCacheUpdateAboutHotlineAndLogout() throws Exception {
		Support.loginOwner();
		final Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals("当前版本1.0", Support.text(more, R.id.currentVersion));
		assertTrue(Support.text(more, R.id.tv_clear_cache).startsWith("清除缓存("));

		// The file put into the cache dir must be gone after clearing, and the label must reset to
		// 0kb at once.
		new java.io.File(more.getCacheDir(), "old.tmp").createNewFile();
		more.findViewById(R.id.tv_clear_cache).performClick();
		assertEquals("清除缓存(0kb)", Support.text(more, R.id.tv_clear_cache));
		Support.waitFor(() -> "缓存清除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!new java.io.File(more.getCacheDir(), "old.tmp").exists());

		more.findViewById(R.id.layout_version_refresh).performClick();
		Support.waitFor(() -> "当前已是最新版".equals(ShadowToast.getTextOfLatestToast()));

		more.findViewById(R.id.tv_about_us).performClick();
		// Support.startNext builds the screen that the about tap started, so its version label can
		// be read.
		Activity about = Support.startNext(more);
		assertEquals("当前版本1.0", Support.text(about, R.id.tv_version));
		more.findViewById(R.id.tv_user_agreement).performClick();
		assertEquals(UserAgreeMentActivity.class.getName(), next(more));
		// The hotline opens the dialer with ACTION_DIAL and a tel: URI; no call is placed.
		more.findViewById(R.id.layout_hot_dialog).performClick();
		Intent dial = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:05925550000", dial.getDataString());

		// tv_phone_cancle opens a confirm dialog. Its bn_ok clears the current user, finishes this
		// screen and starts LoginActivity.
		more.findViewById(R.id.tv_phone_cancle).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bn_ok).performClick();
		assertTrue(DataUtil.findCurrentUser(more) == null);
		Support.waitFor(() -> more.isFinishing());
		assertEquals(LoginActivity.class.getName(), next(more));
		// The real 1.5 s sleep lets time-based updates run before the latest dialog's tv_time text
		// is read.
		Thread.sleep(1500);
		later(100);
		assertEquals("0", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_time)).getText().toString());
	}

	@Test
	public void changeMyPassword() throws Exception {
		User user = Support.loginOwner();
		final Activity alter = Robolectric.buildActivity(UserAlterPassActivity.class,
				new Intent().putExtra("user", user)).setup().get();
		// New and confirm passwords differ, so the screen rejects the change with a toast.
		type(alter, R.id.et_oldPass, "secret1");
		type(alter, R.id.et_new_pass, "newone1");
		type(alter, R.id.et_new_pass_confirm, "newone2");
		alter.findViewById(R.id.bn_modify_pass).performClick();
		assertEquals("新密码与确认密码不一致", ShadowToast.getTextOfLatestToast());

		// Only the confirm field is retyped; the old and new password fields keep their text.
		type(alter, R.id.et_new_pass_confirm, "newone1");
		alter.findViewById(R.id.bn_modify_pass).performClick();
		Support.waitFor(() -> alter.isFinishing());
		// The new value is read back from the users row with this user's id to prove the server
		// stored it.
		Map<String, Object> stored = Support.query("SELECT password FROM users WHERE id = ?",
				Integer.parseInt(user.id)).get(0);
		assertEquals("newone1", stored.get("password"));
	}

	@Test
	public void sendAnOpinionAtMostOnceADay() throws Exception {
		User user = Support.loginOwner();
		final Activity view = Robolectric.buildActivity(UserViewActivity.class).setup().get();
		// "太短了" is three characters, below the eight the screen requires.
		type(view, R.id.et_content, "太短了");
		view.findViewById(R.id.bn_submit).performClick();
		assertEquals("请输入至少8个字", ShadowToast.getTextOfLatestToast());
		type(view, R.id.et_content, "希望增加更多的维修点");
		view.findViewById(R.id.bn_submit).performClick();
		Support.waitFor(() -> view.isFinishing());
		assertEquals(1, Support.query("SELECT 1 FROM opinions WHERE userid = ?", Integer.parseInt(user.id)).size());

		// A fresh screen still refuses, because the time of the last opinion is stored in
		// preferences, not in the activity.
		Activity again = Robolectric.buildActivity(UserViewActivity.class).setup().get();
		type(again, R.id.et_content, "再提一条意见试试看");
		again.findViewById(R.id.bn_submit).performClick();
		assertEquals("请在24小时之后在提意见", ShadowToast.getTextOfLatestToast());

		// The "oldTime" entry of the "currentTime" preferences holds the time of the last opinion.
		// Moving it back 25 h (25 × 3600 × 1000 = 90,000,000 ms, computed as a long) clears the 24
		// h limit.
		RuntimeEnvironment.getApplication().getSharedPreferences("currentTime", 0).edit()
				.putLong("oldTime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		final Activity nextDay = Robolectric.buildActivity(UserViewActivity.class).setup().get();
		type(nextDay, R.id.et_content, "隔天再提一条意见");
		nextDay.findViewById(R.id.bn_submit).performClick();
		Support.waitFor(() -> nextDay.isFinishing());
		assertEquals(2, Support.query("SELECT 1 FROM opinions WHERE userid = ?", Integer.parseInt(user.id)).size());
	}
}
