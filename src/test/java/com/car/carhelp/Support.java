package com.car.carhelp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.car.carhelp.http.HttpHelper;
import com.car.carhelp.http.MultipartFormEntity;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.JsonUtil;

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

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> query(String sql, Object... params) throws Exception {
		return (List<Map<String, Object>>) backend().getMethod("query", String.class, Object[].class)
				.invoke(null, sql, params);
	}

	/** Runs the main looper until the condition holds (background threads post their results there). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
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
}
