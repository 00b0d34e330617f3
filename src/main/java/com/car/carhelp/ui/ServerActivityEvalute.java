/*
 * Collects a two-part star rating and a text message for one service item and posts them as a
 * comment. onCreate reads the item id, name and order id from the launching intent.
 * onRatingChanged keeps doubled star values in two fields, and submit packs those fields with the
 * current user's id and token into a POST. EvaluteHttpListener shows a loading dialog while the
 * request runs. On success it returns RESULT_OK with data "1" and closes the screen; on failure it
 * shows the returned text and leaves the form open.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.db.DataUtil;

import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class ServerActivityEvalute extends Activity implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
	/**
	 * Kept as a field because submit reads the typed text long after onCreate has run.
	 */
	EditText etMessage;

	// 能力评分
	int ablityScore = 6;
	// 服务态度评分
	int attitudeScore = 6;
	String name;
	int serverTermId;
	String orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evalute);
		if (getIntent() != null) {
			// The id is read with getStringExtra and then converted, so the launching intent must
			// carry it as a String extra.
			serverTermId = StringUtil.parseInt(getIntent().getStringExtra(
					"id"));
			name = getIntent().getStringExtra("name");
			orderId = getIntent().getStringExtra("orderId");
		}
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		Button bnEvalute = (Button) findViewById(R.id.bn_evalute_submit);
		RatingBar ablityRate = (RatingBar) findViewById(R.id.ablityRate);
		RatingBar attitudeRate = (RatingBar) findViewById(R.id.attitudeRate);
		etMessage = (EditText) findViewById(R.id.et_message);
		TextView tvServerName = (TextView) findViewById(R.id.tv_server_name);
		tvServerName.setText(name);
		rlBack.setOnClickListener(this);
		bnEvalute.setOnClickListener(this);
		ablityRate.setOnRatingBarChangeListener(this);
		attitudeRate.setOnRatingBarChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:// 返回
			finish();
			break;
		case R.id.bn_evalute_submit:// 提交评论
			submit();
			break;
		default:
			break;
		}
	}

	/**
	 * 提交评论
	 */
	private void submit() {
		String content = etMessage.getText().toString();
		// An empty message stops here with a toast and no request is made.
		if (StringUtil.isEmpty(content)) {
			ToastUtil.showmToast(getApplicationContext(), "评论内容不能为空",
					Toast.LENGTH_LONG);
		} else {
			ApiCaller apiCaller = new ApiCaller(
					new EvaluteHttpListener(getApplicationContext()));
			Map<String, Object> textFields = new HashMap<String, Object>();
			// The user is dereferenced without a null check, so this screen expects a logged-in
			// user; ServerDetailActivity checks for one before opening it.
			User user = DataUtil
					.findCurrentUser(getApplicationContext());
			textFields.put("serverTermId", serverTermId);
			textFields.put("userId", user.id);
			textFields.put("token", user.token);
			textFields.put("orderId", orderId);
			textFields.put("ablityRate", ablityScore);
			textFields.put("attitudeRate", attitudeScore);
			textFields.put("message", content);
			// pleasedState depends only on the attitude score: three stars give 6 and send 2,
			// while two and a half stars give 5 and send 1.
			if (attitudeScore >= 6) {
				textFields.put("pleasedState", 2);
			} else {
				textFields.put("pleasedState", 1);
			}
			RequestEntity entity = new RequestEntity(
					"http://www.service.example:10000/entranceservice.asmx/AddServerComment",
					HttpMethod.POST, textFields);
			apiCaller.call(entity);
		}

	}

	class EvaluteHttpListener extends DefaultHttpCallback {
		/**
		 * Created in onRequestPrepared and dismissed in both response methods, so those methods
		 * rely on onRequestPrepared having run first.
		 */
		Dialog dialog = null;

		public EvaluteHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = ToastUtil.createLoadingDialog(ServerActivityEvalute.this,
					getResources().getString(R.string.request_data));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			dialog.dismiss();
			ToastUtil.showToast(getApplicationContext(), "评价成功");
			Intent intent = new Intent();
			// Result extra for the caller, set before finish so it is delivered with RESULT_OK.
			intent.putExtra("data", "1");
			setResult(RESULT_OK, intent);
			finish();
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
			ToastUtil.showToast(getApplicationContext(), result);
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		switch (ratingBar.getId()) {
		case R.id.ablityRate:
			// Stars are doubled and truncated to an int, so 3.5 stars become 7. The value is read
			// from the bar itself, which matches the rating argument.
			ablityScore = (int) (ratingBar.getRating() * 2);
			break;
		case R.id.attitudeRate:
			attitudeScore = (int) (ratingBar.getRating() * 2);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page timing, paired with the calls in onPause.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
