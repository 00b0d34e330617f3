/*
 * Shows a worker's profile above two paged lists that share one header: comments users left on the
 * worker, and answers the worker gave. onCreate reads ids from the launching intent and from the
 * stored user. init then wires the views and fires three POST requests, whose callbacks fill the
 * header and the two backing lists. The profile callback stores answerId and then asks whether the
 * current user has already commented on that answer, which decides whether the comment button
 * appears. Two header tabs switch which list is visible, and both lists share one pageIndex that
 * refresh and load-more change and the list callbacks read when responses arrive.
 */
package com.car.carhelp.ui.askanswer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.android.volley.toolbox.ImageLoader;
import com.car.carhelp.bean.AskGetWorkerAnswer;
import com.car.carhelp.bean.AskUserComment;
import com.car.carhelp.bean.AskWorkerInfo;
import com.car.carhelp.bean.EvaluteCount;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.image.util.CircleImageView;
import com.car.carhelp.image.util.RequestQueueSingleton;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp.util.Utils;
import com.car.carhelp.util.XListView;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click, pull-to-refresh/load-more and item-click listener for its own views, so
 * every user action on this screen routes back into this one instance.
 */
public class AskWorkerInfosActivity extends Activity implements
		View.OnClickListener, XListView.IXListViewListener ,AdapterView.OnItemClickListener{
	private XListView lv_comment;
	private XListView lv_workeranswer;
	private TextView tv_workername;
	private RelativeLayout rl_back;
	private RelativeLayout rl_comment;
	private UserCommentAdapter mCommentAdapter;
	private WorkerAnswerAdapter mAnswerAdapter;
	/**
	 * The inflated profile header; the same instance is added as a header to both lists in init.
	 */
	View view;
	private TextView worker_infos_name, worker_infos_levl, worker_infos_position,
			worker_infos_address, worker_infos_department,
			worker_infos_evaluation;
	private TextView worker_recommended_numbers,worker_high_percentage;
	private TextView worker_recommended_lable,worker_high_lable,infos_lable1,infos_lable2;
	private ImageView worker_infos_certificate;
	private CircleImageView worker_infos_image;
	private LinearLayout ll_skill_content,worker_infos_linearLayout1;
	private RelativeLayout rl_left, rl_right;
	private TextView worker_right_text1, worker_left_text1, worker_right_text2,
			worker_left_text2;
	/**
	 * Worker whose profile, comments and answers are requested; taken from the intent, 0 when the
	 * extra is absent.
	 */
	int workerid;
	int questionId;
	/**
	 * Read from the extra keyed "useid" and passed on unchanged to the answer detail screen.
	 */
	int uid;
	/**
	 * Current user's id sent with the profile request; stays 0 when no user is stored.
	 */
	int userId;
	/**
	 * Count parsed from the has-comment response; only a value of 0 reveals the comment button.
	 */
	int commentcount;
	/**
	 * Filled from the profile response and 0 until then; HasWorkerComment and the comment screen
	 * both read it.
	 */
	int answerId;
	/**
	 * Paging shared by both lists: each request sends the current pageIndex, and each list
	 * callback clears its list when pageIndex is 1 at response time.
	 */
	int pageSize = 10;
	int pageIndex = 1;
	private AskWorkerInfo mAskWorkerInfo;
	private EvaluteCount mEvaluteCount;
	/**
	 * Backing data for the two adapters; the HTTP callbacks replace or extend these lists and then
	 * notify the matching adapter.
	 */
	private List<AskUserComment> listAskUserComments = new ArrayList<AskUserComment>();
	private List<AskGetWorkerAnswer> list = new ArrayList<AskGetWorkerAnswer>();
	User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_worker_infos);
		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras fall back to 0, so the requests below still run, with zero ids.
			workerid = intent.getIntExtra("workerid", 0);
			questionId = intent.getIntExtra("questionId", 0);
			uid = intent.getIntExtra("useid", 0);
			user = DataUtil.findCurrentUser(getApplicationContext());
			// With no stored user, userId stays 0 and HasWorkerComment later sends nothing.
			if(user == null){
				userId = 0;
			}else{
				userId = StringUtil.parseInt(user.id);
			}
			
		}
		// init must run before firstLoad, because firstLoad styles views that init looks up.
		init();
		firstLoad();

	}

	private void init() {
		lv_comment = (XListView) findViewById(R.id.lv_usercomment);
		lv_workeranswer = (XListView) findViewById(R.id.lv_workeranswer);
		tv_workername = (TextView) findViewById(R.id.tv_workername);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		rl_comment = (RelativeLayout) findViewById(R.id.rl_comment);
		rl_comment.setOnClickListener(this);
		// Inflated without a parent and added to both lists as a non-selectable header, so the
		// profile shows above whichever list is visible; header rows shift item positions, see
		// onItemClick.
		view = getLayoutInflater().inflate(R.layout.ask_worker_info_head, null);
		lv_comment.addHeaderView(view, null, false);
		lv_workeranswer.addHeaderView(view, null, false);
		// init head
		worker_infos_image = (CircleImageView) view
				.findViewById(R.id.worker_infos_image);
		worker_infos_certificate = (ImageView) view
				.findViewById(R.id.worker_infos_certificate);
		worker_infos_name = (TextView) view.findViewById(R.id.worker_infos_name);
		worker_infos_levl = (TextView) view
				.findViewById(R.id.worker_infos_levl);
		worker_infos_position = (TextView) view
				.findViewById(R.id.worker_infos_position);
		worker_infos_address = (TextView) view
				.findViewById(R.id.worker_infos_address);
		worker_infos_department = (TextView) view
				.findViewById(R.id.worker_infos_department);
		worker_infos_evaluation = (TextView) view.findViewById(R.id.tv_skills);
		worker_recommended_numbers = (TextView) view
				.findViewById(R.id.worker_recommended_numbers);
		worker_high_percentage = (TextView) view
				.findViewById(R.id.worker_high_percentage);
		// These four labels are looked up in the activity layout rather than in the header, and
		// the profile callback later makes them visible.
		worker_recommended_lable = (TextView) findViewById(R.id.worker_recommended_lable);
		worker_high_lable = (TextView) findViewById(R.id.worker_high_lable);
		infos_lable1 = (TextView) findViewById(R.id.infos_lable1);
		infos_lable2 = (TextView) findViewById(R.id.infos_lable2);
		ll_skill_content = (LinearLayout) view
				.findViewById(R.id.ll_skill_content);
		rl_left = (RelativeLayout) view.findViewById(R.id.rl_left);
		rl_right = (RelativeLayout) view.findViewById(R.id.rl_right);
		rl_left.setOnClickListener(this);
		rl_right.setOnClickListener(this);
		worker_infos_linearLayout1 = (LinearLayout) view
				.findViewById(R.id.worker_infos_linearLayout1);
		// 工人回答的问题 标签 点击切换
		worker_right_text1 = (TextView) view
				.findViewById(R.id.worker_right_text1);
		worker_right_text2 = (TextView) view
				.findViewById(R.id.worker_right_text2);
		worker_left_text1 = (TextView) view.findViewById(R.id.worker_left_text1);
		worker_left_text2 = (TextView) view.findViewById(R.id.worker_left_text2);
		// The three requests start before the adapters are created below; their callbacks call
		// notifyDataSetChanged on mCommentAdapter and mAnswerAdapter.
		getData();
		getCommentData();
		getWorkerAnswerData();
		if (mCommentAdapter == null) {
			mCommentAdapter = new UserCommentAdapter();
			lv_comment.setAdapter(mCommentAdapter);
			// The comment list enables both pull-to-refresh and load-more; the answer list below
			// enables only load-more.
			lv_comment.setPullLoadEnable(true);
			lv_comment.setPullRefreshEnable(true);
			lv_comment.setXListViewListener(this);
		}
		if(mAnswerAdapter == null){
			mAnswerAdapter = new WorkerAnswerAdapter();
			lv_workeranswer.setAdapter(mAnswerAdapter);
			lv_workeranswer.setPullLoadEnable(true);
			lv_workeranswer.setXListViewListener(this);
		}
		// Only answer rows react to taps; comment rows open nothing.
		lv_workeranswer.setOnItemClickListener(this);
	}

	/**
	 * Sets the header tabs to the comments state, with the same view changes as a click on
	 * rl_left.
	 */
	private void firstLoad() {

		rl_left.setBackgroundResource(R.drawable.bordera);
		rl_right.setBackgroundResource(R.drawable.borderb);
		worker_left_text1.setVisibility(View.VISIBLE);
		worker_left_text2.setVisibility(View.GONE);
		worker_right_text1.setVisibility(View.VISIBLE);
		worker_right_text2.setVisibility(View.GONE);
		lv_comment.setVisibility(View.VISIBLE);
		lv_workeranswer.setVisibility(View.GONE);
	}

	/**
	 * Requests the profile for this worker, user and question; the response goes to
	 * AskWorkerPersonInfoHttpCall, which fills the header and then calls HasWorkerComment.
	 */
	private void getData() {
		ApiCaller apiCaller = new ApiCaller(new AskWorkerPersonInfoHttpCall(
				this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("workerId", workerid);
		textFields.put("userId", userId);
		textFields.put("questionId", questionId);
		RequestEntity entity = new RequestEntity(
				"http://api.service.example:10000/entranceservice.asmx/GetWorker4Comment_Bat1", HttpMethod.POST,
				textFields);
		apiCaller.call(entity);
	}

	/**
	 * Depends on answerId, which is only set once the profile response has arrived; sends the
	 * stored token and id, and does nothing when no user is stored.
	 */
	private void HasWorkerComment() {
		if(user != null){
			ApiCaller apiCaller = new ApiCaller(new HasWorkerCommentCallback(getApplicationContext()));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("token",user.token);
			textFields.put("userId", user.id);
			textFields.put("answerId", answerId);
			RequestEntity entity = new RequestEntity(
					"http://api.service.example:10000/entranceservice.asmx/HasWorkerComment", HttpMethod.POST,
					textFields);
			apiCaller.call(entity);
		}
		
	}

	/**
	 * Fetches one page of comments using the current pageSize and pageIndex;
	 * WorkerCommentHttpCallback clears or appends according to pageIndex when the response
	 * arrives.
	 */
	private void getCommentData() {
		ApiCaller apiCaller = new ApiCaller(new WorkerCommentHttpCallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("workerId", workerid);
		textFields.put("pageSize", pageSize);
		textFields.put("pageIndex", pageIndex);
		RequestEntity entity = new RequestEntity(
				"http://api.service.example:10000/entranceservice.asmx/GetWorkerComments", HttpMethod.POST,
				textFields);
		apiCaller.call(entity);
	}

	/**
	 * Fetches one page of the worker's answers with the same paging values; QuestionsHttpCallback
	 * handles the response.
	 */
	private void getWorkerAnswerData() {
		ApiCaller apiCaller = new ApiCaller(new QuestionsHttpCallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("workerId", workerid);
		textFields.put("pageSize", pageSize);
		textFields.put("pageIndex", pageIndex);
		RequestEntity entity = new RequestEntity(
				"http://api.service.example:10000/entranceservice.asmx/GetWorkerAnswers", HttpMethod.POST,
				textFields);
		apiCaller.call(entity);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			finish();
			break;
		// Comments tab: swaps the two border drawables, shows the first text of each pair and
		// hides the second, then shows only the comment list.
		case R.id.rl_left:
			rl_left.setBackgroundResource(R.drawable.bordera);
			rl_right.setBackgroundResource(R.drawable.borderb);
			worker_left_text1.setVisibility(View.VISIBLE);
			worker_left_text2.setVisibility(View.GONE);
			worker_right_text1.setVisibility(View.VISIBLE);
			worker_right_text2.setVisibility(View.GONE);
			lv_comment.setVisibility(View.VISIBLE);
			lv_workeranswer.setVisibility(View.GONE);
			break;
		// Answers tab: the mirror of the comments tab, with the bordera and borderb drawables
		// swapped and only the answer list shown.
		case R.id.rl_right:
			rl_left.setBackgroundResource(R.drawable.borderb);
			rl_right.setBackgroundResource(R.drawable.bordera);
			worker_left_text1.setVisibility(View.GONE);
			worker_left_text2.setVisibility(View.VISIBLE);
			worker_right_text1.setVisibility(View.GONE);
			worker_right_text2.setVisibility(View.VISIBLE);
			lv_workeranswer.setVisibility(View.VISIBLE);
			lv_comment.setVisibility(View.GONE);
			break;
		// Opens the comment screen with both ids sent as strings; answerId goes as "0" if the
		// profile response has not arrived yet.
		case R.id.rl_comment:
			Intent intent = new Intent(AskWorkerInfosActivity.this,
					AskCommentActivity.class);
			intent.putExtra("workerId", workerid + "");
			intent.putExtra("answerId", answerId + "");
			startActivity(intent);
			break;
		}
	}

	/**
	 * Stops the refresh indicator on both lists and stamps both with the same current time,
	 * whichever list triggered the call.
	 */
	private void onLoad() {
		lv_comment.stopRefresh();
		String time = Utils.getCurrentTime();
		lv_comment.setRefreshTime(time);
		lv_workeranswer.stopRefresh();
		lv_workeranswer.setRefreshTime(time);
	}

	/**
	 * Both lists report to this listener, so a pull on either one schedules reloads of both after
	 * 2000 ms; each runnable resets pageIndex to 1 first, so the callbacks replace their lists
	 * instead of appending.
	 */
	@Override
	public void onRefresh() {
		lv_comment.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex = 1;
				getCommentData();
				onLoad();
			}
		}, 2000);
		lv_workeranswer.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex = 1;
				getWorkerAnswerData();
				onLoad();
			}
		},2000);
	}

	/**
	 * Schedules both lists after 2000 ms. Only the comment runnable increments pageIndex, and the
	 * answer runnable sends whatever value pageIndex holds when it runs: starting from 1, if the
	 * comment runnable runs first, both requests send 2.
	 */
	@Override
	public void onLoadMore() {
		lv_comment.postDelayed(new Runnable() {

			@Override
			public void run() {
				pageIndex++;
				getCommentData();
				onLoad();
			}
		}, 2000);
		lv_workeranswer.postDelayed(new Runnable() {
			@Override
			public void run() {
				getWorkerAnswerData();
				onLoad();
			}
		},2000);
	}
	
	/**
	 * Renders listAskUserComments; each row keeps its looked-up views in a ViewHolder stored in
	 * the view's tag.
	 */
	private class UserCommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listAskUserComments.size();
		}

		@Override
		public Object getItem(int position) {
			return listAskUserComments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder vh;
			// A new row is inflated only when no recycled view is passed in; otherwise the holder
			// is taken back from the recycled view's tag.
			if (view == null) {
				view = LayoutInflater.from(AskWorkerInfosActivity.this).inflate(
						R.layout.view_worker_comment_item, null);
				vh = new ViewHolder();
				vh.tv_user_tel = (TextView) view.findViewById(R.id.tv_user_tel);
				vh.tv_content = (TextView) view.findViewById(R.id.tv_content);
				vh.tv_settlestate = (TextView) view
						.findViewById(R.id.tv_settlestate);
				vh.starImgOne = (ImageView) view.findViewById(R.id.star_one);
				vh.starImgTwo = (ImageView) view.findViewById(R.id.star_two);
				vh.starImgThree = (ImageView) view.findViewById(R.id.star_three);
				vh.starImgFour = (ImageView) view.findViewById(R.id.star_four);
				vh.starImgFive = (ImageView) view.findViewById(R.id.star_five);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			AskUserComment comment = listAskUserComments.get(position);
			if (comment != null) {
				String mobilenum = comment.mobile;
				// Shows the commenter's name when it is non-empty, and otherwise the phone number
				// as returned by StringUtil.replacePhone.
				String mobile = StringUtil.replacePhone(mobilenum);
				if(!StringUtil.isEmpty(comment.name)){
					vh.tv_user_tel.setText(comment.name);
				}else{
					vh.tv_user_tel.setText(mobile);
				}
				// settlestate 0, 2 and 1 each select one status text (unresolved, resolved,
				// unresolved but helpful); any other value sets no text.
				int settlestate = StringUtil
						.parseInt(comment.settlestate);
				if (settlestate == 0) {
					vh.tv_settlestate.setText("未解决问题");
				} else if (settlestate == 2) {
					vh.tv_settlestate.setText("已解决问题");
				} else if (settlestate == 1) {
					vh.tv_settlestate.setText("未解决问题但有帮助");
				}
				vh.tv_content.setText(comment.message);
				// totalrate goes in steps of two: 2, 4, 6, 8 and 10 give 1 to 5 stars using the
				// star drawable, with star_a for the rest. For 6, stars one to three get star and
				// four and five get star_a; other values set no star images.
				int totalrate = StringUtil.parseInt(comment.totalrate);
				if (totalrate == 2) {
					vh.starImgOne.setBackgroundResource(R.drawable.star);
					vh.starImgTwo.setBackgroundResource(R.drawable.star_a);
					vh.starImgThree.setBackgroundResource(R.drawable.star_a);
					vh.starImgFour.setBackgroundResource(R.drawable.star_a);
					vh.starImgFive.setBackgroundResource(R.drawable.star_a);
				} else if (totalrate == 4) {
					vh.starImgOne.setBackgroundResource(R.drawable.star);
					vh.starImgTwo.setBackgroundResource(R.drawable.star);
					vh.starImgThree.setBackgroundResource(R.drawable.star_a);
					vh.starImgFour.setBackgroundResource(R.drawable.star_a);
					vh.starImgFive.setBackgroundResource(R.drawable.star_a);
				} else if (totalrate == 6) {
					vh.starImgOne.setBackgroundResource(R.drawable.star);
					vh.starImgTwo.setBackgroundResource(R.drawable.star);
					vh.starImgThree.setBackgroundResource(R.drawable.star);
					vh.starImgFour.setBackgroundResource(R.drawable.star_a);
					vh.starImgFive.setBackgroundResource(R.drawable.star_a);
				} else if (totalrate == 8) {
					vh.starImgOne.setBackgroundResource(R.drawable.star);
					vh.starImgTwo.setBackgroundResource(R.drawable.star);
					vh.starImgThree.setBackgroundResource(R.drawable.star);
					vh.starImgFour.setBackgroundResource(R.drawable.star);
					vh.starImgFive.setBackgroundResource(R.drawable.star_a);
				} else if (totalrate == 10) {
					vh.starImgOne.setBackgroundResource(R.drawable.star);
					vh.starImgTwo.setBackgroundResource(R.drawable.star);
					vh.starImgThree.setBackgroundResource(R.drawable.star);
					vh.starImgFour.setBackgroundResource(R.drawable.star);
					vh.starImgFive.setBackgroundResource(R.drawable.star);
				}

			}

			return view;
		}

		/**
		 * Caches one row's views so getView does not repeat findViewById on recycled rows.
		 */
		private class ViewHolder {
			TextView tv_user_tel;
			TextView tv_content;
			ImageView starImgOne;
			ImageView starImgTwo;
			ImageView starImgThree;
			ImageView starImgFour;
			ImageView starImgFive;
			TextView tv_settlestate;
			
		}
	}
	
	/**
	 * Subtracts two from position before indexing list, so position 2 opens list.get(0). Both ids
	 * are parsed from the answer's string fields and sent, together with uid, to the answer
	 * screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, AskWorkerAnswerActivity.class);
		int answerid = StringUtil.parseInt(list.get(position-2).answerid);
		int questionid = StringUtil.parseInt(list.get(position-2).questionid);
		intent.putExtra("answerid",answerid);
		intent.putExtra("questionid",questionid);
		intent.putExtra("useid", uid);
		startActivity(intent);

		
	}
	
	/**
	 * Renders list, the worker's answers, pairing each question's text with the worker's reply and
	 * recycling rows through a ViewHolder.
	 */
	private class WorkerAnswerAdapter extends BaseAdapter {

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
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder vh;
			if (view == null) {
				view = LayoutInflater.from(AskWorkerInfosActivity.this).inflate(
						R.layout.view_worker_info_answer_item, null);
				vh = new ViewHolder();
				vh.worker_user_item_content = (TextView) view
						.findViewById(R.id.worker_user_item_content);
				vh.worker_worker_item_content = (TextView) view
						.findViewById(R.id.worker_worker_item_content);
				vh.lable_ask = (TextView) view.findViewById(R.id.lable_ask);
				vh.lable_answer = (TextView) view.findViewById(R.id.lable_answer);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			AskGetWorkerAnswer answer = list.get(position);
			if (answer != null) {
				vh.worker_user_item_content.setText(answer.askcontent);
				vh.worker_worker_item_content.setText(answer.answercontent);
				// Both labels are made visible for every non-null answer.
				vh.lable_answer.setVisibility(View.VISIBLE);
				vh.lable_ask.setVisibility(View.VISIBLE);
			}
			return view;
		}

		private class ViewHolder {
			TextView worker_user_item_content;
			TextView worker_worker_item_content;
			TextView lable_answer,lable_ask;
			
		}
	}
	
	/**
	 * Handles the profile response: fills the header from the parsed AskWorkerInfo and then starts
	 * the has-comment check.
	 */
	public class AskWorkerPersonInfoHttpCall extends DefaultHttpCallback {
		public AskWorkerPersonInfoHttpCall(Context context) {
			super(context);
		}

		@Override
		public void onResponseFailed(String result) {

			// Any failure only shows a "load failed" toast; the header keeps its layout defaults.
			ToastUtil.showToast(AskWorkerInfosActivity.this, "加载失败");
		}

		@Override
		public void onResponseSuccess(String result) {

			// Stores answerId before anything else, because the HasWorkerComment call at the end
			// of this method sends it.
			mAskWorkerInfo = JsonUtil.toObject(result,
					AskWorkerInfo.class);
			answerId = StringUtil.parseInt(mAskWorkerInfo.answerid);
			
			// A non-empty face URL is loaded through the shared Volley ImageLoader at 100x100,
			// with R.drawable.workers as both placeholder and error image; an empty URL shows that
			// drawable directly.
			if (!StringUtil.isEmpty(mAskWorkerInfo.faceimgurl)) {
				ImageLoader loader = RequestQueueSingleton.getInstance(
						getApplicationContext()).getImageLoader();
				loader.get(mAskWorkerInfo.faceimgurl,
						ImageLoader.getImageListener(worker_infos_image,
								R.drawable.workers, R.drawable.workers), 100, 100);
			} else {
				Bitmap bm = BitmapFactory.decodeResource(
						AskWorkerInfosActivity.this.getResources(),
						R.drawable.workers);
				worker_infos_image.setImageBitmap(bm);
			}
			// The labels and the info block are made visible only once a profile has been parsed.
			worker_recommended_lable.setVisibility(View.VISIBLE);
			worker_high_lable.setVisibility(View.VISIBLE);
			infos_lable1.setVisibility(View.VISIBLE);
			infos_lable2.setVisibility(View.VISIBLE);
			worker_infos_linearLayout1.setVisibility(View.VISIBLE);
			// The title becomes the worker's name followed by the text for "'s evaluations".
			tv_workername.setText(mAskWorkerInfo.name + "的评价");
			worker_infos_name.setText(mAskWorkerInfo.name);
			worker_infos_levl.setText(mAskWorkerInfo.gradename);
			worker_infos_position
					.setText(mAskWorkerInfo.technicaltitle);
			worker_infos_address.setText(mAskWorkerInfo.companyadress);
			worker_infos_department.setText(mAskWorkerInfo.tempcompanyname);

			String evaluation = mAskWorkerInfo.evaluation;
			// The skills section is hidden when the evaluation text is empty and shown with that
			// text otherwise.
			if (StringUtil.isEmpty(evaluation)) {
				ll_skill_content.setVisibility(View.GONE);
			} else {
				ll_skill_content.setVisibility(View.VISIBLE);
				worker_infos_evaluation.setText(evaluation);
			}
			String iscertified = mAskWorkerInfo.iscertified;
			// iscertified "0" hides the certificate badge and "1" shows it; any other value leaves
			// the badge's visibility unchanged.
			if (StringUtil.isSame(iscertified, "0")) {
				worker_infos_certificate.setVisibility(View.GONE);
			} else if (StringUtil.isSame(iscertified, "1")) {
				worker_infos_certificate.setVisibility(View.VISIBLE);
			}
			// Empty recommend and overtop values fall back to fixed texts; overtop always gets a
			// percent sign appended.
			if(StringUtil.isSame(mAskWorkerInfo.recommend, "")){
				worker_recommended_numbers.setText("80");
			}else{
				worker_recommended_numbers.setText(mAskWorkerInfo.recommend);
			}
			if(StringUtil.isSame(mAskWorkerInfo.overtop, "")){
				worker_high_percentage.setText("10%");	
			}else{
				worker_high_percentage.setText(mAskWorkerInfo.overtop+"%");
			}
			
			// Must stay after answerId is assigned above, since the request sends that value.
			HasWorkerComment();

		}
	}
	
	public class HasWorkerCommentCallback extends DefaultHttpCallback {

		public HasWorkerCommentCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			mEvaluteCount = JsonUtil.toObject(result,
					EvaluteCount.class);
			String commentcounts = mEvaluteCount.commentcount;
			 // The comment button appears only when a user is stored, the profile gave a positive
			 // answerId and the reported count parses to 0; in every other case its visibility is
			 // left unchanged.
			 if(user != null && answerId > 0 && !StringUtil.isEmpty(commentcounts)){
				 commentcount = StringUtil.parseInt(commentcounts);
				 if(commentcount == 0){
					 rl_comment.setVisibility(View.VISIBLE);
				 }
			 }
			
		}

	}
	/**
	 * Handles a comments page: replaces or extends listAskUserComments and reports the page result
	 * to lv_comment.
	 */
	private class WorkerCommentHttpCallback extends DefaultHttpCallback {

		public WorkerCommentHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			List<AskUserComment> comments = JsonUtil.toObjectList(result,
					AskUserComment.class);
			// pageIndex is read when the response arrives, so a first-page response replaces the
			// list and later pages append to it.
			if (pageIndex == 1) {
				listAskUserComments.clear();
			}
			
			// setResult and stopLoadMore run only for a non-empty page; an empty page appends
			// nothing and just refreshes the adapter.
			if (comments.size() > 0) {
				lv_comment.setResult(comments.size());
				lv_comment.stopLoadMore();
			}
			listAskUserComments.addAll(comments);
			mCommentAdapter.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			// Only a failure body whose state is "-1" sets a result code: -2 when comments are
			// already listed, -1 when the list is empty. stopLoadMore runs on every failure.
			if (StringUtil.isSame(
					JsonUtil.getJsonValueByKey(result, "state"), "-1")) {
				if (listAskUserComments != null
						&& listAskUserComments.size() > 0) {
					lv_comment.setResult(-2);
				} else {
					lv_comment.setResult(-1);
				}
			}
			lv_comment.stopLoadMore();
		}
	}
	/**
	 * Same paging and failure handling as the comment callback, applied to list and
	 * lv_workeranswer.
	 */
	private class QuestionsHttpCallback extends DefaultHttpCallback {
		public QuestionsHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {

			List<AskGetWorkerAnswer> answers = JsonUtil.toObjectList(
					result, AskGetWorkerAnswer.class);
			if (pageIndex == 1) {
				list.clear();
			}
			
			if (answers.size() > 0) {
				lv_workeranswer.setResult(answers.size());
				lv_workeranswer.stopLoadMore();
			}
			
			list.addAll(answers);
			mAnswerAdapter.notifyDataSetChanged();

		}

		@Override
		public void onResponseFailed(String result) {
			if (StringUtil.isSame(
					JsonUtil.getJsonValueByKey(result, "state"), "-1")) {
				if (list != null
						&& list.size() > 0) {
					lv_workeranswer.setResult(-2);
				} else {
					lv_workeranswer.setResult(-1);
				}
			}
			lv_workeranswer.stopLoadMore();
		}

	}
	
	/**
	 * Analytics page tracking: onPageStart and onResume here are paired with onPageEnd and onPause
	 * in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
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
