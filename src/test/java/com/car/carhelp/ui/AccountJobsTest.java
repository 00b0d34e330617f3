/*
 * Runs the account screens end to end against the backend replacement: registering as a car owner
 * or as a mechanic, logging in, resetting a password, editing the profile, and the input checks on
 * registration and login. Each test builds real activities with Robolectric, types into their
 * fields and clicks, then polls with Support.waitFor until background work has reached the local
 * store, the preferences or a toast. What reached the server is read back from its tables through
 * Support.query. Screens that a step starts are taken from the shadow's queue of started intents.
 * The server is started once, before any test of the class runs.
 */
package com.car.carhelp.ui;

import static com.car.carhelp.Support.later;
import static com.car.carhelp.Support.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import cn.db.DataUtil;

import com.car.carhelp.Support;
import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.image.util.ClipPictureActivity;
import com.car.carhelp_relse.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@BeforeClass
	public static void server() throws Exception {
		Support.startServer();
	}

	/**
	 * The tests read two keys from these preferences: "sucess", which is "1" once a login or
	 * registration has completed, and "defalut", which holds the id of the default car.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("defalutecarin", 0);
	}

	/**
	 * Throws when the users table has no row for the phone, so callers use it only after a
	 * registration has gone through.
	 */
	private static Map<String, Object> serverUser(String phone) throws Exception {
		return Support.query("SELECT * FROM users WHERE mobile = ?", phone).get(0);
	}

	/**
	 * Robolectric removes the intent from its queue, so each call returns the next started
	 * activity, not the same one again.
	 */
	private static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** LoginActivity "新用户" → the car type → the registration form. */
	private static Activity registerForm(int carType) throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_new_user).performClick();
		Activity select = Support.startNext(login);
		select.findViewById(carType).performClick();
		return Support.startNext(select);
	}

	@Test
	public void registerAsACarOwner() throws Exception {
		final Activity form = registerForm(R.id.iv_private);
		assertEquals("私家车车主注册", Support.text(form, R.id.tv_car_kind));
		String phone = Support.newPhone();
		type(form, R.id.et_phone, phone);
		type(form, R.id.et_pass, "secret1");
		type(form, R.id.et_confirm_pass, "secret1");
		form.findViewById(R.id.iv_regesit).performClick();

		// The test waits for both the locally stored user and the "sucess" flag before it checks
		// the server rows.
		Support.waitFor(() -> DataUtil.findCurrentUser(form) != null && "1".equals(prefs().getString("sucess", "")));
		assertEquals(phone, DataUtil.findCurrentUser(form).mobile);
		// An owner registered through this form is stored with type "App" and rangtype "1".
		assertEquals("App", serverUser(phone).get("type"));
		assertEquals("1", serverUser(phone).get("rangtype"));
		// Moving the looper clock 3.5 s forward runs the form's delayed start of the next screen;
		// before that, no intent is queued.
		later(3500);
		Intent profile = shadowOf(form).getNextStartedActivity();
		assertEquals(MyPhotoSetActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("1", profile.getStringExtra("workorcar"));
	}

	@Test
	public void registerAsAMechanic() throws Exception {
		final Activity form = registerForm(R.id.iv_trunk);
		// bn_work switches the form to its mechanic fields, which have their own ids.
		form.findViewById(R.id.bn_work).performClick();
		String phone = Support.newPhone();
		type(form, R.id.et_worker_phone, phone);
		type(form, R.id.et_worker_pass, "secret1");
		type(form, R.id.et_worker_confirm_pass, "secret1");
		type(form, R.id.et_user_name, "王师傅");
		type(form, R.id.et_company, "顺达汽修");
		type(form, R.id.et_address, "厦门市湖里区");
		form.findViewById(R.id.iv_regesit).performClick();

		Support.waitFor(() -> DataUtil.findCurrentUser(form) != null);
		assertEquals("secret1", DataUtil.findCurrentUser(form).password);
		Map<String, Object> stored = serverUser(phone);
		// A mechanic is stored with type "Maintenace" and rangtype "2", and the company goes into
		// tempcompanyname.
		assertEquals("Maintenace", stored.get("type"));
		assertEquals("王师傅", stored.get("name"));
		assertEquals("顺达汽修", stored.get("tempcompanyname"));
		assertEquals("2", stored.get("rangtype"));
		// Unlike an owner, a mechanic is sent on to MainActivity instead of the profile screen.
		later(3500);
		assertEquals(MainActivity.class.getName(), next(form));
	}

	@Test
	public void logInWithPhoneAndPassword() throws Exception {
		String phone = Support.newPhone();
		Support.registerOwner(phone, "secret1");
		User onServer = Support.login(phone, "secret1");
		Support.addCar(onServer, "闽D20202");
		// Clearing the local user and car means the login has to fetch both from the server; the
		// car then comes back with its id set as the default.
		DataUtil.clearCurrentUser(RuntimeEnvironment.getApplication());
		DataUtil.clearCar(RuntimeEnvironment.getApplication());

		final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_phone, phone);
		type(login, R.id.et_pass, "secret1");
		login.findViewById(R.id.bn_login).performClick();

		Support.waitFor(() -> login.isFinishing() && "1".equals(prefs().getString("sucess", "")));
		assertEquals(phone, DataUtil.findCurrentUser(login).mobile);
		MyCar car = DataUtil.findAllCar(login).get(0);
		assertEquals("闽D20202", car.carlicence);
		assertEquals(car.id, prefs().getString("defalut", ""));
	}

	@Test
	public void resetAForgottenPassword() throws Exception {
		String phone = Support.newPhone();
		Support.registerOwner(phone, "secret1");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_forget_pass).performClick();
		Activity forget = Support.startNext(login);
		type(forget, R.id.et_phone, phone);
		forget.findViewById(R.id.btn_verification).performClick();
		// The code is read from the server's verification_codes table. The test polls because the
		// request runs in the background and the row appears only afterwards.
		Support.waitFor(() -> !Support.query("SELECT code FROM verification_codes WHERE mobile = ?", phone).isEmpty());
		type(forget, R.id.et_verification,
				(String) Support.query("SELECT code FROM verification_codes WHERE mobile = ?", phone).get(0).get("code"));
		forget.findViewById(R.id.btn_submit).performClick();

		// No wait comes before this call, so the submit click itself must queue the start of the
		// password screen.
		final Activity setting = Support.startNext(forget);
		type(setting, R.id.et_pass, "newpass1");
		setting.findViewById(R.id.btn_submit).performClick();

		Support.waitFor(() -> setting.isFinishing());
		assertEquals("newpass1", serverUser(phone).get("password"));
		assertEquals(phone, DataUtil.findCurrentUser(setting).mobile);
		assertEquals(MainActivity.class.getName(), next(setting));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void editMyProfile() throws Exception {
		// The stored mobile is swapped for one the server does not know, so this first profile
		// screen works with a user that does not match the server.
		User user = Support.loginMechanic("李师傅");
		String mobile = user.mobile;
		user.mobile = "10000000000";
		DataUtil.addUser(RuntimeEnvironment.getApplication(), user);
		final Activity failed = Robolectric.buildActivity(MyPhotoSetActivity.class).setup().get();
		// The screen shows a loading dialog when it is created; getLatestDialog must already hold
		// it, or this call throws.
		Support.waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		type(failed, R.id.et_name, "小李");
		failed.findViewById(R.id.bn_alter).performClick();
		// With the mismatched user, tapping save leaves the button enabled; the real mobile is
		// then stored again for the second screen.
		assertTrue(failed.findViewById(R.id.bn_alter).isEnabled());
		user.mobile = mobile;
		DataUtil.addUser(RuntimeEnvironment.getApplication(), user);

		final Activity profile = Robolectric.buildActivity(MyPhotoSetActivity.class).setup().get();
		// The phone field shows the mobile only once the profile has loaded, which is the sign
		// that the screen is ready.
		Support.waitFor(() -> user.mobile.equals(Support.text(profile, R.id.tv_phone)));
		assertEquals("顺达汽修", Support.text(profile, R.id.et_tempcompanyname));

		// Goes through the same steps as Support.pickPhoto: "相册" in the dialog, a 60×60 PNG as the
		// gallery's answer, then the crop screen's result fed back.
		profile.findViewById(R.id.iv_upload).performClick();
		Support.clickInDialog("相册");
		Intent gallery = shadowOf(profile).getNextStartedActivity();
		File picture = File.createTempFile("img_", ".png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent clipIntent = shadowOf(profile).getNextStartedActivity();
		Activity clip = Robolectric.buildActivity(ClipPictureActivity.class, clipIntent).setup().get();
		clip.findViewById(R.id.sure).performClick();
		shadowOf(profile).receiveResult(clipIntent, Activity.RESULT_OK, shadowOf(clip).getResultIntent());
		// roundProgressBar2 is visible while the picture uploads, so the test waits until it is no
		// longer shown before it saves.
		Support.waitFor(() -> profile.findViewById(R.id.roundProgressBar2).getVisibility() != android.view.View.VISIBLE);

		type(profile, R.id.et_name, "小李");
		type(profile, R.id.et_tempcompanyname, "快修店");
		profile.findViewById(R.id.bn_alter).performClick();

		Support.waitFor(() -> profile.isFinishing());
		Map<String, Object> stored = serverUser(user.mobile);
		assertEquals("小李", stored.get("name"));
		assertEquals("快修店", stored.get("tempcompanyname"));
		assertTrue(String.valueOf(stored.get("faceimgurl")).contains("/upload/"));
		assertEquals("小李", DataUtil.findCurrentUser(profile).name);
		// Calling alterUserInfo with a null name leaves the stored name "小李" as it is; only the
		// picture URL is changed.
		DataUtil.alterUserInfo(profile, user.id, null, "http://www.service-host.example:10000/upload/a.png", null);
		assertEquals("小李", DataUtil.findCurrentUser(profile).name);

		final Activity again = Robolectric.buildActivity(MyPhotoSetActivity.class).setup().get();
		final ImageView photo = (ImageView) again.findViewById(R.id.iv_photo);
		// The picture is fetched from the server URL and compared pixel by pixel with sameAs until
		// the new screen shows the same bitmap.
		final Bitmap served = BitmapFactory.decodeStream(new URL(String.valueOf(stored.get("faceimgurl"))).openStream());
		Support.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap().sameAs(served));
	}

	@Test
	public void registrationChecks() throws Exception {
		Activity form = registerForm(R.id.iv_private);
		// The first three checks happen on the device, so their toasts are there right after the
		// click; only the duplicate phone needs the server, hence the waitFor at the end.
		type(form, R.id.et_phone, "");
		form.findViewById(R.id.iv_regesit).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());

		type(form, R.id.et_phone, "12345");
		type(form, R.id.et_pass, "secret1");
		form.findViewById(R.id.iv_regesit).performClick();
		assertEquals("手机号不正确", ShadowToast.getTextOfLatestToast());

		String phone = Support.newPhone();
		type(form, R.id.et_phone, phone);
		type(form, R.id.et_confirm_pass, "secret2");
		form.findViewById(R.id.iv_regesit).performClick();
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());

		// The phone is registered directly on the server before the form is submitted with
		// matching passwords, so the server answers that the phone is taken.
		Support.registerOwner(phone, "secret1");
		type(form, R.id.et_confirm_pass, "secret1");
		form.findViewById(R.id.iv_regesit).performClick();
		Support.waitFor(() -> "手机号已存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		String phone = Support.newPhone();
		Support.registerOwner(phone, "secret1");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_phone, phone);
		type(login, R.id.et_pass, "wrong11");
		login.findViewById(R.id.bn_login).performClick();
		Support.waitFor(() -> "用户名或密码有误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused login stores no user on the device.
		assertTrue(DataUtil.findCurrentUser(login) == null);
	}
}
