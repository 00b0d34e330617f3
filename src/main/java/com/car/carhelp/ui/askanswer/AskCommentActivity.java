/*
 * Collects a rating, a solved state and a text comment about a worker's answer, and posts them to
 * a remote comment endpoint. onCreate wires the views through init and registers a resize listener
 * whose events pass through InputHandler to hide the solve and rating rows when the layout
 * shrinks, such as when the soft keyboard opens. Button clicks set settleSate, rating changes set
 * countScore, and the submit click validates the text before submit builds the POST request.
 * EvaluteHttpListener shows a loading dialog, then on success clears the text and opens the worker
 * info screen. The comment text is kept as a draft in shared preferences, saved in onStop and
 * restored in onResume.
 */
package com.car.carhelp.ui.askanswer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import cn.db.DataUtil;

import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.ResizeLayout;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp.util.ValidateEditText;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 评论
 */
public class AskCommentActivity extends Activity implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
	private LinearLayout ask_solve_ll, ask_start_ll;
	EditText edCommon;
	RatingBar countRate;
	/**
	 * Rating sent to the server as twice the star value; stays 2 until the rating bar reports a
	 * change.
	 */
	int countScore = 2;
	/**
	 * Solved state sent as settleState: 0 for unsolved, 1 for the help button, 2 for solved, which
	 * is the default.
	 */
	int settleSate = 2;
	String workerId;
	String answerId;
	private Button btnUnsolve, btnSolve, btnHelp;// 未解决,已解决
	private ImageView ask_comment_submit;
	private static final int MSG_RESIZE = 1;// 布局
	private static final int BIGGER = 1; // 变大
	private static final int SMALLER = 2; // 变小
	private InputHandler mHandler = new InputHandler();// 输入法效果
	/**
	 * Draft store; the key evalutecaogao is written in onStop and read back in onResume.
	 */
	SharedPreferences caogaoSp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_comment);
		// Opened before init and before onResume, which reads it.
		caogaoSp=getSharedPreferences("caogao", MODE_PRIVATE);
		init();
		ResizeLayout layout = (ResizeLayout) findViewById(R.id.root_layout);
		layout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// Any resize whose height did not drop, including an equal height, is treated as
				// BIGGER and shows the rows.
				int change = BIGGER;
				if (h < oldh) {
					change = SMALLER;
				}
				// Posting through mHandler applies the visibility change from the message queue
				// rather than inside the resize callback.
				Message msg = new Message();
				msg.what = MSG_RESIZE;
				msg.arg1 = change;
				mHandler.sendMessage(msg);
			}
		});
	}

	private void init() {
		Intent intent = getIntent();
		// Without these extras both ids stay null and are put into the request as null.
		if (intent != null) {
			workerId = intent.getStringExtra("workerId");
			answerId = intent.getStringExtra("answerId");
		}
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		ask_solve_ll = (LinearLayout) findViewById(R.id.ask_solve_ll);
		ask_start_ll = (LinearLayout) findViewById(R.id.ask_start_ll);
		edCommon=(EditText) findViewById(R.id.et_common);
		
		countRate=(RatingBar) findViewById(R.id.countRate);
		countRate.setOnRatingBarChangeListener(this);
		
		btnUnsolve = (Button) findViewById(R.id.ask_btn_unsolve);
		btnSolve = (Button) findViewById(R.id.ask_btn_solve);
		btnHelp = (Button) findViewById(R.id.ask_btn_help);
		btnUnsolve.setOnClickListener(this);
		btnSolve.setOnClickListener(this);
		btnHelp.setOnClickListener(this);
		ask_comment_submit=(ImageView) findViewById(R.id.ask_comment_submit);
		ask_comment_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm;
		// Each state button gives itself the selected drawable and resets the other two, so
		// exactly one of the three looks selected.
		switch (v.getId()) {
		case R.id.rl_back:
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edCommon.getWindowToken(), 0);
			finish();
			break;
		case R.id.ask_btn_unsolve:		
			settleSate=0;
			btnUnsolve.setBackgroundResource(R.drawable.btn_ask_comment_shaps);
			btnHelp.setBackgroundResource(R.drawable.btn_ask_comment_shap);
			btnSolve.setBackgroundResource(R.drawable.btn_ask_comment_shap);
			break;
		case R.id.ask_btn_solve:
			btnUnsolve.setBackgroundResource(R.drawable.btn_ask_comment_shap);
			btnHelp.setBackgroundResource(R.drawable.btn_ask_comment_shap);
			btnSolve.setBackgroundResource(R.drawable.btn_ask_comment_shaps);
			settleSate=2;
			break;
		case R.id.ask_btn_help:
			btnUnsolve.setBackgroundResource(R.drawable.btn_ask_comment_shap);
			btnHelp.setBackgroundResource(R.drawable.btn_ask_comment_shaps);
			btnSolve.setBackgroundResource(R.drawable.btn_ask_comment_shap);
			settleSate=1;
			break;
		case R.id.ask_comment_submit:
			// Submission happens only when validate returns true; the reply arrives later in
			// EvaluteHttpListener.
			if (ValidateEditText.validate(edCommon, AskCommentActivity.this)) {
				submit();
			}
			break;
		}
	}

	private void submit() {
		ApiCaller apiCaller = new ApiCaller(new EvaluteHttpListener(getApplicationContext()));
		String url = "http://api.example:10000/entranceservice.asmx/AddWorkerComment";
		Map<String, Object> textFields = new HashMap<String, Object>();
		// Reads id and token straight from the result, so a logged-in user must exist here.
		User user = DataUtil.findCurrentUser(getApplicationContext());
		textFields.put("userId", user.id);
		textFields.put("token", user.token);
		textFields.put("answerId", answerId);
		textFields.put("workerId", workerId);
		// The request key is settleState even though the field is named settleSate.
		textFields.put("settleState", settleSate);
		textFields.put("rate", countScore);
		textFields.put("message", edCommon.getText().toString());
		RequestEntity entity = new RequestEntity(url, HttpMethod.POST, textFields);
		apiCaller.call(entity);
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		switch (ratingBar.getId()) {
		case R.id.countRate:
			// Converts stars to a whole score with a truncating cast, for example 2.5 stars gives
			// 5 and 3.5 gives 7.
			countScore = (int) (ratingBar.getRating()*2);
			break;
		}
	}
	class InputHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESIZE:
				if (msg.arg1 == BIGGER) {
					ask_solve_ll.setVisibility(View.VISIBLE);
					ask_start_ll.setVisibility(View.VISIBLE);
				} else {
					ask_solve_ll.setVisibility(View.GONE);
					ask_start_ll.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	
	class EvaluteHttpListener extends DefaultHttpCallback {
		/**
		 * Created in onRequestPrepared; both response callbacks dismiss it and rely on that
		 * callback having run first.
		 */
		Dialog dialog = null;

		public EvaluteHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = ToastUtil.createLoadingDialog(AskCommentActivity.this, getResources().getString(R.string.request_comment));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			// Clearing the text here means onStop saves an empty draft, so a posted comment is not
			// restored next time.
			edCommon.setText("");
			dialog.dismiss();
			Intent intent=new Intent(AskCommentActivity.this, AskWorkerInfosActivity.class);
			// The worker id arrives as a string but the next screen reads an int extra, so it is
			// parsed here.
			int workerid=StringUtil.parseInt(workerId);
			intent.putExtra("workerid", workerid);
			startActivity(intent);
            finish();
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
			ToastUtil.showToast(AskCommentActivity.this, "评价失败");
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// The stored draft replaces whatever the field held each time the screen resumes.
		String evalutecaogao = caogaoSp.getString("evalutecaogao", "");
		edCommon.setText(evalutecaogao);
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
     }
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
	    MobclickAgent.onPause(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// commit writes the draft synchronously; after a successful submit the field is already
		// empty, so this clears the stored draft.
		caogaoSp.edit().putString("evalutecaogao",edCommon.getText().toString()).commit();
	}
}
