/*
 * Shows one question with its follow-up questions and its answers, and lets the viewer answer it,
 * append to it, attach images or pick a best answer, depending on who is logged in. getData posts
 * the question id to the server. AskQuestionInfoHttpCallback then fills the header view, inflates
 * each follow-up into layoutAppend, replaces list for AskInfoAdapter to draw, and calls GetBottom
 * to choose the bottom bar. Images go through a picker dialog, the camera or gallery, a crop
 * screen and a multipart upload, whose returned URL and local path are kept in the parallel lists
 * urls and localPathUrlsList. Answer and follow-up requests send those URLs joined by semicolons,
 * then clear the image state and call getData again, so each successful write ends in a full
 * reload of the page.
 */
package com.car.carhelp.ui.askanswer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.db.DataUtil;

import com.android.volley.toolbox.ImageLoader;
import com.car.carhelp.bean.AskQuestionCommon;
import com.car.carhelp.bean.AskQuestionInfo;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.Constant;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.MultipartFormEntity;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.image.util.CircleImageView;
import com.car.carhelp.image.util.ClipPictureActivity;
import com.car.carhelp.image.util.ImageUtil;
import com.car.carhelp.image.util.RequestQueueSingleton;
import com.car.carhelp.imgswitch.MyGridAdapter;
import com.car.carhelp.imgswitch.NoScrollGridView;
import com.car.carhelp.ui.LoginActivity;
import com.car.carhelp.ui.MyWorkAnswer;
import com.car.carhelp.util.DensityUtil;
import com.car.carhelp.util.FileUtils;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.MyDialog;
import com.car.carhelp.util.MyDialog.DialogItemClickListener;
import com.car.carhelp.util.PictureUtil;
import com.car.carhelp.util.RoundProgressBar;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp.util.Utils;
import com.car.carhelp.util.ValidateEditText;
import com.car.carhelp.util.XListView;
import com.car.carhelp.util.XListView.IXListViewListener;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the back area, bottom bars, image buttons and send buttons,
 * and as the pull-to-refresh listener of the answer list.
 */
