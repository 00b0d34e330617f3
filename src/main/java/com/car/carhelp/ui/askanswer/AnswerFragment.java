/*
 * Shows a paged, pull-to-refresh list of questions inside MainActivity, with tiles that open
 * search, asking and the user's own questions. Each onResume reloads the stored user, derives
 * currentUserID (0 when logged out) and calls onRefresh. After a two-second delay, onRefresh
 * resets pageIndex to 1 and calls getData. getData posts the paging fields, and
 * AllQuestionsHttpCallback clears listModels on page 1, appends the parsed page and notifies
 * SoanswerAdapter. The adapter draws each row from listModels and picks which reply views to show
 * from the user type, the question's owner and its reply count.
 */
package com.car.carhelp.ui.askanswer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.car.carhelp.bean.AskQuestionList;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.ConnectivityUtil;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.image.util.CircleImageView;
import com.car.carhelp.ui.MainActivity;
import com.car.carhelp.ui.MyUserQuestionActivity;
import com.car.carhelp.ui.MyWorkAnswer;
import com.car.carhelp.util.ImageLoader;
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

public class AnswerFragment extends Fragment implements View.OnClickListener,
		XListView.IXListViewListener {

	private LinearLayout ll_askanswer_so;
	private LinearLayout ll_askanswer_ask;
	private LinearLayout ll_askanswer_myquestion;
	View view;
	/**
	 * Set in onAttach and used in onResume, so the fragment can only be attached to a
	 * MainActivity.
	 */
	MainActivity mActivity;
	User user;
	int currentUserID;
	private XListView lv_soanswer;
	private SoanswerAdapter mAdapter;
	/**
	 * Shared by the adapter, the click handlers and the HTTP callback; each page of results is
	 * appended here.
	 */
	private List<AskQuestionList> listModels = new ArrayList<AskQuestionList>();
	int pageSize = 10;
	/**
	 * The one-based page to request next; onRefresh sets it to 1 and onLoadMore increments it.
	 */
	int pageIndex = 1;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any other host activity fails at once, since onResume relies on mActivity.
		if (!(activity instanceof MainActivity))
			throw new ClassCastException(
					"The attached Activity is not a instance of MainActivity");
		mActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_answer, null);
		init();
		return view;
	}

	private void init() {
		lv_soanswer = (XListView) view.findViewById(R.id.lv_askanswer);
		ll_askanswer_so = (LinearLayout) view.findViewById(R.id.ll_askanswer_so);
		ll_askanswer_ask = (LinearLayout) view.findViewById(R.id.ll_askanswer_ask);
		ll_askanswer_myquestion = (LinearLayout) view.findViewById(R.id.ll_askanswer_myquestion);
		ll_askanswer_ask.setOnClickListener(this);
		ll_askanswer_myquestion.setOnClickListener(this);
		ll_askanswer_so.setOnClickListener(this);
        RelativeLayout rl_back=(RelativeLayout)view.findViewById(R.id.rl_back);
        rl_back.setOnClickListener(this);
		// The adapter, pull-to-refresh, load-more and the list listener are set up only the first
		// time a view is built for this fragment instance.
		if (mAdapter == null) {
			mAdapter = new SoanswerAdapter();
			lv_soanswer.setAdapter(mAdapter);
			lv_soanswer.setPullRefreshEnable(true);
			lv_soanswer.setPullLoadEnable(true);
			lv_soanswer.setXListViewListener(this);
		}
		
		lv_soanswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(getActivity(), AskInfoActivity.class);
				// the list header occupies position 0
				String questionId = String.valueOf(listModels.get(position - 1).id);
				intent.putExtra("id", questionId);
				startActivity(intent);
			}
		});
	}
	
	private void getData() {
		// The request is skipped when the fragment is detached, because both the connectivity
		// check and the callback need an activity.
		if(getActivity()==null)return;
		if(!ConnectivityUtil.isOnline(getActivity()))
		{
			// When offline, the load-more footer is stopped and no request is made, so listModels
			// keeps its current rows.
			lv_soanswer.stopLoadMore();
			return;
		}
		ApiCaller apiCaller = new ApiCaller(new AllQuestionsHttpCallback(getActivity()));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("rangType", 0);
		textFields.put("searchContent", "");
		textFields.put("pageSize", pageSize);
		textFields.put("pageIndex", pageIndex);
		// This is 0 when no user is logged in, and the request is still sent.
		textFields.put("currentUserID", currentUserID);
		RequestEntity entity = new RequestEntity(
				"http://www.carhelp-api.example:10000/entranceservice.asmx/SearchQuestions",
				HttpMethod.POST, textFields);
		apiCaller.call(entity);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			MainActivity.sendToIndexFragmen();
			break;
		case R.id.ll_askanswer_so:
			Intent intent = new Intent(getActivity(), AskSoAnswerActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_askanswer_ask:
			Intent intent2 = new Intent(getActivity(), AskQuestionsActivity.class);
			startActivity(intent2);
			break;
		case R.id.ll_askanswer_myquestion:
			// A logged-out user only gets a toast, and a user whose type matches neither string
			// resource gets no response at all.
			if (user == null) {
				ToastUtil.showmToast(getActivity(), "请先登录", 500);
			} else {
				if (user.type.equals(getString(R.string.maintenace))) {
					Intent intent3 = new Intent(getActivity(), MyWorkAnswer.class);
					intent3.putExtra("type", getResources()
							.getString(R.string.maintenace));
					startActivity(intent3);
				} else if (user.type.equals(getString(R.string.app))) {
					Intent intent4 = new Intent(getActivity(), MyUserQuestionActivity.class);
					startActivity(intent4);
				}
			}
			break;
		}

	}
	
	/**
	 * Stops the pull-to-refresh header and stamps it with the current time; onRefresh and
	 * onLoadMore both call it right after getData.
	 */
	private void onLoad() {
		lv_soanswer.stopRefresh();
		String time = Utils.getCurrentTime();
		lv_soanswer.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// postDelayed runs the Runnable on the UI thread, so pageIndex and the fetch are only
		// touched there.
		lv_soanswer.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex = 1;
				getData();
				onLoad();
			}
		}, 2000L);
	}

	@Override
	public void onLoadMore() {
		lv_soanswer.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Page 1 becomes 2, and so on; each call sends the new index together with
				// pageSize 10.
				pageIndex++;
				getData();
				onLoad();
			}
		}, 2000L);
	}
	
	private class AllQuestionsHttpCallback extends DefaultHttpCallback {

		public AllQuestionsHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {

			List<AskQuestionList> questionList = JsonUtil.toObjectList(result,
					AskQuestionList.class);
			// Page 1 means a refresh, so the earlier rows are dropped before the new ones are
			// appended.
			if (pageIndex == 1) {
				listModels.clear();
			}
			// An empty page skips setResult and stopLoadMore and only triggers a redraw.
			if (questionList.size() > 0) {
				lv_soanswer.setResult(questionList.size());
				lv_soanswer.stopLoadMore();
			}
			listModels.addAll(questionList);
			mAdapter.notifyDataSetChanged();

		}

		@Override
		public void onResponseFailed(String result) {
			// A "-1" state sets the list's result to -2 when rows are already shown and to -1 when
			// the list is empty; any other failure only stops load-more.
			if (StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"),
					"-1")) {
				if (listModels != null && listModels.size() > 0) {
					lv_soanswer.setResult(-2);
				} else {
					lv_soanswer.setResult(-1);
				}
			}
			lv_soanswer.stopLoadMore();

		}

	}

	private class SoanswerAdapter extends BaseAdapter {
		
		/**
		 * The image loader and the placeholder bitmap are created once per adapter and shared by
		 * every row.
		 */
		private ImageLoader mImageLoader=new ImageLoader(getActivity());
		Bitmap bm = BitmapFactory.decodeResource(getResources(),
				R.drawable.user);

		private class ViewHolder {
			CircleImageView askanswer_iv;
			TextView askanswer_telnumber, askanswer_time, askanswer_content,
					car_models, answer_count;
			TextView askanswer_answer, label;
			TextView askanswer_workerappeding, askanswer_workeransweragain;
			ImageView ask_answera;
		}

		@Override
		public int getCount() {
			return listModels.size();
		}

		@Override
		public Object getItem(int position) {

			return listModels.get(position);
		}

		@Override
		public long getItemId(final int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder vh = null;
			// A recycled row reuses the views cached in its tag, and only new rows inflate the
			// layout and look them up.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.view_askanswer_item, null);
				vh = new ViewHolder();
				vh.askanswer_iv = (CircleImageView) convertView
						.findViewById(R.id.askanswer_iv);
				vh.askanswer_telnumber = (TextView) convertView
						.findViewById(R.id.askanswer_telnumber);
				vh.askanswer_time = (TextView) convertView
						.findViewById(R.id.askanswer_time);
				vh.askanswer_content = (TextView) convertView
						.findViewById(R.id.askanswer_content);
				vh.car_models = (TextView) convertView
						.findViewById(R.id.car_models);
				vh.answer_count = (TextView) convertView
						.findViewById(R.id.answer_count);
				vh.askanswer_answer = (TextView) convertView
						.findViewById(R.id.askanswer_answer);
				vh.label = (TextView) convertView.findViewById(R.id.label);
				vh.ask_answera = (ImageView) convertView
						.findViewById(R.id.ask_answera);
				vh.askanswer_workerappeding = (TextView) convertView
						.findViewById(R.id.askanswer_workerappeding);
				vh.askanswer_workeransweragain = (TextView) convertView
						.findViewById(R.id.askanswer_workeransweragain);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			AskQuestionList question = listModels.get(position);
			   if(question!=null){
					   // The placeholder is set first so a recycled row never keeps another
					   // question's avatar; a non-empty URL then loads the real image over it.
					   vh.askanswer_iv.setImageBitmap(bm);
					   if(!StringUtil.isEmpty(question.faceimgurl)){
						   mImageLoader.DisplayImage(question.faceimgurl, vh.askanswer_iv,
								false);
					   }
					   // When username is empty, the name shown falls back to the mobile number
					   // passed through replacePhone.
					   if(!StringUtil.isEmpty(question.username)){
							vh.askanswer_telnumber.setText(question.username);
						}else{
							String mobilenum=question.mobile;
							if (!StringUtil.isEmpty(mobilenum)){
								String mobile=StringUtil.replacePhone(mobilenum);
								vh.askanswer_telnumber.setText(mobile);
							}
						}
						vh.askanswer_time.setText(StringUtil.dateBetween(question.createtime));
						vh.askanswer_content.setText(question.content);
						vh.label.setVisibility(View.VISIBLE);
						vh.ask_answera.setVisibility(View.VISIBLE);
						vh.car_models.setText(question.questionlabel);
						// The reply count gets the suffix 条回答, so 3 is shown as "3条回答".
						vh.answer_count.setText(new StringBuilder(String
							.valueOf(question.replyqty)).append("条回答").toString());
			  }
			// A missing or unparsable hasreply counts as 0, meaning no reply yet.
			int hasreply = StringUtil.parseInt(question.hasreply, 0);
			if (user == null) {
				vh.askanswer_answer.setVisibility(View.GONE);
				vh.askanswer_workerappeding.setVisibility(View.GONE);
				vh.askanswer_workeransweragain.setVisibility(View.GONE);
			} else {
				// A maintenance user looking at someone else's question sees the answer button
				// while hasreply is 0, and the answer-again view once it is above 0.
				if (user.type.equals("Maintenace")
						&& !StringUtil.isSame(String.valueOf(currentUserID), question.userid)) {
					if (hasreply == 0) {
						vh.askanswer_answer.setVisibility(View.VISIBLE);
						vh.askanswer_workerappeding.setVisibility(View.GONE);
						vh.askanswer_workeransweragain.setVisibility(View.GONE);
					} else if (hasreply > 0) {
						vh.askanswer_answer.setVisibility(View.GONE);
						vh.askanswer_workerappeding.setVisibility(View.GONE);
						vh.askanswer_workeransweragain
								.setVisibility(View.VISIBLE);
					}
				} else if (user.type.equals("Maintenace")
						&& StringUtil.isSame(String.valueOf(currentUserID), question.userid)) {
					// On a maintenance user's own question, only the workerappeding view is shown.
					vh.askanswer_answer.setVisibility(View.GONE);
					vh.askanswer_workerappeding.setVisibility(View.VISIBLE);
					vh.askanswer_workeransweragain.setVisibility(View.GONE);
				} else if (user.type.equals("App")) {
					// App users see none of the three reply views.
					vh.askanswer_answer.setVisibility(View.GONE);
					vh.askanswer_workerappeding.setVisibility(View.GONE);
					vh.askanswer_workeransweragain.setVisibility(View.GONE);
				}
			}
			// This handler reads listModels at the adapter position with no header offset, unlike
			// the list's item click.
			vh.askanswer_answer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), AskInfoActivity.class);
					String questionId = String.valueOf(listModels.get(position).id);
					intent.putExtra("id", questionId);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.getcurrentPosition();
		// The user is reloaded on every resume, so a login or logout made elsewhere changes
		// currentUserID and the row buttons.
		user = DataUtil.findCurrentUser(getActivity());
		if (user == null) {
			currentUserID = 0;
		} else if (user != null) {
			currentUserID = StringUtil.parseInt(user.id);
		}
		// Every return to the fragment reloads page 1 after the refresh delay.
		onRefresh();
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the "MainScreen" page that was started in onResume.
		MobclickAgent.onPageEnd("MainScreen");
	}
	

}
