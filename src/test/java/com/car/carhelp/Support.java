package com.car.carhelp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.HttpHelper;
import com.car.carhelp.http.MultipartFormEntity;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.JsonUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Shared test code: the backend replacement (loaded once per JVM, outside Robolectric's sandbox),
 * waiting for background work, and users made on that server.
 */
public final class Support {
	public static final String API = "http://api.carhelp.example:10000/entranceservice.asmx/";
	private static int phones;

	private static Class<?> backend() throws Exception {
		return Class.forName("server.Backend", true, ClassLoader.getSystemClassLoader());
	}

	/** Starts the server (once) and points the HTTP proxy at it. */
	public static int startServer() throws Exception {
		return (Integer) backend().getMethod("start").invoke(null);
	}

	/** Points the HTTP proxy at a closed port, so that requests fail until startServer is called again. */
	public static void serverDown() throws Exception {
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> query(String sql, Object... params) throws Exception {
		return (List<Map<String, Object>>) backend().getMethod("query", String.class, Object[].class)
				.invoke(null, sql, params);
	}

	/**
	 * Runs the main looper until the condition holds (background threads post their results there),
	 * moving its clock on by 50 ms a turn so that the screens' delayed work runs too.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** A phone number no test has used in this JVM. */
	public static synchronized String newPhone() {
		phones++;
		return String.format("139%08d", (System.nanoTime() / 1000 + phones) % 100000000);
	}

	/** Posts to an endpoint the way the app does and returns the raw answer. */
	public static String post(String name, Object... keyValues) throws Exception {
		Map<String, Object> fields = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			fields.put((String) keyValues[i], keyValues[i + 1]);
		}
		return HttpHelper.execute(new RequestEntity(API + name, 1, fields));
	}

	/** Uploads a small picture of this size the way the app does and returns its URL. */
	public static String uploadPicture(int width, int height) throws Exception {
		File file = File.createTempFile("img_", ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		MultipartFormEntity entity = new MultipartFormEntity("http://www.service-host.example:10000/UploadUserImage.ashx");
		entity.setTextFields(new HashMap<String, Object>());
		entity.setFileField(file);
		entity.setFileFieldName(file.getName());
		return JsonUtil.getJsonValueByKey(JsonUtil.getJsonValueByKey(HttpHelper.execute(entity), "table"), "url");
	}

	/** Registers a car owner with this phone and password. */
	public static void registerOwner(String phone, String password) throws Exception {
		post("RegistAppUser", "mobile", phone, "password", password, "rangType", 1);
	}

	/** A new car owner, logged in on the server and stored on the device as the app does. */
	public static User loginOwner() throws Exception {
		String phone = newPhone();
		registerOwner(phone, "secret1");
		return login(phone, "secret1");
	}

	/** A new mechanic of this name, logged in and stored on the device. */
	public static User loginMechanic(String name) throws Exception {
		String phone = newPhone();
		post("RegistWorkUser", "mobile", phone, "password", "secret1", "name", name, "companyName", "顺达汽修",
				"address", "厦门市湖里区", "rangType", 1);
		return login(phone, "secret1");
	}

	/** Logs in on the server and stores the user on the device. */
	public static User login(String phone, String password) throws Exception {
		User user = JsonUtil.toObject(JsonUtil.getJsonValueByKey(post("Login", "code", phone, "password", password),
				"table"), User.class);
		user.password = password;
		DataUtil.addUser(RuntimeEnvironment.getApplication(), user);
		return user;
	}

	/** A car of the user, made on the server and stored on the device as after a login. */
	public static MyCar addCar(User user, String plate) throws Exception {
		String answer = post("AddUserBaseCarInfo", "token", user.token, "userId", user.id, "carLicence", plate,
				"modelId", 1000003, "modelName", "大众速腾1.4TSI 自动豪华型", "mileage", "1200", "aboardTime", "",
				"carFrame", "LFV123", "rangtype", 1);
		String id = JsonUtil.getJsonValueByKey(JsonUtil.getJsonValueByKey(answer, "table"), "id");
		MyCar car = new MyCar(id, "大众速腾1.4TSI 自动豪华型", "", "1200", "", plate, "LFV123", "");
		DataUtil.addCar(RuntimeEnvironment.getApplication(), car);
		return car;
	}

	/** Builds and shows the activity that this one started last, with the intent it used. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startNext(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
	}

	/** The first view under root that shows this text (null if none). */
	public static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The list position whose row shows this text, or -1. */
	public static int rowOf(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (find(list.getAdapter().getView(i, null, list), text) != null) {
				return i;
			}
		}
		return -1;
	}

	/** Waits for the row that shows this text and taps it. */
	public static void clickRow(final AdapterView<?> list, final String text) throws Exception {
		waitFor(() -> rowOf(list, text) >= 0);
		int position = rowOf(list, text);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The table of an endpoint's answer. */
	public static String table(String answer) {
		return JsonUtil.getJsonValueByKey(answer, "table");
	}

	/** A question of this user (with its default car when given), made on the server; its id. */
	public static String ask(User user, String content, MyCar car) throws Exception {
		return JsonUtil.getJsonValueByKey(table(post("AddUserQuestion", "token", user.token, "userId", user.id,
				"carId", car == null ? 0 : car.id, "message", content, "imgUrl", "", "rangType", 1)), "id");
	}

	/** A mechanic's answer to the question, made on the server; its id. */
	public static String answer(User mechanic, String questionId, String content) throws Exception {
		post("AddUserAnswer", "token", mechanic.token, "userId", mechanic.id, "questionId", questionId, "content",
				content, "imgUrl", "");
		return String.valueOf(query("SELECT MAX(id) AS id FROM answers WHERE workerid = ?",
				Integer.parseInt(mechanic.id)).get(0).get("id"));
	}

	/** Taps an XListView's "load more" footer. */
	public static void loadMore(AdapterView<?> list) {
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
	}

	/** A picture file of this size. */
	public static File picture(int width, int height) throws Exception {
		File file = File.createTempFile("img_", ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/**
	 * Picks a photo the way the app's screens do: "相册" in the dialog, the gallery's answer, then
	 * the crop screen (native graphics needed) and its answer.
	 */
	public static void pickPhoto(Activity screen) throws Exception {
		clickInDialog("相册");
		Intent gallery = shadowOf(screen).getNextStartedActivity();
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(picture(60, 60))));
		Intent clipIntent = shadowOf(screen).getNextStartedActivity();
		Activity clip = Robolectric.buildActivity(com.car.carhelp.image.util.ClipPictureActivity.class, clipIntent)
				.setup().get();
		clip.findViewById(com.car.carhelp_relse.R.id.sure).performClick();
		shadowOf(screen).receiveResult(clipIntent, Activity.RESULT_OK, shadowOf(clip).getResultIntent());
	}

	/** The app's "defalutecarin" preferences (default car, chat login flag). */
	public static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("defalutecarin", 0);
	}

	/** Runs the main looper's clock on by this many milliseconds. */
	public static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/**
	 * The part of the view on the screen, once the screen is laid out and drawn (drawing moves scrolling
	 * pagers on); fails when the view has none.
	 */
	public static Rect onScreen(View view) {
		View root = view.getRootView();
		android.graphics.Canvas screen = new android.graphics.Canvas(
				Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 2; frame++) {
			later(20);
			root.draw(screen);
		}
		later(20);
		Rect shown = new Rect();
		if (!view.isShown() || !view.getGlobalVisibleRect(shown) || shown.isEmpty()) {
			throw new AssertionError("not on the screen: " + view);
		}
		return shown;
	}

	/** Taps the middle of the view's part on the screen, as a finger does: whatever lies on top there gets it. */
	public static void tap(View view) {
		Rect shown = onScreen(view);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			view.getRootView().dispatchTouchEvent(
					MotionEvent.obtain(now, now, action, shown.exactCenterX(), shown.exactCenterY(), 0));
		}
		later(100);
	}

	/** The text of a TextView (or EditText) of this activity. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Types into a TextView (or EditText) of this activity. */
	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Taps the view showing this text in the dialog shown last. */
	public static void clickInDialog(String text) {
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
	}
}
