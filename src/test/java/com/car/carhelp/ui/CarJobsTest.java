/*
 * Runs the car screens end to end against the backend replacement: adding a private car and a
 * truck through the brand, series and model lists, the letter index, listing cars and choosing the
 * default, viewing a car's details, changing its photo, first on-road date, plate, frame, mileage
 * and model, and deleting it. Each test logs a fresh owner in through Support, builds the
 * activities with Robolectric, and follows each step into the activity it starts. Results are
 * checked in three places: the server's cars and car_details tables, the local store through
 * DataUtil, and the "defalut" preference that holds the default car's id. Background saves are
 * awaited with Support.waitFor.
 */
package com.car.carhelp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.Support;
import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.image.util.ClipPictureActivity;
import com.car.carhelp.ui.askanswer.PhotoPreviewActivity;
import com.car.carhelp.ui.demand.VehicleCarDataActivity;
import com.car.carhelp.ui.demand.VehicleTruckDataActivity;
import com.car.carhelp.ui.demand.VehicleTrunkData2Activity;
import com.car.carhelp_relse.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CarJobsTest {

	@BeforeClass
	public static void server() throws Exception {
		Support.startServer();
	}

	/**
	 * The key "defalut" in these preferences holds the id of the default car.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("defalutecarin", 0);
	}

	/**
	 * Returns null when the car has no row, so a test can poll for a deletion; a non-numeric id
	 * makes parseInt throw.
	 */
	private static Map<String, Object> serverCar(String id) throws Exception {
		List<Map<String, Object>> cars = Support.query("SELECT * FROM cars WHERE id = ?", Integer.parseInt(id));
		return cars.isEmpty() ? null : cars.get(0);
	}

	/**
	 * DatePicker months count from zero, so pickDate(2016, 2, 3) picks 3 March and the screen
	 * shows "2016-03-03". Idling the looper afterwards runs the work the positive button posted.
	 */
	private static void pickDate(int year, int month, int day) {
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the row appears, taps it, then builds the screen the tap started.
	 */
	private static Activity pick(Activity screen, int list, String row) throws Exception {
		Support.clickRow((ListView) screen.findViewById(list), row);
		return Support.startNext(screen);
	}

	@Test
	public void addAPrivateCar() throws Exception {
		User user = Support.loginOwner();
		Activity brands = Robolectric.buildActivity(MyCarAdd.class).setup().get();
		Activity series = pick(brands, R.id.car_brand_list_view, "大众");
		Activity models = pick(series, R.id.car_list_view, "速腾");
		VehicleCarDataActivity form = (VehicleCarDataActivity) pick(models, R.id.car_list_view, "1.4TSI 自动豪华型");
		// The title joins brand, series and model: "大众" + "速腾" + "1.4TSI 自动豪华型".
		assertEquals("大众速腾1.4TSI 自动豪华型", ((TextView) form.findViewById(R.id.tv_parent)).getText().toString());
		// With rangType cleared from AppContext, CarKindActivity is rebuilt from the models
		// screen's intent; it must still fill its list from that intent.
		com.car.help.AppContext.getInstance().put("rangType", null);
		Activity restored = Robolectric.buildActivity(CarKindActivity.class, models.getIntent()).setup().get();
		Support.waitFor(() -> Support.rowOf((ListView) restored.findViewById(R.id.car_list_view), "1.4TSI 自动豪华型") >= 0);

		((EditText) form.findViewById(R.id.et_car)).setText("D12345");
		((EditText) form.findViewById(R.id.et_path)).setText("1200");
		// Support.tap sends a real touch to whatever lies on top of rl_image; it must open the
		// photo dialog, which is closed again without picking anything.
		Support.tap(form.findViewById(R.id.rl_image));
		assertNotNull(Support.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "相册"));
		ShadowDialog.getLatestDialog().dismiss();
		form.findViewById(R.id.rl_time).performClick();
		// Month 4 is May, because months count from zero.
		pickDate(2015, 4, 7);
		form.findViewById(R.id.iv_ok).performClick();

		// Saving stores the car on the device, makes it the default and then opens MainActivity.
		Support.waitFor(() -> DataUtil.findAllCar(form).size() == 1);
		MyCar car = DataUtil.findAllCar(form).get(0);
		assertEquals("闽D12345", car.carlicence);
		assertEquals(car.id, prefs().getString("defalut", ""));
		Map<String, Object> stored = serverCar(car.id);
		assertEquals(user.id, String.valueOf(stored.get("userid")));
		assertEquals(1000003, stored.get("modelid"));
		assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theLetterIndexJumpsToItsBrands() throws Exception {
		Support.loginOwner();
		final MyCarAdd brands = Robolectric.buildActivity(MyCarAdd.class).setup().get();
		final ListView list = (ListView) brands.findViewById(R.id.car_brand_list_view);
		Support.waitFor(() -> Support.rowOf(list, "大众") >= 0);
		android.view.View slideBar = brands.findViewById(R.id.slideBar);
		// Splits the bar's height into 26 equal bands and touches the middle of the second, which
		// the test expects to be B; a height of 520 gives y = 30.
		float letterB = slideBar.getHeight() * 1.5f / 26;
		slideBar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, letterB, 0));
		Support.later(100);
		// The touch must scroll the list so that the "B" header row is the first one visible.
		assertEquals(Support.rowOf(list, "B"), list.getFirstVisiblePosition());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void addATruckAndItsParameters() throws Exception {
		Support.loginOwner();
		Activity brands = Robolectric.buildActivity(MyCarAdd.class).setup().get();
		// rb_trunk switches the brand list to trucks; there, the series pick leads straight to
		// VehicleTruckDataActivity, with no model step.
		brands.findViewById(R.id.rb_trunk).performClick();
		Activity series = pick(brands, R.id.car_brand_list_view, "东风");
		VehicleTruckDataActivity form = (VehicleTruckDataActivity) pick(series, R.id.car_list_view, "天龙 牵引车");
		((EditText) form.findViewById(R.id.et_car)).setText("D88888");
		((EditText) form.findViewById(R.id.et_car_shelf)).setText("LGA123");
		((EditText) form.findViewById(R.id.et_eng_no)).setText("EN42");
		((EditText) form.findViewById(R.id.et_miles)).setText("30000");
		Support.tap(form.findViewById(R.id.rl_image));
		Support.pickPhoto(form);
		// ll_setPhoto is hidden once a photo is set, and only then does tapping rl_image open
		// PhotoPreviewActivity instead of the photo dialog.
		Support.waitFor(() -> form.findViewById(R.id.ll_setPhoto).getVisibility() == android.view.View.GONE);
		Support.tap(form.findViewById(R.id.rl_image));
		assertEquals(PhotoPreviewActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		form.findViewById(R.id.rl_setDate).performClick();
		pickDate(2014, 1, 2);
		form.findViewById(R.id.iv_ok).performClick();

		// Tapping iv_ok first shows a dialog with "确认"; confirming it starts the parameters
		// screen.
		Support.waitFor(() -> Support.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认") != null);
		Support.clickInDialog("确认");
		VehicleTrunkData2Activity details = Support.startNext(form);
		final ListView parameters = (ListView) details.findViewById(R.id.lv_carinfo);
		Support.waitFor(() -> Support.rowOf(parameters, "驱动形式") >= 0);
		// Tapping a parameter row opens a dialog whose lv_choice lists the values; choosing "6x4"
		// sets it on that row.
		parameters.getAdapter().getView(Support.rowOf(parameters, "驱动形式"), null, parameters).performClick();
		Support.clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_choice), "6x4");
		int drive = Support.rowOf(parameters, "驱动形式");
		android.view.View row = parameters.getAdapter().getView(drive, null, parameters);
		assertEquals("6x4", ((TextView) row.findViewById(R.id.tv_values)).getText().toString());
		// The 6x4 row is passed back as the convertView for another position; that position must
		// show an empty value and a visible layout_line, so nothing carries over from the reused
		// row.
		row = parameters.getAdapter().getView(drive == 0 ? 1 : 0, row, parameters);
		assertEquals("", ((TextView) row.findViewById(R.id.tv_values)).getText().toString());
		assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.layout_line).getVisibility());
		details.findViewById(R.id.iv_ok).performClick();

		Support.waitFor(() -> DataUtil.findAllCar(details).size() == 1);
		MyCar car = DataUtil.findAllCar(details).get(0);
		assertEquals("闽D88888", car.carlicence);
		assertEquals("EN42", serverCar(car.id).get("engineno"));
		assertTrue(String.valueOf(serverCar(car.id).get("defaultimgurl")).contains("/upload/"));
		// car_details gets one row per chosen parameter, here the drive type with "6x4".
		List<Map<String, Object>> chosen = Support.query("SELECT * FROM car_details WHERE carid = ?",
				Integer.parseInt(car.id));
		assertEquals("驱动形式", chosen.get(0).get("parameter"));
		assertEquals("6x4", chosen.get(0).get("parametervalue"));
	}

	@Test
	public void seeMyCarsAndPickTheDefault() throws Exception {
		User user = Support.loginOwner();
		MyCar first = Support.addCar(user, "闽D11111");
		MyCar second = Support.addCar(user, "闽D22222");
		// commit rather than apply writes the default before the screen reads it.
		prefs().edit().putString("defalut", first.id).commit();
		Activity screen = Robolectric.buildActivity(MyMoreCarActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_my_car);
		// The list is expected in the order the cars were added, so row 1 is the second car.
		assertEquals(2, list.getAdapter().getCount());

		// Tapping layout_check on a row makes that car the default at once.
		list.getAdapter().getView(1, null, list).findViewById(R.id.layout_check).performClick();
		assertEquals(second.id, prefs().getString("defalut", ""));

		// Tapping rl_my_car_detail opens MyCarDetailActivity2 and passes the car's id as the "id"
		// extra.
		list.getAdapter().getView(0, null, list).findViewById(R.id.rl_my_car_detail).performClick();
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(MyCarDetailActivity2.class.getName(), detail.getComponent().getClassName());
		assertEquals(first.id, detail.getStringExtra("id"));
	}

	/**
	 * MyCarDetailActivity2 loads the car whose id it gets in the "id" extra.
	 */
	private static Activity detail(MyCar car) {
		return Robolectric.buildActivity(MyCarDetailActivity2.class, new Intent().putExtra("id", car.id)).setup().get();
	}

	@Test
	public void seeACarsDetails() throws Exception {
		MyCar car = Support.addCar(Support.loginOwner(), "闽D33333");
		Activity screen = detail(car);
		assertEquals("大众速腾1.4TSI 自动豪华型", ((TextView) screen.findViewById(R.id.tv_car_modelname)).getText().toString());
		assertEquals("闽D33333", ((TextView) screen.findViewById(R.id.tv_car_lince)).getText().toString());
		// The mileage "1200" from Support.addCar is shown as "1200KM", and the empty aboardTime as
		// "未设置上路时间".
		assertEquals("1200KM", ((TextView) screen.findViewById(R.id.tv_path)).getText().toString());
		assertEquals("LFV123", ((TextView) screen.findViewById(R.id.tv_shelf)).getText().toString());
		assertEquals("未设置上路时间", ((TextView) screen.findViewById(R.id.tv_start_time)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void changeTheCarsPhoto() throws Exception {
		MyCar car = Support.addCar(Support.loginOwner(), "闽D44444");
		Activity screen = detail(car);
		screen.findViewById(R.id.iv_car).performClick();
		Support.clickInDialog("相册");
		Intent gallery = shadowOf(screen).getNextStartedActivity();
		// An 80×60 PNG is given as the gallery's answer; the crop screen's result is then fed back
		// as in Support.pickPhoto.
		File picture = File.createTempFile("img_", ".png");
		FileOutputStream out = new FileOutputStream(picture);
		android.graphics.Bitmap.createBitmap(80, 60, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		Intent clipIntent = shadowOf(screen).getNextStartedActivity();
		Activity clip = Robolectric.buildActivity(ClipPictureActivity.class, clipIntent).setup().get();
		clip.findViewById(R.id.sure).performClick();
		shadowOf(screen).receiveResult(clipIntent, Activity.RESULT_OK, shadowOf(clip).getResultIntent());

		// The upload URL has to reach both the server row and the local copy, and each is polled
		// on its own.
		Support.waitFor(() -> String.valueOf(serverCar(car.id).get("defaultimgurl")).contains("/upload/"));
		Support.waitFor(() -> DataUtil.findCarByCarId(screen, car.id).defaultimgurl.contains("/upload/"));
	}

	@Test
	public void setTheFirstOnRoadDate() throws Exception {
		MyCar car = Support.addCar(Support.loginOwner(), "闽D55555");
		Activity screen = detail(car);
		screen.findViewById(R.id.rl_start_time).performClick();
		pickDate(2016, 2, 3);
		assertEquals("2016-03-03", ((TextView) screen.findViewById(R.id.tv_start_time)).getText().toString());
		// The date shows on screen at once, while the server and local copies are saved in the
		// background.
		Support.waitFor(() -> "2016-03-03".equals(serverCar(car.id).get("aboardtime")));
		Support.waitFor(() -> "2016-03-03".equals(DataUtil.findCarByCarId(screen, car.id).aboardtime));
	}

	/**
	 * The extra named by mode, set to "1", chooses which field the screen edits: "carlince" for
	 * the plate, "shelf" for the frame or "path" for the mileage.
	 */
	private static Activity alter(MyCar car, String mode) {
		Intent intent = new Intent().putExtra("myCar", car).putExtra(mode, "1");
		return Robolectric.buildActivity(AlterCarInfoActivity.class, intent).setup().get();
	}

	@Test
	public void changeThePlateTheFrameAndTheMileage() throws Exception {
		final MyCar car = Support.addCar(Support.loginOwner(), "闽D66666");
		final Activity plate = alter(car, "carlince");
		((EditText) plate.findViewById(R.id.et_car_lince)).setText("D77777");
		plate.findViewById(R.id.tv_save).performClick();
		Support.waitFor(() -> plate.isFinishing());
		assertEquals("闽D77777", serverCar(car.id).get("carlicence"));

		// Each later edit starts from the car read back from the local store, so it carries the
		// earlier changes.
		final Activity frame = alter(DataUtil.findCarByCarId(plate, car.id), "shelf");
		((EditText) frame.findViewById(R.id.et_change_shelf)).setText("LSV999");
		frame.findViewById(R.id.tv_save).performClick();
		Support.waitFor(() -> frame.isFinishing());

		final Activity path = alter(DataUtil.findCarByCarId(frame, car.id), "path");
		((EditText) path.findViewById(R.id.et_change_path)).setText("2500.5");
		path.findViewById(R.id.tv_save).performClick();
		Support.waitFor(() -> path.isFinishing());

		Map<String, Object> stored = serverCar(car.id);
		assertEquals("LSV999", stored.get("carframe"));
		// The mileage is kept as the text typed, decimals included.
		assertEquals("2500.5", stored.get("mileage"));
		MyCar local = DataUtil.findCarByCarId(path, car.id);
		assertEquals("闽D77777", local.carlicence);
		assertEquals("LSV999", local.carframe);
		assertEquals("2500.5", local.mileage);
	}

	@Test
	public void aWrongPlateIsRefused() throws Exception {
		MyCar car = Support.addCar(Support.loginOwner(), "闽D12121");
		Activity plate = alter(car, "carlince");
		((EditText) plate.findViewById(R.id.et_car_lince)).setText("12");
		plate.findViewById(R.id.tv_save).performClick();
		assertEquals("请输入正确的车牌", ShadowToast.getTextOfLatestToast());
		assertTrue(!plate.isFinishing());
		assertEquals("闽D12121", serverCar(car.id).get("carlicence"));
	}

	@Test
	public void changeTheCarsModel() throws Exception {
		MyCar car = Support.addCar(Support.loginOwner(), "闽D13131");
		ActivityController<MyCarDetailActivity2> controller = Robolectric
				.buildActivity(MyCarDetailActivity2.class, new Intent().putExtra("id", car.id)).setup();
		Activity screen = controller.get();
		screen.findViewById(R.id.rl_model_name).performClick();
		// Pausing the detail screen before the brand list starts lets the later resume run its
		// onResume, which is where it shows the new model.
		controller.pause();
		Activity brands = Support.startNext(screen);
		Activity series = pick(brands, R.id.car_brand_list_view, "丰田");
		Activity models = pick(series, R.id.car_list_view, "凯美瑞");
		Support.clickRow((ListView) models.findViewById(R.id.car_list_view), "2.5S 运动版");
		// Choosing a model finishes all three picking screens at once.
		assertTrue(brands.isFinishing() && series.isFinishing() && models.isFinishing());

		controller.resume();
		assertEquals("丰田凯美瑞2.5S 运动版", ((TextView) screen.findViewById(R.id.tv_car_modelname)).getText().toString());
		Support.waitFor(() -> "丰田凯美瑞2.5S 运动版".equals(serverCar(car.id).get("modelname")));
		// The server stores the model id of the chosen model along with its name.
		assertEquals(1000006, serverCar(car.id).get("modelid"));
		Support.waitFor(() -> "丰田凯美瑞2.5S 运动版".equals(DataUtil.findCarByCarId(screen, car.id).modelname));
	}

	@Test
	public void deleteACar() throws Exception {
		User user = Support.loginOwner();
		MyCar kept = Support.addCar(user, "闽D14141");
		MyCar deleted = Support.addCar(user, "闽D15151");
		// The car being deleted is the default, so after the deletion the default must move to the
		// remaining car.
		prefs().edit().putString("defalut", deleted.id).commit();
		Activity screen = detail(deleted);
		screen.findViewById(R.id.iv_delete_car).performClick();
		// The delete icon opens a confirm dialog, and its iv_delete performs the deletion.
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_delete).performClick();

		Support.waitFor(() -> serverCar(deleted.id) == null);
		Support.waitFor(() -> DataUtil.findCarByCarId(screen, deleted.id) == null);
		assertEquals(kept.id, prefs().getString("defalut", ""));
		// Three seconds of looper time let the screen's delayed finish run after the deletion.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertTrue(screen.isFinishing());
		assertNull(serverCar(deleted.id));
	}
}