public class AskInfoActivity extends Activity implements OnClickListener,
		IXListViewListener {
	private XListView lv_askInfo;
	private AskInfoAdapter mAdapter;
	CircleImageView askImageView;
	CircleImageView appendImageView;
	RelativeLayout rlAskAgain;
	private CircleImageView ask_user_avertor;
	private TextView ask_user_tel;
	private TextView ask_user_name;
	private TextView ask_car_modelname;
	private TextView ask_content;
	private TextView ask_questions_time;
	private TextView ask_lable;
	private LinearLayout ll_bottom, bottom_answer, bottom_ask_again,
			bottom_workers_answer;
	NoScrollGridView questionGridView;
	private TextView tv_username;
	TextView tv_username_lable;
	RelativeLayout ll_middle;
	private TextView tv_line;
	LinearLayout layoutAppend;
	private AskQuestionInfo mQuestionInfo;

	Button btnAnswer, btnAppend;
	EditText et_answer, et_append;
	String url;
	/**
	 * Answers of the current question, replaced wholesale by each successful load; AskInfoAdapter
	 * reads this field on every call, so it draws whichever list was assigned last.
	 */
	List<AskQuestionCommon> list = new ArrayList<AskQuestionCommon>();
	/**
	 * Follow-up questions of the latest load, each turned into an inflated row in layoutAppend.
	 */
	List<AskQuestionCommon> listappend = new ArrayList<AskQuestionCommon>();
	/**
	 * Path returned by the crop screen; addUploadUserImage uploads the file at this path.
	 */
	String cariodPath;
	/**
	 * Absolute path of the file the camera was told to write; after cropping, this original file
	 * is deleted.
	 */
	String imagePath;
	/**
	 * Image button state: 0 means nothing is uploaded yet, so a tap opens the picker; 1 means
	 * images exist with the preview strip last hidden; 2 means the strip is shown. Taps swap
	 * between 1 and 2.
	 */
	int imageState = 0;
	User user;
	/**
	 * Server URLs of uploaded images, index-aligned with localPathUrlsList. Each upload success
	 * appends to both lists and each delete removes the same index from both, so the two sizes
	 * stay equal.
	 */
	List<String> urls = new ArrayList<String>();
	List<String> localPathUrlsList = new ArrayList<String>();
	/**
	 * Equals 1 until the first fetch has shown its loading dialog; later fetches, such as
	 * refreshes and reloads after writes, run without showing it.
	 */
	int first = 1;
	/**
	 * Row views of the answer list cached by adapter position instead of reusing convertView;
	 * getView trims the cache once it holds more than 20 entries.
	 */
	private HashMap<Integer, View> viewMap = new HashMap<Integer, View>();
	/**
	 * File of the upload in progress; the success callback records its path, so it must still
	 * point at that upload when the response arrives.
	 */
	File file;
	Bitmap bitmap;
	RoundProgressBar rpb;
	LinearLayout pic_bottom;
	GridView gridView;
	BottomImageAdapt bottomImageAdapt;
	ImageView iv_bottom_change;
	AppContext appContext;
	RelativeLayout rl_img_remove, rl_remove_img;
	/**
	 * Non-empty when the page was opened with the myquestion flag set in the application context;
	 * back navigation then leads to MyWorkAnswer instead of just closing.
	 */
	String myquestion;
	TextView hasanswer;
	TextView noanswer;
	/**
	 * Question id parsed from the "id" string extra; it keys every request this screen sends.
	 */
	int questionId;
	/**
	 * Answer id chosen in the confirm dialog, read by SetBestAnswer when it builds its request.
	 */
	int bestAnswerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with AppContext, whose clearActivity is called on back navigation when
		// myquestion is set.
		AppContext.getInstance().addActivity(this);
		setContentView(R.layout.activity_ask_info);
		Intent intent = this.getIntent();
		if (intent != null) {
			questionId = StringUtil.parseInt(intent.getStringExtra("id"));
		}
		appContext = (AppContext) getApplicationContext();
		// The flag is copied once at creation; back navigation later resets it to an empty string
		// in the application context.
		if (!StringUtil.isEmpty(appContext.get("myquestion"))) {
			myquestion = (String) appContext.get("myquestion");
		}

		// Every use of the user checks for null, which stands for no login; onResume reads the
		// user again, so a login made from this screen takes effect on return.
		user = DataUtil.findCurrentUser(getApplicationContext());
		// No request is made here; the first getData call happens in onResume, because
		// mQuestionInfo is still null at that point.
		init();
	}

	private void init() {
		rpb = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
		rpb.setProgress(0);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_username_lable = (TextView) findViewById(R.id.tv_username_lable);
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		lv_askInfo = (XListView) findViewById(R.id.lv_askinfo);
		// The question details live in a header view that scrolls with the answers; it is added as
		// not selectable, so taps on it do not reach the item listener.
		View view = getLayoutInflater().inflate(R.layout.ask_info_head, null);
		layoutAppend = (LinearLayout) view.findViewById(R.id.layout_append);
		lv_askInfo.addHeaderView(view, null, false);
		hasanswer = (TextView) view.findViewById(R.id.hasanswer);
		// noanswer is looked up in the activity layout rather than in the header, unlike
		// hasanswer.
		noanswer = (TextView) findViewById(R.id.noanswer);
		ask_user_avertor = (CircleImageView) view
				.findViewById(R.id.ask_user_avertor);
		ask_user_tel = (TextView) view.findViewById(R.id.ask_user_tel);
		ask_user_name = (TextView) view.findViewById(R.id.ask_user_name);
		ask_car_modelname = (TextView) view
				.findViewById(R.id.ask_car_modelname);
		ask_content = (TextView) view.findViewById(R.id.ask_content);
		ask_questions_time = (TextView) view
				.findViewById(R.id.ask_questions_time);
		ask_lable = (TextView) view.findViewById(R.id.ask_lable);
		questionGridView = (NoScrollGridView) view
				.findViewById(R.id.gridView);
		ll_middle = (RelativeLayout) view.findViewById(R.id.ll_middle);
		tv_line = (TextView) view.findViewById(R.id.tv_line);
		bottom_answer = (LinearLayout) findViewById(R.id.bottom_answer);
		bottom_ask_again = (LinearLayout) findViewById(R.id.bottom_ask_again);
		bottom_workers_answer = (LinearLayout) findViewById(R.id.bottom_workers_answer);
		bottom_workers_answer.setOnClickListener(this);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);

		// Loading more is disabled and onLoadMore is empty; pull-to-refresh calls onRefresh, which
		// reloads the whole question.
		if (mAdapter == null) {
			mAdapter = new AskInfoAdapter();
			lv_askInfo.setAdapter(mAdapter);
			lv_askInfo.setPullLoadEnable(false);
			lv_askInfo.setXListViewListener(this);
		}

		lv_askInfo.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view,
					int position, long id) {
				Intent intent = new Intent(AskInfoActivity.this,
						AskWorkerAnswerActivity.class);
				// The list-view position counts header rows ahead of the answers, so subtracting
				// two gives the index into list; the question and asker ids travel along as ints.
				int answerid = StringUtil.parseInt(list.get(position - 2).id);
				int questionid = StringUtil.parseInt(mQuestionInfo.id);
				int userid = StringUtil.parseInt(mQuestionInfo.userid);
				intent.putExtra("answerid", answerid);
				intent.putExtra("questionid", questionid);
				intent.putExtra("useid", userid);
				startActivity(intent);
			}
		});

		et_answer = (EditText) findViewById(R.id.et_answer);
		askImageView = (CircleImageView) findViewById(R.id.asker_img);
		askImageView.setOnClickListener(this);

		btnAnswer = (Button) findViewById(R.id.btn_answer);
		btnAnswer.setOnClickListener(this);

		et_append = (EditText) findViewById(R.id.et_askagain);
		appendImageView = (CircleImageView) findViewById(R.id.appendimg);
		appendImageView.setOnClickListener(this);

		btnAppend = (Button) findViewById(R.id.btn_askagain);
		btnAppend.setOnClickListener(this);

		// pic_bottom holds the strip of uploaded thumbnails, drawn by BottomImageAdapt in
		// gridView, plus iv_bottom_change, which opens the picker to add another image.
		pic_bottom = (LinearLayout) findViewById(R.id.pic_bottom);

		gridView = (GridView) findViewById(R.id.gv_image_list);
		bottomImageAdapt = new BottomImageAdapt();
		gridView.setAdapter(bottomImageAdapt);

		iv_bottom_change = (ImageView) findViewById(R.id.iv_bottom_change);
		iv_bottom_change.setOnClickListener(this);

	}

	/** 设置已上传的图片的宽 **/
	public void setWeight() {
		// Three images is the upper limit: at exactly three the add button is hidden, and below
		// three it is shown.
		if (localPathUrlsList.size() == 3) {
			iv_bottom_change.setVisibility(View.GONE);
		}

		if (localPathUrlsList.size() < 3) {
			iv_bottom_change.setVisibility(View.VISIBLE);
		}

		// Each thumbnail gets 80dp, and the grid is sized to one column per image; for two images
		// the grid becomes 160dp wide with two columns.
		int width = DensityUtil.dip2px(getApplicationContext(), 80);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				width * localPathUrlsList.size(),
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		gridView.setNumColumns(localPathUrlsList.size());
		gridView.setLayoutParams(params);
	}

	/** 上传图片回调 **/
	class AddCarPhotoCallback extends DefaultHttpCallback {

		public AddCarPhotoCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
		}

		@Override
		public void onResponseFailed(String result) {
			// Hides the progress ring and leaves urls and localPathUrlsList unchanged, so a failed
			// upload adds nothing.
			if (rpb != null) {
				rpb.setVisibility(View.GONE);
			}
			ToastUtil.showmToast(getApplicationContext(), "上传失败,请重试",
					Toast.LENGTH_LONG);
		}

		@Override
		public void onResponseSuccess(String result) {
			if (rpb != null) {
				rpb.setVisibility(View.GONE);
			}
			// The server reply is read for its url key; that URL is what later requests send,
			// while the local path is kept only to draw thumbnails.
			url = JsonUtil.getJsonValueByKey(result, "url");
			urls.add(url);
			localPathUrlsList.add(file.getPath());
			// State 1 marks that at least one image exists, with the strip made visible just
			// below; the next tap on an image button keeps it shown and moves to 2, and the tap
			// after that hides it.
			imageState = 1;
			// imageHandler shows the first image, not the newest one, on both image buttons.
			imageHandler();
			setWeight();
			bottomImageAdapt.notifyDataSetChanged();
			pic_bottom.setVisibility(View.VISIBLE);
		}

	}

	/** 上传用户图片 **/
	private void addUploadUserImage() {
		// Builds a file from the crop result. The request goes out only with a logged-in user,
		// whose id and token are sent with the file name and a type field of 3.
		file = new File(cariodPath);
		if (file != null) {
			if (user != null) {
				if (file != null) {
					ApiCaller apiCaller = new ApiCaller(
							new AddCarPhotoCallback(getApplicationContext()));
					Map<String, Object> textFields = new HashMap<String, Object>();
					textFields.put("userId", user.id);
					textFields.put("token", user.token);
					textFields.put("type", 3);
					textFields.put("fileName", file.getName());
					MultipartFormEntity multipartFormEntity = new MultipartFormEntity(
							"http://service.example:10000/UploadUserImage.ashx");
					multipartFormEntity.setTextFields(textFields);
					multipartFormEntity.setFileField(file);
					multipartFormEntity.setFileFieldName(file.getName());
					// The handler receives upload progress and moves the round progress bar; the
					// bar is shown now and hidden by either callback outcome.
					multipartFormEntity.setHandler(handler);
					if (rpb != null) {
						rpb.setVisibility(View.VISIBLE);
					}
					apiCaller.call(multipartFormEntity);
				}
			}
		}
	}

	/** 用户追问网络请求 **/
	private void AppendUserQuestion() {
		// Reads the current user again before sending, so the id and token belong to whoever is
		// logged in now.
		user = DataUtil.findCurrentUser(this);
		if (user != null) {
			ApiCaller apiCaller = new ApiCaller(new AppendUserQuestionCallback(
					getApplicationContext()));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("userId", user.id);
			textFields.put("token", user.token);
			textFields.put("questionId", questionId);
			textFields.put("content", et_append.getText().toString());
			// Image URLs are joined with semicolons, the same separator used when splitting imgurl
			// fields for display.
			textFields.put("imgUrl", StringUtil.converToUrls(urls, ";"));
			RequestEntity entity = new RequestEntity(
					"http://service.example:10000/entranceservice.asmx/AppendUserQuestion", HttpMethod.POST,
					textFields);
			apiCaller.call(entity);
		}
	}

	/** 用户追问网络回调 **/
	public class AppendUserQuestionCallback extends DefaultHttpCallback {

		Dialog dialog = null;

		public AppendUserQuestionCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			// A loading dialog is shown for every follow-up send, and both outcomes dismiss it.
			dialog = ToastUtil.createLoadingDialog(AskInfoActivity.this,
					getResources().getString(R.string.request_data));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			// A successful send clears the attached images and the typed text, resets imageState
			// to 0 so the next tap opens the picker, then reloads the question to show the new
			// follow-up.
			url = "";
			localPathUrlsList.clear();
			urls.clear();
			et_append.setText("");
			pic_bottom.setVisibility(View.GONE);
			imageState = 0;
			askImageView.setImageBitmap(null);
			appendImageView.setImageBitmap(null);
			getData();
			dialog.dismiss();
		}

		@Override
		public void onResponseFailed(String result) {
			ToastUtil.showToast(getApplicationContext(), "追问失败");
			dialog.dismiss();
		}
	}

	/**
	 * Reloads the question after a best answer is set, so the badge and the set-best links reflect
	 * the server's new state; failures are not overridden here.
	 */
	public class SetBestAnswerHttpCallback extends DefaultHttpCallback {

		public SetBestAnswerHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			getData();
		}
	}

	/** 设置最佳答案 **/
	private void SetBestAnswer() {

		// Sends only the question id and the chosen answer id; no user id or token goes with this
		// request.
		ApiCaller apiCaller = new ApiCaller(new SetBestAnswerHttpCallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("questionId", questionId);
		textFields.put("bestAnswerId", bestAnswerId);
		RequestEntity entity = new RequestEntity(
				"http://service.example:10000/entranceservice.asmx/SetBestAnswer", HttpMethod.POST,
				textFields);
		apiCaller.call(entity);
	}

	/** 获取问题内容网络请求 **/
	private void getData() {
		// Removes earlier follow-up rows first, because the success callback inflates one row per
		// follow-up on every load and would otherwise duplicate them.
		layoutAppend.removeAllViews();
		ApiCaller apiCaller = new ApiCaller(new AskQuestionInfoHttpCallback(
				this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("questionId", questionId);
		RequestEntity entity = new RequestEntity(
				"http://service.example:10000/entranceservice.asmx/GetQuestionInfo", HttpMethod.POST,
				textFields);
		apiCaller.call(entity);
	}

	/**
	 * Receives progress messages from the multipart upload; the what field carries the progress
	 * value, which is passed straight to the round bar.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			LogFactory.createLog().i(msg.what);
			if (rpb != null) {
				rpb.setProgress(msg.what);
			}
		};
	};

	/** 查看图片 **/
	private void imageBrower(int position, String[] urls) {
		// Opens the image viewer on the whole URL array, starting at the tapped index.
		Intent intent = new Intent(this, ShowImageSwitchActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}

	/** 获取问题内容回调 **/
	public class AskQuestionInfoHttpCallback extends DefaultHttpCallback {
		Dialog dialog = null;

		public AskQuestionInfoHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			// A dialog object is built on every fetch but shown only on the first, guarded by
			// first; dismiss is still called on the unshown dialog later.
			dialog = ToastUtil.createLoadingDialog(AskInfoActivity.this,
					getResources().getString(R.string.request_loading));
			if (first == 1) {
				dialog.show();
				first = 2;
			}
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
			ToastUtil.showToast(AskInfoActivity.this, "加载失败");
		}

		@Override
		public void onResponseSuccess(String result) {
			// Parses the whole question, including the follow-up and answer fields that are turned
			// into lists further down.
			mQuestionInfo = JsonUtil.toObject(result,
					AskQuestionInfo.class);
			String mobilenum = mQuestionInfo.mobile;
			String mobile = "";
			// The mobile number is shown only in the form returned by replacePhone. When there is
			// no nickname, the title falls back to that form, which stays empty if no number came
			// back.
			if (!StringUtil.isEmpty(mobilenum)) {
				mobile = StringUtil.replacePhone(mobilenum);
				ask_user_tel.setText(mobile);
			}
			if (StringUtil.isEmpty(mQuestionInfo.username)) {
				tv_username.setText(mobile);
				tv_username_lable.setVisibility(View.VISIBLE);
				ask_user_name.setText("(暂无昵称)");
			} else {
				tv_username.setText(mQuestionInfo.username);
				tv_username_lable.setVisibility(View.VISIBLE);
				ask_user_name.setText("(" + mQuestionInfo.username + ")");
			}

			ask_lable.setVisibility(View.VISIBLE);
			ll_middle.setVisibility(View.VISIBLE);
			ask_car_modelname.setText(mQuestionInfo.modelname);
			ask_content.setText(mQuestionInfo.content);
			ask_questions_time.setText(StringUtil
					.dateBetween(mQuestionInfo.createtime));

			// A face image URL is loaded through the shared Volley image loader, capped at 200 by
			// 200 pixels, with the user drawable as placeholder and error image; without a URL the
			// drawable is set directly.
			if (!StringUtil.isEmpty(mQuestionInfo.faceimgurl)) {
				ImageLoader loader = RequestQueueSingleton.getInstance(
						getApplicationContext()).getImageLoader();
				loader.get(mQuestionInfo.faceimgurl, ImageLoader
						.getImageListener(ask_user_avertor, R.drawable.user,
								R.drawable.user), 200, 200);

			} else {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.user);
				ask_user_avertor.setImageBitmap(bm);
			}
			// imgurl holds semicolon-separated URLs: for "a;b" the grid gets two cells, and
			// tapping the second opens the viewer at index 1.
			if (!StringUtil.isEmpty(mQuestionInfo.imgurl)) {
				final String[] Array = mQuestionInfo.imgurl.split(";");
				questionGridView.setVisibility(View.VISIBLE);
				questionGridView.setAdapter(new MyGridAdapter(Array,
						AskInfoActivity.this));
				questionGridView
						.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								imageBrower(position, Array);

							}
						});

			}
			// Each follow-up becomes a freshly inflated view appended to layoutAppend, which
			// getData emptied before the request.
			listappend = JsonUtil.toObjectList(mQuestionInfo.appendquestions,
					AskQuestionCommon.class);
			if (listappend != null && listappend.size() > 0) {

				for (AskQuestionCommon askQuestionCommon : listappend) {
					View view = getLayoutInflater().inflate(
							R.layout.view_append_item, null);
					TextView tvAppendContent = (TextView) view
							.findViewById(R.id.tv_append_content);
					TextView askAgainAppendTime = (TextView) view
							.findViewById(R.id.ask_again_append_time);
					NoScrollGridView appendGridView = (NoScrollGridView) view
							.findViewById(R.id.gridView);
					tvAppendContent.setText(askQuestionCommon.content);
					if (!StringUtil.isEmpty(askQuestionCommon.imgurl)) {
						final String[] Array = askQuestionCommon.imgurl
								.split(";");
						appendGridView.setVisibility(View.VISIBLE);
						appendGridView.setAdapter(new MyGridAdapter(Array,
								AskInfoActivity.this));
						appendGridView
								.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										imageBrower(position, Array);

									}
								});
					}
					askAgainAppendTime.setText(StringUtil
							.dateBetween(askQuestionCommon.createtime));
					android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutAppend.addView(view, layoutParams);
				}
			}
			// The new answer list replaces the old one. With null or empty answers, the empty
			// notice replaces the answer heading and divider; otherwise the adapter redraws from
			// the new list.
			list = JsonUtil.toObjectList(mQuestionInfo.answers,
					AskQuestionCommon.class);
			if (list == null || list.size() == 0) {
				hasanswer.setVisibility(View.GONE);
				noanswer.setVisibility(View.VISIBLE);
				tv_line.setVisibility(View.GONE);
			} else {
				hasanswer.setVisibility(View.VISIBLE);
				noanswer.setVisibility(View.GONE);
				tv_line.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
			}
			// The bottom bar choice depends on mQuestionInfo.userid, so it runs only after the
			// question has been parsed.
			GetBottom();
			dialog.dismiss();
		}
	}

	/**
	 * Chooses one bottom bar from the login state and the user type. With no user, the button
	 * leading to login shows. A user whose type equals the maintenace string sees the answer bar
	 * on others' questions and the follow-up bar on their own. Any other user sees the follow-up
	 * bar on their own question and no bottom bar otherwise.
	 */
	private void GetBottom() {
		if (user == null) {
			bottom_answer.setVisibility(View.GONE);
			bottom_ask_again.setVisibility(View.GONE);
			bottom_workers_answer.setVisibility(View.VISIBLE);
			return;
		}
		if (user.type.equals(getString(R.string.maintenace))
				&& !StringUtil.isSame(user.id, mQuestionInfo.userid)) {
			bottom_answer.setVisibility(View.VISIBLE);
			bottom_ask_again.setVisibility(View.GONE);
			bottom_workers_answer.setVisibility(View.GONE);
		} else if (user.type.equals(getString(R.string.maintenace))
				&& StringUtil.isSame(user.id, mQuestionInfo.userid)) {
			bottom_answer.setVisibility(View.GONE);
			bottom_ask_again.setVisibility(View.VISIBLE);
			bottom_workers_answer.setVisibility(View.GONE);
		} else {
			if (StringUtil.isSame(user.id, mQuestionInfo.userid)) {
				bottom_answer.setVisibility(View.GONE);
				bottom_ask_again.setVisibility(View.VISIBLE);
				bottom_workers_answer.setVisibility(View.GONE);
			} else {
				ll_bottom.setVisibility(View.GONE);

			}
		}

	}

	/** 内容适配器 **/
	private class AskInfoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			ViewHolder vh;
			// Once more than 20 rows are cached, entries far from the screen are dropped: with
			// positions 10 to 14 visible, keys 1 to 6 are removed, along with keys from 17 up to
			// the answer count minus one.
			if (viewMap.size() > 20) {
				// 清除可见范围以外的缓存视图
				synchronized (viewMap) {
					for (int i = 1; i < lv_askInfo.getFirstVisiblePosition() - 3; i++) {
						viewMap.remove(i);
					}
					for (int i = lv_askInfo.getLastVisiblePosition() + 3; i < getCount(); i++) {
						viewMap.remove(i);
					}
				}

			}
			// A row is inflated only when no cached view exists for this position; otherwise the
			// cached view and its holder are reused, and convertView is ignored.
			if (!viewMap.containsKey(position) || viewMap.get(position) == null) {
				view = LayoutInflater.from(AskInfoActivity.this).inflate(
						R.layout.view_askanswer_info_item, null);

				vh = new ViewHolder();
				vh.askinfo_answer_avter = (CircleImageView) view
						.findViewById(R.id.askinfo_answer_avter);
				vh.askInfo_answer_name = (TextView) view
						.findViewById(R.id.askInfo_answer_name);
				vh.askInfo_answer_levl = (TextView) view
						.findViewById(R.id.askInfo_answer_levl);
				vh.askInfo_answer_factory = (TextView) view
						.findViewById(R.id.askInfo_answer_factory);
				vh.askInfo_answer_content = (TextView) view
						.findViewById(R.id.askInfo_answer_content);
				vh.askInfo_answer_time = (TextView) view
						.findViewById(R.id.askInfo_answer_time);
				vh.askanswer_btn_comment = (TextView) view
						.findViewById(R.id.askanswer_btn_comment);
				vh.answerGridView = (NoScrollGridView) view
						.findViewById(R.id.gridView);
				vh.askanswereplyqty = (TextView) view
						.findViewById(R.id.replyqty);
				vh.replyqty_img = (ImageView) view.findViewById(R.id.replyqty_img);
				vh.tv_set_best = (TextView) view.findViewById(R.id.tv_set_best);
				vh.rl_best_answer = (RelativeLayout) view.findViewById(R.id.rl_best_answer);
				viewMap.put(position, view);
				view.setTag(vh);
			} else {
				view = viewMap.get(position);
				vh = (ViewHolder) view.getTag();
			}

			// The binding below writes the avatar, images, texts and reply count of the answer now
			// at this position onto the row, whether it is cached or new.
			final AskQuestionCommon answer = list.get(position);
			if (answer != null) {
				// Answer avatars use the same loader, capped at 100 by 100 pixels, with the
				// workers drawable as fallback.
				if (!StringUtil.isEmpty(answer.faceimgurl)) {
					ImageLoader loader = RequestQueueSingleton.getInstance(
							getApplicationContext()).getImageLoader();
					loader.get(answer.faceimgurl, ImageLoader.getImageListener(
							vh.askinfo_answer_avter, R.drawable.workers,
							R.drawable.workers), 100, 100);

				} else {
					Bitmap bm = BitmapFactory.decodeResource(getResources(),
							R.drawable.workers);
					vh.askinfo_answer_avter.setImageBitmap(bm);
				}

				// The grid is hidden explicitly when there are no images, since a cached row may
				// still hold images from an earlier bind.
				if (!StringUtil.isEmpty(answer.imgurl)) {
					final String[] Array = answer.imgurl.split(";");
					vh.answerGridView.setVisibility(View.VISIBLE);
					vh.answerGridView.setAdapter(new MyGridAdapter(Array,
							AskInfoActivity.this));
					vh.answerGridView
							.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									imageBrower(position, Array);
								}
							});
				} else {
					vh.answerGridView.setVisibility(View.GONE);
				}

				vh.askInfo_answer_name.setText(answer.workername);
				vh.askInfo_answer_levl.setText(answer.gradename);
				vh.askInfo_answer_factory.setText(answer.tempcompanyname);
				vh.askInfo_answer_content.setText(answer.content);
				vh.askInfo_answer_time.setText(StringUtil
						.dateBetween(answer.createtime));

				// replyqty is parsed as a number only to decide visibility. For "3", the label
				// shows the raw string followed by the conversation suffix and the icon appears;
				// for zero, the label is cleared and the icon hidden.
				int countnum = StringUtil.parseInt(answer.replyqty);
				if (countnum > 0) {
					vh.askanswereplyqty.setText(answer.replyqty + "条会话");
					vh.replyqty_img.setVisibility(View.VISIBLE);
				} else {
					vh.askanswereplyqty.setText("");
					vh.replyqty_img.setVisibility(View.GONE);
				}
			}

			// Opens the comment screen for this answer, passing its worker id and answer id.
			vh.askanswer_btn_comment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(AskInfoActivity.this,
							AskCommentActivity.class);
					intent.putExtra("workerId", answer.workerid);
					intent.putExtra("answerId", answer.id);
					startActivity(intent);
				}
			});
			// Only the asker of the question gets set-best handling: the comment button is hidden
			// for them, and the set-best link shows while isbest on the question is not "1".
			if (user != null
					&& StringUtil.isSame(user.id, mQuestionInfo.userid)) {
				vh.askanswer_btn_comment.setVisibility(View.GONE);
				if (StringUtil.isSame(mQuestionInfo.isbest, "1")) {
					vh.tv_set_best.setVisibility(View.GONE);
				} else {
					vh.tv_set_best.setVisibility(View.VISIBLE);
				}
			}

			// Tapping the avatar opens the worker's profile, with the worker, question and asker
			// ids parsed to ints.
			vh.askinfo_answer_avter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent2 = new Intent(AskInfoActivity.this,
							AskWorkerInfosActivity.class);
					int workerid = StringUtil.parseInt(answer.workerid);
					int questionId = StringUtil.parseInt(mQuestionInfo.id);
					int uid = StringUtil.parseInt(mQuestionInfo.userid);
					intent2.putExtra("workerid", workerid);
					intent2.putExtra("questionId", questionId);
					intent2.putExtra("useid", uid);
					startActivity(intent2);
				}
			});

			// Setting a best answer goes through a confirm dialog that only its buttons can close;
			// OK stores this answer's id in bestAnswerId before SetBestAnswer reads it.
			vh.tv_set_best.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					View view = LayoutInflater.from(AskInfoActivity.this)
							.inflate(R.layout.best_answer_dialog, null);
					final Dialog bestDialog = new Dialog(AskInfoActivity.this,
							R.style.Dialog);
					bestDialog.setContentView(view);
					bestDialog.setCanceledOnTouchOutside(false);
					bestDialog.show();
					Button btn_cancle = (Button) view
							.findViewById(R.id.btn_cancle);
					Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
					btn_ok.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							bestAnswerId = StringUtil.parseInt(answer.id);
							SetBestAnswer();
							bestDialog.dismiss();
						}
					});
					btn_cancle.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							bestDialog.dismiss();
						}
					});
				}
			});

			// The best-answer badge follows the answer's own isbest flag on every bind.
			if (StringUtil.isSame(answer.isbest, "1")) {
				vh.rl_best_answer.setVisibility(View.VISIBLE);
			} else {
				vh.rl_best_answer.setVisibility(View.GONE);
			}
			return view;
		}

		private class ViewHolder {
			CircleImageView askinfo_answer_avter;
			TextView askInfo_answer_name;
			TextView askInfo_answer_levl;
			TextView askInfo_answer_factory;
			TextView askInfo_answer_content;
			TextView askInfo_answer_time;
			TextView askanswer_btn_comment;
			TextView askanswereplyqty;
			NoScrollGridView answerGridView;
			ImageView replyqty_img;
			TextView tv_set_best;
			RelativeLayout rl_best_answer;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// With myquestion empty, the screen just closes. Otherwise the tracked activities are
		// cleared, the flag is reset so later opens behave normally, and MyWorkAnswer is opened
		// with the maintenace type.
		if (StringUtil.isEmpty(myquestion)) {
			finish();
		} else {
			AppContext.getInstance().clearActivity();
			appContext.put("myquestion", "");
			Intent intent = new Intent(this, MyWorkAnswer.class);
			intent.putExtra("type", getString(R.string.maintenace));
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			// Hides the keyboard before leaving, then follows the same myquestion rule as
			// onBackPressed.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_answer.getWindowToken(), 0); // 隐藏键盘
			if (StringUtil.isEmpty(myquestion)) {
				finish();
			} else {
				AppContext.getInstance().clearActivity();
				appContext.put("myquestion", "");
				Intent intent = new Intent(this, MyWorkAnswer.class);
				intent.putExtra("type", getString(R.string.maintenace));
				startActivity(intent);
				finish();
			}

			break;
		case R.id.bottom_workers_answer:
			// For visitors without a login, the question id is saved in the application context as
			// a string before the login screen opens.
			if (getApplicationContext() != null) {
				AppContext appContext = (AppContext) getApplicationContext();
				appContext.put("questionid", questionId + "");
				Intent intent2 = new Intent(this, LoginActivity.class);
				this.startActivity(intent2);
			}
			break;
		case R.id.iv_bottom_change:
			openPopWindow();
			HideKeyBoard(et_append);
			break;
		case R.id.asker_img:
			// The same three-state toggle as the follow-up image button: 0 opens the picker, while
			// 1 and 2 show or hide the uploaded-image strip.
			if (imageState == 0) {
				openPopWindow();
			} else if (imageState == 1) {
				pic_bottom.setVisibility(View.VISIBLE);
				imageState = 2;
			} else if (imageState == 2) {
				pic_bottom.setVisibility(View.GONE);
				imageState = 1;
			}
			HideKeyBoard(et_answer);
			break;
		case R.id.btn_answer:
			// The answer is sent only when ValidateEditText accepts the field.
			if (ValidateEditText.validate(et_answer, this)) {
				AddUserAnswer();
				HideKeyBoard(et_answer);
			}
			break;
		case R.id.appendimg:
			if (imageState == 0) {
				openPopWindow();
			} else if (imageState == 1) {
				pic_bottom.setVisibility(View.VISIBLE);
				imageState = 2;
			} else if (imageState == 2) {
				pic_bottom.setVisibility(View.GONE);
				imageState = 1;
			}
			HideKeyBoard(et_append);
			break;
		case R.id.btn_askagain:
			if (ValidateEditText.validate(et_append, this)) {
				AppendUserQuestion();
				HideKeyBoard(et_append);
			}
			break;
		default:
			break;
		}
	}

	private void HideKeyBoard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); // 隐藏键盘
	}

	class AddUserAnswerCallback extends DefaultHttpCallback {

		Dialog dialog = null;

		public AddUserAnswerCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = ToastUtil.createLoadingDialog(AskInfoActivity.this,
					getResources().getString(R.string.request_data));
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			// A successful answer resets the draft and image state just like a successful
			// follow-up, then reloads the question.
			ToastUtil.showToast(AskInfoActivity.this, "回答成功");
			url = "";
			localPathUrlsList.clear();
			urls.clear();
			askImageView.setImageBitmap(null);
			appendImageView.setImageBitmap(null);
			et_answer.setText("");
			pic_bottom.setVisibility(View.GONE);
			imageState = 0;
			getData();
			dialog.dismiss();
			// Scans list for an answer whose workerid equals the user's id and opens that answer's
			// page for the first match; with no match, the user stays on this screen.
			if (user != null) {
				for (AskQuestionCommon askQuestionCommon : list) {
					if (StringUtil.isSame(askQuestionCommon.workerid, user.id)) {
						Intent intent = new Intent(AskInfoActivity.this,
								AskWorkerAnswerActivity.class);
						int answerid = StringUtil.parseInt(askQuestionCommon.id);
						int questionid = StringUtil
								.parseInt(mQuestionInfo.id);
						int userid = StringUtil
								.parseInt(mQuestionInfo.userid);
						intent.putExtra("answerid", answerid);
						intent.putExtra("questionid", questionid);
						intent.putExtra("useid", userid);
						startActivity(intent);
						return;
					}
				}
			}
		}

		@Override
		public void onResponseFailed(String result) {
			// Only the dialog is closed on failure; the typed answer and attached images stay for
			// another try.
			dialog.dismiss();
		}
	}

	/**
	 * Answers are sent only with a logged-in user, using the same field set as AppendUserQuestion
	 * but aimed at the answer endpoint.
	 */
	private void AddUserAnswer() {
		if (user != null) {
			ApiCaller apiCaller = new ApiCaller(new AddUserAnswerCallback(
					getApplicationContext()));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("userId", user.id);
			textFields.put("token", user.token);
			textFields.put("questionId", questionId);
			textFields.put("content", et_answer.getText().toString());
			textFields.put("imgUrl", StringUtil.converToUrls(urls, ";"));
			RequestEntity entity = new RequestEntity(
					"http://service.example:10000/entranceservice.asmx/AddUserAnswer", HttpMethod.POST,
					textFields);
			apiCaller.call(entity);
		}
	}

	private void openPopWindow() {
		// Offers camera or album: the camera path goes through takePhoto and the album path
		// through ImageUtil.choosePhoto.
		MyDialog.ShowDialog(this, "请选择", new String[] { "拍照", "相册", },
				new DialogItemClickListener() {
					@Override
					public void confirm(String result) {
						if (result == "拍照") {
							takePhoto();
						} else if (result == "相册") {
							ImageUtil.choosePhoto(AskInfoActivity.this);
						}
					}
				});
	}

	protected void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A timestamped name keeps each capture distinct: img_ followed by the current
		// milliseconds and .jpg, in a folder named demo under external storage.
		String fileName = "img_" + System.currentTimeMillis() + ".jpg";
		File dir = new File(Environment.getExternalStorageDirectory(), "demo");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			File file = new File(dir, fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			// EXTRA_OUTPUT tells the camera to write the full image to this file, and imagePath
			// keeps its absolute path for onActivityResult; if creating the file throws, the error
			// is printed and the camera still starts.
			Uri output = Uri.fromFile(file);
			imagePath = file.getAbsolutePath();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
			intent.putExtra("orientation", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		startActivityForResult(intent, Constant.REQUEST_CODE_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; a cancelled pick or crop leaves the state
		// unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// After the camera, the saved file goes to the crop screen under request code 7, the
			// same code this method uses to recognise crop results.
			case Constant.REQUEST_CODE_CAMERA:
				if (!StringUtil.isEmpty(imagePath)) {
					Intent intent = new Intent(this,
							ClipPictureActivity.class);
					intent.putExtra("path", imagePath);
					startActivityForResult(intent, 7);
				}
				break;
			// Gallery results carry a content Uri, which is converted to a file path before
			// cropping.
			case Constant.REQUEST_CODE_LOCAL:
				if (data != null) {
					Uri selectedImage = data.getData();
					if (!StringUtil.isEmpty(selectedImage)) {
						String localPath = ImageUtil.uriConverToPath(
								getApplicationContext(), selectedImage);
						if (!StringUtil.isEmpty(localPath)) {
							Intent intent = new Intent(this,
									ClipPictureActivity.class);
							intent.putExtra("path", localPath);
							startActivityForResult(intent, 7);
						}
					}
				}
				break;
			// Crop result: the cropped path is uploaded, and the camera's original file, if any,
			// is deleted first.
			case 7:
				if (data != null) {
					cariodPath = data.getStringExtra("path");
					if (!StringUtil.isEmpty(cariodPath)) {
						if (!StringUtil.isEmpty(imagePath)) {
							FileUtils.deleteFile2(imagePath);
						}
						addUploadUserImage();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@SuppressWarnings("unused")
	private String UriToPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		ContentResolver cr = this.getContentResolver();
		Cursor cursor = cr.query(uri, projection, null, null, null);
		String path = "";
		if (cursor.moveToFirst()) {
			path = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		}
		cursor.close();
		return path;
	}

	private void imageHandler() {
		// Both image buttons show a scaled-down copy of the first uploaded image as their icon.
		Bitmap bm = PictureUtil.getSmallBitmap(localPathUrlsList.get(0), 100);
		askImageView.setImageBitmap(bm);
		appendImageView.setImageBitmap(bm);
	}

	/** 上传图片适配器 **/
	public class BottomImageAdapt extends BaseAdapter {

		@Override
		public int getCount() {
			return localPathUrlsList.size();
		}

		@Override
		public Object getItem(int position) {
			return localPathUrlsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder;
			// Uses standard convertView reuse with a holder, unlike the position cache in the
			// answer adapter.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.view_upload_image_item, null);
				viewHolder = new ViewHolder();
				viewHolder.ivBottomView = (ImageView) convertView
						.findViewById(R.id.iv_bottom_view);
				viewHolder.imgDel = (ImageView) convertView
						.findViewById(R.id.img_del);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Each thumbnail is decoded from its local path on every bind.
			Bitmap bm = PictureUtil.getSmallBitmap(
					localPathUrlsList.get(position), 100);
			viewHolder.ivBottomView.setImageBitmap(bm);
			viewHolder.imgDel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes the same index from both parallel lists: for images [a,b,c],
					// deleting position 0 leaves [b,c], and both buttons switch to b's thumbnail.
					localPathUrlsList.remove(position);
					urls.remove(position);
					if (localPathUrlsList.size() > 0) {
						if (position == 0) {
							Bitmap bm = PictureUtil.getSmallBitmap(
									localPathUrlsList.get(0), 100);
							appendImageView.setImageBitmap(bm);
							askImageView.setImageBitmap(bm);
						}
						setWeight();
						bottomImageAdapt.notifyDataSetChanged();
					} else {
						// With no images left, the state returns to 0 so the next tap opens the
						// picker, and the icons and strip are cleared.
						imageState = 0;
						appendImageView.setImageBitmap(null);
						askImageView.setImageBitmap(null);
						pic_bottom.setVisibility(View.GONE);
					}

				}

			});
			return convertView;
		}

		class ViewHolder {
			ImageView ivBottomView;
			ImageView imgDel;
		}

	}

	/**
	 * Ends both the refresh and load-more animations and shows the current time as the last
	 * refresh.
	 */
	private void onLoad() {
		lv_askInfo.stopRefresh();
		lv_askInfo.stopLoadMore();
		String time = Utils.getCurrentTime();
		lv_askInfo.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// Waits 2000 ms, then starts a reload and stops the refresh indicator right after the
		// request is started.
		lv_askInfo.postDelayed(new Runnable() {

			@Override
			public void run() {
				getData();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the user on every resume, so returning from login changes the bottom bar; the
		// question is fetched only if it has never loaded, and otherwise just the bar is
		// recomputed.
		user = DataUtil.findCurrentUser(this);
		if (mQuestionInfo == null) {
			getData();
		} else {

			GetBottom();
		}
		// Page analytics: the page start here pairs with the page end in onPause under the same
		// name.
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
