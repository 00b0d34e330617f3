/*
 * Checks that ApiCaller reports a request to an unreachable address through onResponseFailed, with
 * Constant.HTTP_SERVER_ERROR as the text and "server_error" as its status.
 */
package com.car.carhelp.http;

import static org.junit.Assert.assertEquals;

import com.car.carhelp.Support;
import com.car.carhelp.util.JsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiCallerTest {
	private String success, failure;

	@Test
	public void anUnreachableServerFails() throws Exception {
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("code", "13900000000");
		textFields.put("password", "secret1");
		new ApiCaller(new DefaultHttpCallback(null) {
			@Override
			public void onResponseSuccess(String result) {
				success = result;
			}

			@Override
			public void onResponseFailed(String result) {
				failure = result;
			}
		}).call(new RequestEntity("http://127.0.0.1:1/entranceservice.asmx/Login", HttpMethod.POST, textFields));
		// The callback sets one of these fields, and the test polls until either is set; a success
		// would fail the first assert.
		Support.waitFor(() -> success != null || failure != null);
		assertEquals(Constant.HTTP_SERVER_ERROR, failure);
		assertEquals("server_error", JsonUtil.getJsonValueByKey(failure, "status"));
	}
}
