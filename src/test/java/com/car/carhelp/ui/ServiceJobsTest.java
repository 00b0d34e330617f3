/*
 * Exercises the nearby services, service and shop details, booking, rating and my-orders screens
 * under Robolectric, against one test server started for the class. Tests seed orders and comments
 * with Support.post and read stored rows straight from the database through rows. Each screen is
 * built with setup(), and the test waits with later and Support.waitFor for asynchronous list
 * loads before it checks rows, started intents, toasts and stored values. Some tests stop and
 * restart the server with serverDown and startServer, to check how screens behave when a request
 * fails. nearbyPage and orderAndRate are shared setup steps reused by several tests.
 */
package com.car.carhelp.ui;

import static com.car.carhelp.Support.later;
import static com.car.carhelp.Support.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RatingBar;

import com.car.carhelp.Support;
import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.ui.askanswer.AnswerDeportEvalute;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	/**
	 * The booking time for noon on the day after class load (86,400,000 ms is 24 h). The pattern
	 * does not zero-pad, so the ninth of a month gives "-9 12:0", and ":0" is a literal part of
	 * the text.
	 */
	private static final String TOMORROW = new SimpleDateFormat("yyyy-M-d 12:0")
			.format(new Date(System.currentTimeMillis() + 86400000L));

	@BeforeClass
	public static void server() throws Exception {
		Support.startServer();
	}

	/**
	 * Returns every result row as a column-to-value map, with columns keyed in lowercase as the
	 * assertions use them.
	 */
	private static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
		return Support.query(sql, params);
	}

	/** The nearby page of MainActivity, with my position found the way it offers. */
	private static MainActivity nearbyPage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rb_nearby).performClick();
		main.findViewById(R.id.tv_myLocation).performClick();
		later(2500);
		// Fails the calling test early if the location lookup has not replaced the label with the
		// expected address within the wait.
		assertEquals("福建省厦门市思明区湖滨南路", Support.text(main, R.id.tv_myLocation));
		return main;
	}

	/** An order of the item by the user, made and then rated on the server (so the next can follow). */
	private static String orderAndRate(User user, int termId, String message) throws Exception {
		// Books the item with carId 0 and an empty booking message; the message argument is only
		// used as comment text.
		Support.post("AddServerTermOrder", "serverTermId", termId, "userId", user.id, "carId", 0, "token",
				user.token, "time", TOMORROW, "message", "");
		// This user's largest order id is taken as the order just made, which holds while nothing
		// else adds orders for this user at the same time.
		Object orderId = rows("SELECT MAX(id) AS id FROM server_orders WHERE userid = ?",
				Integer.parseInt(user.id)).get(0).get("id");
		// A null message leaves the order unrated, so a test can rate it through the UI. Otherwise
		// it is rated 8 and 8 with pleasedState 2.
		if (message != null) {
			Support.post("AddServerComment", "serverTermId", termId, "userId", user.id, "token", user.token,
					"orderId", orderId, "ablityRate", 8, "attitudeRate", 8, "message", message, "pleasedState", 2);
		}
		return String.valueOf(orderId);
	}

	@Test
	public void browseNearbyServicesByCategoryCountySortAndVehicle() throws Exception {
		MainActivity main = nearbyPage();
		// The wash category lists wash items only, so the maintenance item 小保养 must be absent.
		main.findViewById(R.id.iv_wash).performClick();
		final Activity wash = Support.startNext(main);
		final ListView list = (ListView) wash.findViewById(R.id.lv_server_list);
		later(2500);
		Support.waitFor(() -> Support.rowOf(list, "普通洗车") >= 0 && Support.rowOf(list, "精致洗车") >= 0);
		assertEquals(-1, Support.rowOf(list, "小保养"));

		// Picking the subcategory 精致洗车 must drop 普通洗车 from the same list.
		wash.findViewById(R.id.rlayout_project).performClick();
		final ListView children = (ListView) wash.findViewById(R.id.lv_catagory_detail_list);
		Support.clickRow(children, "精致洗车");
		later(2500);
		Support.waitFor(() -> Support.rowOf(list, "精致洗车") >= 0 && Support.rowOf(list, "普通洗车") < 0);

		// The county filter 海沧区 must bring in 海沧车之家 and remove 顺达汽修.
		wash.findViewById(R.id.rlayout_place).performClick();
		Support.clickRow((ListView) wash.findViewById(R.id.lv_place_list), "海沧区");
		later(2500);
		Support.waitFor(() -> Support.rowOf(list, "海沧车之家") >= 0);
		assertEquals(-1, Support.rowOf(list, "顺达汽修"));

		wash.findViewById(R.id.rlayout_sort).performClick();
		Support.clickRow((ListView) wash.findViewById(R.id.lv_sort_list), "价格最低");
		assertEquals("价格最低", Support.text(wash, R.id.tv_sort));

		// The vehicle choices open in a popup window, and lineLayout2 picks 商用车. The popup content
		// is reached through the application's latest popup.
		wash.findViewById(R.id.bn_select_car).performClick();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lineLayout2).performClick();
		assertEquals("商用车", Support.text(wash, R.id.bn_select_car));
		later(2500);
		Support.waitFor(() -> Support.rowOf(list, "海沧车之家") < 0);
	}

	@Test
	public void aLocationNotFoundAfterLeavingTheNearbyPage() throws Exception {
		// An empty location.address system property is expected to give no address. finally clears
		// it so that later tests in the same JVM see the default again.
		System.setProperty("location.address", "");
		try {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			controller.get().findViewById(R.id.rb_nearby).performClick();
			controller.get().findViewById(R.id.tv_myLocation).performClick();
			// The activity is destroyed before the lookup answers; the failure toast must still
			// appear without the page.
			controller.pause().stop().destroy();
			later(2500);
			assertEquals("获取当前位置失败", ShadowToast.getTextOfLatestToast());
		} finally {
			System.clearProperty("location.address");
		}
	}

	@Test
	public void browseRescueServices() throws Exception {
		MainActivity main = nearbyPage();
		main.findViewById(R.id.iv_rescue).performClick();
		Activity rescue = Support.startNext(main);
		final ListView list = (ListView) rescue.findViewById(R.id.lv_server_list);
		later(2500);
		Support.waitFor(() -> Support.rowOf(list, "搭电") >= 0);
		assertEquals(-1, Support.rowOf(list, "普通洗车"));
	}

	@Test
	public void browseDepotsByCountyAndCity() throws Exception {
		MainActivity main = nearbyPage();
		main.findViewById(R.id.iv_repair).performClick();
		final Activity depots = Support.startNext(main);
		final ListView list = (ListView) depots.findViewById(R.id.lv_server_list);
		later(2500);
		Support.waitFor(() -> Support.rowOf(list, "顺达汽修") >= 0);

		// Filtering to 湖里区 must bring in 湖里快修中心 and remove 顺达汽修.
		depots.findViewById(R.id.rlayout_place).performClick();
		Support.clickRow((ListView) depots.findViewById(R.id.lv_place_list), "湖里区");
		later(2500);
		Support.waitFor(() -> Support.rowOf(list, "湖里快修中心") >= 0 && Support.rowOf(list, "顺达汽修") < 0);

		// rb_quanzhou switches city, and clicking a row passes the shop id as the string extra
		// "id", "6" for this shop.
		depots.findViewById(R.id.rb_quanzhou).performClick();
		Support.waitFor(() -> Support.rowOf(list, "泉州丰泽汽修") >= 0);
		Support.clickRow(list, "泉州丰泽汽修");
		assertEquals("6", shadowOf(depots).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void openAServiceWithItsCommentsOnce() throws Exception {
		User user = Support.loginOwner();
		// Eleven comments span more than one page: the newest, "换胎很快10", is on the first page and
		// the oldest, "换胎很快0", appears only after loadMore.
		for (int i = 0; i < 11; i++) {
			orderAndRate(user, 13, "换胎很快" + i);
		}
		ActivityController<ServerDetailActivity> controller = Robolectric
				.buildActivity(ServerDetailActivity.class, new Intent().putExtra("id", "13")).setup();
		final Activity detail = controller.get();
		final ListView comments = (ListView) detail.findViewById(R.id.lv_user_evalute);
		Support.waitFor(() -> "换胎".equals(Support.text(detail, R.id.tv_server_name)));
		assertEquals("同安汽车救援", Support.text(detail, R.id.tv_shop_name));
		Support.waitFor(() -> Support.rowOf(comments, "换胎很快10") >= 0);

		Support.loadMore(comments);
		later(2500);
		Support.waitFor(() -> Support.rowOf(comments, "换胎很快0") >= 0);
		// pause then resume reloads the first page and drops the extra page, so "换胎很快0" must
		// disappear again.
		controller.pause().resume();
		Support.waitFor(() -> Support.rowOf(comments, "换胎很快0") < 0);
		// Every adapter row view is built and searched; exactly one match for "换胎很快10" shows the
		// reload replaced the rows instead of appending a second copy.
		int shown = 0;
		for (int i = 0; i < comments.getAdapter().getCount(); i++) {
			if (Support.find(comments.getAdapter().getView(i, null, comments), "换胎很快10") != null) {
				shown++;
			}
		}
		assertEquals(1, shown);
	}

	@Test
	public void bookAService() throws Exception {
		User user = Support.loginOwner();
		MyCar car = Support.addCar(user, "闽D40404");
		Support.prefs().edit().putString("defalut", car.id).commit();
		final Activity booking = Robolectric.buildActivity(ServerOrderActivity.class, new Intent().putExtra("id", "3"))
				.setup().get();
		Support.waitFor(() -> "小保养".equals(Support.text(booking, R.id.tv_server_name)));
		// The date field opens an AlertDialog, and its positive button accepts the date it offers.
		booking.findViewById(R.id.tv_server_order_date).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		later(10);
		type(booking, R.id.et_content, "上午到店");
		booking.findViewById(R.id.bn_order).performClick();

		Support.waitFor(() -> booking.isFinishing());
		// Only this user's first order row is checked; the car id must match the one stored in the
		// "defalut" preference.
		Map<String, Object> order = rows("SELECT * FROM server_orders WHERE userid = ?", Integer.parseInt(user.id)).get(0);
		assertEquals(3, order.get("servertermid"));
		assertEquals(Integer.parseInt(car.id), order.get("carid"));
		assertEquals("上午到店", order.get("message"));
		assertEquals(MyServerActivity.class.getName(), shadowOf(booking).getNextStartedActivity().getComponent().getClassName());

		// A second booking of the same item, made with no message, must end with the
		// R.string.order toast.
		final Activity again = Robolectric.buildActivity(ServerOrderActivity.class, new Intent().putExtra("id", "3"))
				.setup().get();
		again.findViewById(R.id.tv_server_order_date).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		later(10);
		again.findViewById(R.id.bn_order).performClick();
		Support.waitFor(() -> again.getString(R.string.order).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void rateAServiceIOrdered() throws Exception {
		User user = Support.loginOwner();
		// The order is left unrated so that this screen can rate it.
		String orderId = orderAndRate(user, 9, null);
		Intent intent = new Intent().putExtra("id", "9").putExtra("name", "精致洗车").putExtra("orderId", orderId);
		final Activity rate = Robolectric.buildActivity(ServerActivityEvalute.class, intent).setup().get();
		((RatingBar) rate.findViewById(R.id.ablityRate)).setRating(5);
		((RatingBar) rate.findViewById(R.id.attitudeRate)).setRating(2);
		// The ratings of 5 and 2 set above are expected back as 10 and 4, twice the bar value, and
		// pleasedstate comes out as 1.
		type(rate, R.id.et_message, "洗得不太干净");
		rate.findViewById(R.id.bn_evalute_submit).performClick();
		Support.waitFor(() -> rate.isFinishing());
		Map<String, Object> comment = rows("SELECT * FROM server_comments WHERE orderid = ?", Integer.parseInt(orderId)).get(0);
		assertEquals(10, comment.get("ablityrate"));
		assertEquals(4, comment.get("attituderate"));
		assertEquals(1, comment.get("pleasedstate"));
		assertEquals("1", shadowOf(rate).getResultIntent().getStringExtra("data"));
	}

	@Test
	public void openARepairShopAndRateIt() throws Exception {
		// Eleven other owners each rate company 2, which gives more than one page of shop
		// comments.
		for (int i = 0; i < 11; i++) {
			User other = Support.loginOwner();
			Support.post("AddCompanyComment", "companyId", "2", "userId", other.id, "token", other.token, "ablityRate",
					6, "attitudeRate", 6, "message", "门店评价" + i, "pleasedState", 2);
		}
		User user = Support.loginOwner();
		ActivityController<ShopDetailActivity> controller = Robolectric
				.buildActivity(ShopDetailActivity.class, new Intent().putExtra("id", "2")).setup();
		final Activity shop = controller.get();
		Support.waitFor(() -> "快修、轮胎、美容".equals(Support.text(shop, R.id.tv_shop_main_server)));
		final ListView comments = (ListView) shop.findViewById(R.id.lv_user_evalute);
		Support.waitFor(() -> Support.rowOf(comments, "门店评价10") >= 0);
		Support.loadMore(comments);
		later(2500);
		Support.waitFor(() -> Support.rowOf(comments, "门店评价0") >= 0);
		// After pause and resume, a second loadMore must fetch page two again, proving that the
		// page position was reset along with the rows.
		controller.pause().resume();
		Support.waitFor(() -> Support.rowOf(comments, "门店评价0") < 0);
		Support.loadMore(comments);
		later(2500);
		Support.waitFor(() -> Support.rowOf(comments, "门店评价0") >= 0);
		assertEquals("08:30-19:00", Support.text(shop, R.id.tv_shop_time));
		shop.findViewById(R.id.bn_server_evalute).performClick();
		// The rating of 4 set on the bar is expected to be stored as 8.
		final Activity rate = Support.startNext(shop);
		((RatingBar) rate.findViewById(R.id.ablityRate)).setRating(4);
		type(rate, R.id.et_message, "师傅很专业");
		rate.findViewById(R.id.bn_evalute_submit).performClick();
		Support.waitFor(() -> rate.isFinishing());
		Map<String, Object> comment = rows("SELECT * FROM company_comments WHERE userid = ?", Integer.parseInt(user.id)).get(0);
		assertEquals(2, comment.get("companyid"));
		assertEquals(8, comment.get("ablityrate"));
	}

	@Test
	public void myOrdersAnOrdersDetailAndCancelIt() throws Exception {
		User user = Support.loginOwner();
		// The term 4 order is made first and ten term 13 orders follow, so 快速洗车 is the oldest and
		// lies beyond the first page.
		String orderId = orderAndRate(user, 4, null);
		for (int i = 0; i < 10; i++) {
			orderAndRate(user, 13, "换胎" + i);
		}
		Activity orders = Robolectric.buildActivity(MyServerActivity.class).setup().get();
		ListView list = (ListView) orders.findViewById(R.id.lv_my_server);
		later(2500);
		Support.waitFor(() -> list.getAdapter().getCount() > 10);
		assertEquals(-1, Support.rowOf(list, "快速洗车"));
		// The first loadMore runs with the server down. After the restart, a second loadMore must
		// still fetch the page, so a failed load must not stop paging.
		Support.serverDown();
		Support.loadMore(list);
		later(2500);
		Thread.sleep(500);
		later(100);
		Support.startServer();
		Support.loadMore(list);
		later(2500);
		Support.clickRow(list, "快速洗车");
		Intent detailIntent = shadowOf(orders).getNextStartedActivity();
		// The detail screen is built while the server is down, so tapping the service name must
		// start nothing.
		Support.serverDown();
		Activity failed = Robolectric.buildActivity(MyServerOrderDetail.class, detailIntent).setup().get();
		Thread.sleep(500);
		later(100);
		failed.findViewById(R.id.tv_server_name).performClick();
		assertNull(shadowOf(failed).getNextStartedActivity());
		Support.startServer();
		final Activity detail = Robolectric.buildActivity(MyServerOrderDetail.class, detailIntent).setup().get();
		Support.waitFor(() -> "湖里快修中心".equals(Support.text(detail, R.id.tv_shop_name)));
		assertEquals(detail.getString(R.string.no_server), Support.text(detail, R.id.tv_server_status));

		// Cancelling goes through MyOrderCancleActivity, and the order's stored status must become
		// -1.
		detail.findViewById(R.id.iv_cancle_order).performClick();
		Intent cancelIntent = shadowOf(detail).getNextStartedActivity();
		final Activity cancel = Robolectric.buildActivity(MyOrderCancleActivity.class, cancelIntent).setup().get();
		type(cancel, R.id.et_remark, "临时有事");
		cancel.findViewById(R.id.iv_cancle).performClick();
		Support.waitFor(() -> cancel.isFinishing());
		assertEquals(-1, rows("SELECT status FROM server_orders WHERE id = ?", Integer.parseInt(orderId)).get(0).get("status"));

		// The cancel screen's result is fed back to the detail screen by hand. Its back button
		// then starts MyServerActivity, and the earlier orders screen must be finishing.
		shadowOf(detail).receiveResult(cancelIntent, Activity.RESULT_OK, shadowOf(cancel).getResultIntent());
		detail.findViewById(R.id.rl_back).performClick();
		assertEquals(MyServerActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertTrue(orders.isFinishing());
	}

	@Test
	public void myRatingsOpenWhatWasRated() throws Exception {
		User user = Support.loginOwner();
		// One service comment and one shop comment are made, and each row must open its own detail
		// type with the matching id.
		orderAndRate(user, 1, "洗车评价");
		Support.post("AddCompanyComment", "companyId", "4", "userId", user.id, "token", user.token, "ablityRate", 6,
				"attitudeRate", 6, "message", "门店评价", "pleasedState", 2);
		Activity mine = Robolectric.buildActivity(MyEvaluteActivity.class).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.lv_my_evalute);
		later(2500);
		Support.clickRow(list, "洗车评价");
		Intent service = shadowOf(mine).getNextStartedActivity();
		assertEquals(ServerDetailActivity.class.getName(), service.getComponent().getClassName());
		assertEquals("1", service.getStringExtra("id"));
		Support.clickRow(list, "门店评价");
		Intent shop = shadowOf(mine).getNextStartedActivity();
		assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("4", shop.getStringExtra("id"));
	}

	@Test
	public void bookingWithoutLoginAndRatingWithoutAnOrderOrTextAreRefused() throws Exception {
		// The wash list is built straight from an intent, with flag 1 and name 洗车, after the
		// location client has been started directly.
		AppContext.getInstance().initLocationClient();
		later(100);
		Activity wash = Robolectric.buildActivity(ServerFragemntActivity.class,
				new Intent().putExtra("flag", 1).putExtra("name", "洗车")).setup().get();
		final ListView list = (ListView) wash.findViewById(R.id.lv_server_list);
		later(2500);
		Support.waitFor(() -> Support.rowOf(list, "普通洗车") >= 0);
		// The appoint button sits inside a row view built through getView; with no one logged in,
		// tapping it starts LoginActivity.
		list.getAdapter().getView(Support.rowOf(list, "普通洗车"), null, list).findViewById(R.id.bn_appoint).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(wash).getNextStartedActivity().getComponent().getClassName());

		Activity rate = Robolectric.buildActivity(ServerActivityEvalute.class,
				new Intent().putExtra("id", "1").putExtra("orderId", "1")).setup().get();
		rate.findViewById(R.id.bn_evalute_submit).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());

		Activity shopRate = Robolectric.buildActivity(AnswerDeportEvalute.class, new Intent().putExtra("id", "1"))
				.setup().get();
		shopRate.findViewById(R.id.bn_evalute_submit).performClick();
		assertEquals(shopRate.getString(R.string.content), ShadowToast.getTextOfLatestToast());

		// The new owner has no order for term 13, so rating it is refused with a toast and no
		// screen is started.
		Support.loginOwner();
		final Activity service = Robolectric.buildActivity(ServerDetailActivity.class, new Intent().putExtra("id", "13"))
				.setup().get();
		Support.waitFor(() -> "换胎".equals(Support.text(service, R.id.tv_server_name)));
		service.findViewById(R.id.bn_server_evalute).performClick();
		assertEquals("必须服务过才能评论", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(service).getNextStartedActivity());
	}
}
