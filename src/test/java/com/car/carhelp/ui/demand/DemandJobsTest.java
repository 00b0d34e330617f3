/*
 * Robolectric tests for the demand map page of the main screen and the screens it leads to: text
 * and voice demands, picture attachment, moving the search position, shop markers, demand orders
 * with chat, shop search and promotions. A test server is started once for the class, and before
 * each test a new owner is logged in, a chat account is requested for them and external storage is
 * reported as mounted. Most tests reach the map through demandPage and confirm results by querying
 * the server's database through rows.
 */
package com.car.carhelp.ui.demand;

import static com.car.carhelp.Support.later;
import static com.car.carhelp.Support.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapTaps;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.car.carhelp.Support;
import com.car.carhelp.bean.GetPromotion;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.Constant;
import com.car.carhelp.ui.MainActivity;
import com.car.carhelp_relse.R;
import com.easemob.chat.EMChatManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DemandJobsTest {
	/**
	 * The owner logged in by owner() for the current test; its id finds the demand rows the test
	 * creates.
	 */
	private User user;

	@BeforeClass
	public static void server() throws Exception {
		Support.startServer();
	}

	@Before
	public void owner() throws Exception {
		user = Support.loginOwner();
		// Any exception from creating the chat account is caught and ignored, so a failure here
		// does not stop the test.
		try {
			EMChatManager.getInstance().createAccountOnServer(user.uid, Constant.HUANXINPASS);
		} catch (Exception e) {
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
		return Support.query(sql, params);
	}

	/** MainActivity on the demand page, once my position and the shops around it are on the map. */
	private static ActivityController<MainActivity> demandPage() throws Exception {
		// Returns the controller rather than the activity so a caller can pause and resume
		// MainActivity around another screen.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = controller.get();
		main.findViewById(R.id.rb_need).performClick();
		later(2500);
		final MapView map = (MapView) main.findViewById(R.id.bmapView);
		Support.waitFor(() -> MapTaps.markers(map).size() == 7);
		assertEquals("福建省厦门市思明区湖滨南路", Support.text(main, R.id.tv_location));
		return controller;
	}

	/**
	 * Finds a shop's marker by the companyname of the GetCompanyForMap stored in its extras;
	 * markers without extras are skipped, and null is returned when no shop has that name.
	 */
	private static Marker shopMarker(MapView map, String name) {
		for (Marker marker : MapTaps.markers(map)) {
			if (marker.getExtraInfo() != null && name.equals(((com.car.carhelp.bean.GetCompanyForMap) marker
					.getExtraInfo().getSerializable("getCompanyForMap")).companyname)) {
				return marker;
			}
		}
		return null;
	}

	/**
	 * Sends one touch at (10, 10) with the current uptime as both down and event time; down and up
	 * go in separate calls so a test controls how long a press lasts.
	 */
	private static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void publishATextDemandWithAPictureAndACategory() throws Exception {
		ActivityController<MainActivity> controller = demandPage();
		final MainActivity main = controller.get();
		// Typing and sending opens the order dialog, whose message field must echo the typed text.
		Support.tap(main.findViewById(R.id.et_editor));
		type(main, R.id.et_editor, "刹车有异响");
		Support.tap(main.findViewById(R.id.btn_send));
		final android.app.Dialog order = ShadowDialog.getLatestDialog();
		assertEquals("刹车有异响", ((TextView) order.findViewById(R.id.tv_msg)).getText().toString());

		order.findViewById(R.id.iv_add_pic).performClick();
		// MainActivity is paused while the picture screen is in front and resumed once it is done,
		// matching the lifecycle of one activity covering another.
		controller.pause();
		final Activity pictures = Support.startNext(main);
		pictures.findViewById(R.id.iv_addpic).performClick();
		Support.pickPhoto(pictures);
		Support.waitFor(() -> pictures.findViewById(R.id.img_del1).getVisibility() == View.VISIBLE);
		pictures.findViewById(R.id.iv_ok).performClick();
		controller.resume();

		// Chooses btn02 and confirms; the stored row, found by the owner's numeric id, must carry
		// the text, the category and company asserted below and an uploaded picture URL.
		order.findViewById(R.id.btn02).performClick();
		order.findViewById(R.id.bn_ok).performClick();
		Support.waitFor(() -> !rows("SELECT 1 FROM grab_orders WHERE ycbuserid = ?", Integer.parseInt(user.id)).isEmpty());
		Map<String, Object> demand = rows("SELECT * FROM grab_orders WHERE ycbuserid = ?", Integer.parseInt(user.id)).get(0);
		assertEquals("刹车有异响", demand.get("msgex"));
		assertEquals("美容外观", demand.get("questiontype"));
		assertEquals(1, demand.get("companyid"));
		assertTrue(String.valueOf(demand.get("imgurl")).contains("/upload/"));
		// Peeks first so the wait does not consume the started intent, which is then taken to
		// check it opens DemandOrderActivity.
		Support.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(DemandOrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@SuppressWarnings("unchecked")
	public void deletingAPictureKeepsPicturesAndUrlsInStep() throws Exception {
		// Fills all three slots, waiting after each pick for that slot's delete button, then
		// deletes twice and checks that both AppContext lists shrink together to one entry.
		final Activity pictures = Robolectric.buildActivity(DemandAddPictureActivity.class).setup().get();
		int[] deletes = { R.id.img_del1, R.id.img_del2, R.id.img_del3 };
		for (int i = 0; i < 3; i++) {
			pictures.findViewById(R.id.iv_addpic).performClick();
			Support.pickPhoto(pictures);
			final int slot = deletes[i];
			Support.waitFor(() -> pictures.findViewById(slot).getVisibility() == View.VISIBLE);
		}
		pictures.findViewById(R.id.img_del1).performClick();
		int[] slots = { R.id.rl_1, R.id.rl_2, R.id.rl_3 };
		// After the first deletion the pictures may sit in other slots, so the loop walks back
		// from slot 3 to the last visible one and deletes that; three pictures less two deletions
		// leaves one.
		int last = 2;
		while (pictures.findViewById(slots[last]).getVisibility() != View.VISIBLE) {
			last--;
		}
		pictures.findViewById(deletes[last]).performClick();
		pictures.findViewById(R.id.iv_ok).performClick();
		List<String> urls = (List<String>) com.car.help.AppContext.getInstance().get("urls");
		List<String> paths = (List<String>) com.car.help.AppContext.getInstance().get("localPathUrlsList");
		assertEquals(1, paths.size());
		assertEquals(1, urls.size());
	}

	@Test
	public void publishAVoiceDemand() throws Exception {
		final MainActivity main = demandPage().get();
		Support.tap(main.findViewById(R.id.btn_voice));
		View press = main.findViewById(R.id.btn_press);
		// A press held 2.1 seconds of real time must leave the order dialog showing iv_voice and
		// one message in the demo_receiver conversation.
		Support.onScreen(press);
		touch(press, MotionEvent.ACTION_DOWN);
		Thread.sleep(2100);
		touch(press, MotionEvent.ACTION_UP);
		final android.app.Dialog order = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, order.findViewById(R.id.iv_voice).getVisibility());
		Support.waitFor(() -> EMChatManager.getInstance().getConversation("demo_receiver").getMsgCount() == 1);
		Thread.sleep(200);
		order.findViewById(R.id.bn_ok).performClick();
		Support.waitFor(() -> !rows("SELECT 1 FROM grab_orders WHERE ycbuserid = ?", Integer.parseInt(user.id)).isEmpty());
		Map<String, Object> demand = rows("SELECT * FROM grab_orders WHERE ycbuserid = ?", Integer.parseInt(user.id)).get(0);
		// The voice demand is stored with an .amr voice URL and the category asserted next.
		assertTrue(String.valueOf(demand.get("voiceurl")).endsWith(".amr"));
		assertEquals("维修保养", demand.get("questiontype"));

		// A second press is dismissed with rl_back, adding a conversation message but no order;
		// the text demand that follows makes the second order, and its empty voiceurl shows no
		// voice carried over to it.
		touch(press, MotionEvent.ACTION_DOWN);
		Thread.sleep(2100);
		touch(press, MotionEvent.ACTION_UP);
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_back).performClick();
		Support.waitFor(() -> EMChatManager.getInstance().getConversation("demo_receiver").getMsgCount() == 2);
		Thread.sleep(200);
		Support.tap(main.findViewById(R.id.btn_keyboard));
		type(main, R.id.et_editor, "轮胎漏气");
		Support.tap(main.findViewById(R.id.btn_send));
		ShadowDialog.getLatestDialog().findViewById(R.id.bn_ok).performClick();
		Support.waitFor(() -> rows("SELECT 1 FROM grab_orders WHERE ycbuserid = ?", Integer.parseInt(user.id)).size() == 2);
		assertEquals("", rows("SELECT voiceurl FROM grab_orders WHERE ycbuserid = ? AND msgex = ?",
				Integer.parseInt(user.id), "轮胎漏气").get(0).get("voiceurl"));
	}

	/** "iv_update", the typed address searched, and its answer handed back to the demand page. */
	private static void changePosition(MainActivity main, String address) {
		main.findViewById(R.id.iv_update).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		Activity position = Robolectric.buildActivity(DemandUpdatePositionActivity.class, pick).setup().get();
		assertEquals("福建省厦门市思明区湖滨南路", Support.text(position, R.id.tv_position));
		type(position, R.id.et_position, address);
		position.findViewById(R.id.rl_search).performClick();
		// The search screen must finish with result code 20, and that code and its result intent
		// are delivered to MainActivity as if it had started the screen for a result.
		assertEquals(20, shadowOf(position).getResultCode());
		shadowOf(main).receiveResult(pick, 20, shadowOf(position).getResultIntent());
	}

	@Test
	public void changeTheDemandsPositionAndTheShopsReload() throws Exception {
		MainActivity main = demandPage().get();
		// An address the server cannot find must raise the no-data toast and leave the shown
		// location unchanged.
		changePosition(main, "厦门市无此路");
		Support.waitFor(() -> "没有捡索到数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("福建省厦门市思明区湖滨南路", Support.text(main, R.id.tv_location));

		changePosition(main, "厦门市集美区杏林湾路");

		final MapView map = (MapView) main.findViewById(R.id.bmapView);
		Support.waitFor(() -> MapTaps.markers(map).size() == 13);
		assertEquals("厦门市集美区杏林湾路", Support.text(main, R.id.tv_location));
		boolean movedMe = false;
		// Only markers with no extras are tested against the new latitude, so a shop marker that
		// happens to sit there cannot pass the check.
		for (Marker marker : MapTaps.markers(map)) {
			movedMe |= marker.getExtraInfo() == null && Math.abs(marker.getPosition().latitude - 24.5759) < 1e-6;
		}
		assertTrue(movedMe);
	}

	@Test
	public void tapAShopMarkerForItsWindowDetailsAndRoute() throws Exception {
		MainActivity main = demandPage().get();
		final MapView map = (MapView) main.findViewById(R.id.bmapView);
		// Tapping the shop's marker opens an info window naming it; its detail link opens the shop
		// screen and its arrive link changes the map to nine markers.
		MapTaps.tap(map, shopMarker(map, "湖里快修中心"));
		View window = MapTaps.infoWindow(map);
		assertEquals("湖里快修中心", ((TextView) window.findViewById(R.id.tv_shop_name)).getText().toString());

		window.findViewById(R.id.tv_detail).performClick();
		Activity detail = Support.startNext(main);
		assertEquals("湖里快修中心", Support.text(detail, R.id.tv_supply_name));

		window.findViewById(R.id.tv_arrive).performClick();
		Support.waitFor(() -> MapTaps.markers(map).size() == 9);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void myDemandOrdersAndAChatWithTheShop() throws Exception {
		// Adds an order straight to the server so the order list has a row to open.
		Support.post("AddGrabOrder", "ycbuserid", user.id, "companyid", 0, "voiceurl", "", "imgurl", "", "msgex", "换机油",
				"questiontype", "维修保养", "address", "厦门", "longitude", 118.0894, "latitude", 24.4798, "distance", 100);
		Activity orders = Robolectric.buildActivity(DemandOrderActivity.class).setup().get();
		Support.clickRow((ListView) orders.findViewById(R.id.lv_order), "换机油");
		final Activity chat = Support.startNext(orders);
		assertEquals("与顺达汽修聊天", Support.text(chat, R.id.tv_title));
		Support.waitFor(() -> ((ListView) chat.findViewById(R.id.lv_chatting)).getAdapter() != null);
		final ListView talk = (ListView) chat.findViewById(R.id.lv_chatting);

		type(chat, R.id.et_editor, "请问几点营业");
		chat.findViewById(R.id.btn_send).performClick();
		Support.waitFor(() -> Support.rowOf(talk, "请问几点营业") >= 0);

		chat.findViewById(R.id.rl_upload_image).performClick();
		// Picks the album option in the dialog and answers the gallery intent with a 40 by 40
		// picture file.
		Support.clickInDialog("相册");
		Intent gallery = shadowOf(chat).getNextStartedActivity();
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(Support.picture(40, 40))));

		View press = chat.findViewById(R.id.btn_press);
		// A 1.1 second press sends voice, and the position is then chosen on the map screen and
		// handed back as its result.
		touch(press, MotionEvent.ACTION_DOWN);
		Thread.sleep(1100);
		touch(press, MotionEvent.ACTION_UP);

		chat.findViewById(R.id.rl_my_position).performClick();
		Intent mapIntent = shadowOf(chat).getNextStartedActivity();
		Activity mapScreen = Robolectric.buildActivity(BaiduMapActivity.class, mapIntent).setup().get();
		later(2500);
		mapScreen.findViewById(R.id.tv_submit).performClick();
		shadowOf(chat).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(mapScreen).getResultIntent());

		// After the text, picture, voice and position sends the chat list must hold four rows, yet
		// only two charrecords rows come from this user: the text first, then one addressed to
		// company1.
		Support.waitFor(() -> talk.getAdapter().getCount() == 4);
		assertTrue(Support.rowOf(talk, "福建省厦门市思明区湖滨南路") >= 0);
		List<Map<String, Object>> logged = rows("SELECT * FROM charrecords WHERE fromid = ? ORDER BY id", user.id);
		assertEquals(2, logged.size());
		assertEquals("请问几点营业", logged.get(0).get("msgex"));
		assertEquals("company1", logged.get(1).get("touid"));
	}

	@Test
	public void searchAShopByNameOrNearbyAndAddIt() throws Exception {
		Activity search = Robolectric.buildActivity(AddStopActivity.class).setup().get();
		type(search, R.id.et_search, "湖里");
		final ListView found = (ListView) search.findViewById(R.id.lv_search_shop);
		Support.waitFor(() -> Support.rowOf(found, "湖里快修中心") >= 0);
		// The add button is clicked on a row built from the adapter, and the my_companies row for
		// company 2 is then polled.
		found.getAdapter().getView(Support.rowOf(found, "湖里快修中心"), null, found).findViewById(R.id.iv_add).performClick();
		Support.waitFor(() -> !rows("SELECT 1 FROM my_companies WHERE userid = ? AND companyid = 2",
				Integer.parseInt(user.id)).isEmpty());

		// The nearby list opens a shop screen whose add control finishes it; company 4 must then
		// be stored once for this user.
		search.findViewById(R.id.rl_near).performClick();
		Activity near = Support.startNext(search);
		later(2500);
		Support.clickRow((ListView) near.findViewById(R.id.lv_list), "海沧车之家");
		final Activity shop = Support.startNext(near);
		shop.findViewById(R.id.tv_car_shop_add).performClick();
		Support.waitFor(() -> shop.isFinishing());
		assertEquals(1, rows("SELECT 1 FROM my_companies WHERE userid = ? AND companyid = 4", Integer.parseInt(user.id)).size());
	}

	@Test
	public void openAPromotionWithItsShopOnTheMap() throws Exception {
		// Promotion 3 of company 2 is passed in with a latitude and longitude; the screen must
		// load its title and shop, place a single marker, and pass an activityDetail extra when
		// rl_house is clicked.
		GetPromotion promotion = new GetPromotion();
		promotion.id = "3";
		promotion.companyid = "2";
		Intent intent = new Intent().putExtra("getPromotion", promotion).putExtra("latitude", 24.4798)
				.putExtra("longitude", 118.0894);
		final Activity detail = Robolectric.buildActivity(ActivityDetailActivity.class, intent).setup().get();
		Support.waitFor(() -> "轮胎买三送一".equals(Support.text(detail, R.id.tv_title_content)));
		assertEquals("湖里快修中心", Support.text(detail, R.id.tv_company));
		List<Marker> markers = MapTaps.markers((MapView) detail.findViewById(R.id.bmapView));
		assertEquals(1, markers.size());
		assertEquals(24.5127, markers.get(0).getPosition().latitude, 1e-6);
		detail.findViewById(R.id.rl_house).performClick();
		assertNotNull(shadowOf(detail).getNextStartedActivity().getSerializableExtra("activityDetail"));
	}

	@Test
	public void anEmptyDemandTextIsRefused() throws Exception {
		MainActivity main = demandPage().get();
		// Sending with an empty editor must show the empty-message toast.
		main.findViewById(R.id.btn_send).performClick();
		assertEquals("消息不能为空", ShadowToast.getTextOfLatestToast());
	}
}
