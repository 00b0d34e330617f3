package com.car.carhelp.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.car.carhelp.Support;
import com.car.carhelp.bean.User;
import com.car.carhelp.util.JsonUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiCallerTest {
	private String success, failure;

	@BeforeClass
	public static void server() throws Exception {
		Support.startServer();
	}

	private void call(RequestEntity entity) throws Exception {
		new ApiCaller(new DefaultHttpCallback(null) {
			@Override
			public void onResponseSuccess(String result) {
				success = result;
			}

			@Override
			public void onResponseFailed(String result) {
				failure = result;
			}
		}).call(entity);
		Support.waitFor(() -> success != null || failure != null);
	}

	private RequestEntity login(String url, String phone, String password) {
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("code", phone);
		textFields.put("password", password);
		return new RequestEntity(url, HttpMethod.POST, textFields);
	}

	@Test
	public void loginWithTheRightPasswordGivesTheUser() throws Exception {
		String phone = Support.newPhone();
		Support.registerOwner(phone, "secret1");
		call(login(Support.API + "Login", phone, "secret1"));
		User user = JsonUtil.toObject(success, User.class);
		assertEquals(phone, user.mobile);
		assertTrue(user.token.length() > 0);
	}

	@Test
	public void wrongPasswordAndUnreachableServerBothFail() throws Exception {
		String phone = Support.newPhone();
		Support.registerOwner(phone, "secret1");
		call(login(Support.API + "Login", phone, "wrong"));
		assertEquals("0", JsonUtil.getJsonValueByKey(failure, "state"));

		failure = null;
		call(login("http://127.0.0.1:1/entranceservice.asmx/Login", phone, "secret1"));
		assertEquals(Constant.HTTP_SERVER_ERROR, failure);
		assertEquals("server_error", JsonUtil.getJsonValueByKey(failure, "status"));
	}

	@Test
	public void uploadReportsProgressAndTheUrlServesTheFile() throws Exception {
		File file = File.createTempFile("img_", ".jpg");
		byte[] content = new byte[50000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		final List<Integer> progress = new ArrayList<Integer>();
		MultipartFormEntity entity = new MultipartFormEntity(
				"http://www.service-host.example:10000/UploadUserImage.ashx");
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("type", 1);
		textFields.put("fileName", file.getName());
		entity.setTextFields(textFields);
		entity.setFileField(file);
		entity.setFileFieldName(file.getName());
		entity.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				progress.add(msg.what);
			}
		});
		call(entity);
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

		InputStream in = new URL(JsonUtil.getJsonValueByKey(success, "url")).openStream();
		ByteArrayOutputStream served = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			served.write(buffer, 0, len);
		}
		assertTrue(java.util.Arrays.equals(content, served.toByteArray()));
	}
}
