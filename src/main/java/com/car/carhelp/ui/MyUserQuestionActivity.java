/*
 * Lists the current user's questions in a pull-to-refresh, load-more XListView, ten per page.
 * getData posts the user id, token, page size and page index. MyUserQuestionHttpCallback replaces
 * the shared questions list for page 1 or appends to it for later pages, then notifies
 * MyQuestionAdapt, which draws its rows from that same list. onRefresh resets pageIndex to 1 and
 * onLoadMore raises it by one, each after a 2-second delay. Tapping a row opens AskInfoActivity
 * with that question's id. The ask button first stores a "myquestion" marker in AppContext.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.GetUserQuestions;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.ui.askanswer.AskInfoActivity;
import com.car.carhelp.ui.askanswer.AskQuestionsActivity;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.Utils;
import com.car.carhelp.util.XListView;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户问答
 */
public class MyUserQuestionActivity extends Activity implements View.OnClickListener,XListView.IXListViewListener {
	AppContext appContext;
	/**
	 * One-based page number that is sent to the server.
	 */
	int pageIndex = 1;
	int pageSize = 10;
	MyQuestionAdapt myQuestionAnswer;
	XListView lvAnswer;
	LinearLayout layoutHasNo;
	/**
	 * Shared by the adapter and the callback, and kept in the order the pages arrived.
	 */
	List<GetUserQuestions> questions = new ArrayList<GetUserQuestions>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		setContentView(R.layout.activity_user_question);
		getData();
		appContext = (AppContext) getApplicationContext();
		lvAnswer = (XListView) findViewById(R.id.lv_answer);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		layoutHasNo = (LinearLayout) findViewById(R.id.layout_has_no_question);
		ImageView ivAsk = (ImageView) findViewById(R.id.iv_ask);
		myQuestionAnswer = new MyQuestionAdapt();
		lvAnswer.setAdapter(myQuestionAnswer);
		lvAnswer.setPullRefreshEnable(true);
		lvAnswer.setPullLoadEnable(true);
		lvAnswer.setXListViewListener(this);
		ivAsk.setOnClickListener(this);
		rlBack.setOnClickListener(this);
		lvAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MyUserQuestionActivity.this,AskInfoActivity.class);
				// XListView counts its header row in the position, so 1 is subtracted. Tapping the
				// first question gives position 1, which is index 0.
				String questionId = questions.get(position -1 )
						.id;
				intent.putExtra("id", questionId);
				startActivity(intent);
			}
		});
	}
	private void getData() {
		User user = DataUtil.findCurrentUser(this);
		if (user != null) {
			ApiCaller apiCaller = new ApiCaller(new MyUserQuestionHttpCallback(
					getApplicationContext()));
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("userId", user.id);
			map.put("token", user.token);
			map.put("pageSize", pageSize);
			map.put("pageIndex", pageIndex);
			RequestEntity requestEntity = new RequestEntity(
					"http://www.service-host.example:10000/entranceservice.asmx/GetUserQuestions", HttpMethod.POST, map);
			apiCaller.call(requestEntity);
		}
	}

	@Override
	public void onClick(View v) {
		Intent bnQuestionIntent;
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.iv_ask:
			// Leaves a marker in the application context before the ask screen opens.
			appContext.put("myquestion", "myquestion");
			bnQuestionIntent = new Intent(MyUserQuestionActivity.this,AskQuestionsActivity.class);
			startActivity(bnQuestionIntent);
			break;
		default:
			break;
		}
	}
	/**
	 * Stops the refresh indicator and stamps the current time. It runs right after the request is
	 * issued, not when the reply arrives.
	 */
	private void onLoad() {
		lvAnswer.stopRefresh();
		String time = Utils.getCurrentTime();
		lvAnswer.setRefreshTime(time);
	}
	@Override
	public void onRefresh() {
		// After a 2-second delay, reloads from the first page.
		lvAnswer.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex = 1;
				getData();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		lvAnswer.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The index is raised before the request, so after the first page a load-more asks
				// for page 2.
				pageIndex++;
				getData();
				onLoad();
			}
		}, 2000);
	}

	private class MyUserQuestionHttpCallback extends DefaultHttpCallback {
		public MyUserQuestionHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			List<GetUserQuestions> items = JsonUtil.toObjectList(result,
					GetUserQuestions.class);
			// A page-1 reply always clears the list, even when it contains no items.
			if (pageIndex == 1) {
				questions.clear();
			}
			// The list is told how many new items arrived, and only when there is at least one.
			// The failure path passes -2 instead.
			if (items != null && items.size() > 0) {
				lvAnswer.setResult(items.size());
				lvAnswer.stopLoadMore();
			}
			if (items != null) {
				questions.addAll(items);
			}
			myQuestionAnswer.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			 // Only state "-1" is handled. If questions are already shown, the list gets -2 and
			 // stops loading; otherwise the list is hidden and the empty-state layout is shown.
			 // Any other failure leaves the screen unchanged.
			 String state = JsonUtil.getJsonValueByKey(result, "state");
			 if (StringUtil.isSame(state, "-1")) {
			 if (questions != null && questions.size() > 0) {
			 lvAnswer.setResult(-2);
			 lvAnswer.stopLoadMore();
			 }else {
			 lvAnswer.setVisibility(View.GONE);
			 layoutHasNo.setVisibility(View.VISIBLE);
			 }
			 }
		}
	}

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
	
	class MyQuestionAdapt extends BaseAdapter {
		@Override
		public int getCount() {
			return questions.size();
		}

		@Override
		public Object getItem(int position) {
			return questions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id, so the position is used.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows reuse the ViewHolder stored in their tag, which avoids repeated view
			// lookups.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.view_my_question_item, null);
				viewHolder.tvMyAnswer = (TextView) convertView
						.findViewById(R.id.tv_my_answer);
				viewHolder.tvAnswerTime = (TextView) convertView
						.findViewById(R.id.tv_answer_time);
				viewHolder.tvAnswerCount = (TextView) convertView
						.findViewById(R.id.tv_answer_count);
				viewHolder.tvIsNewQuestion = (TextView) convertView
						.findViewById(R.id.tv_isNewQuestion);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			GetUserQuestions myQuestion = questions.get(position);
			viewHolder.tvMyAnswer.setText(myQuestion.content);
			viewHolder.tvAnswerTime.setText(myQuestion.createtime);
			// The count is shown only when replayqty is non-empty, for example "3" becomes
			// "共3条回答". Otherwise it is hidden so a recycled row does not keep another question's
			// count.
			if (!StringUtil.isEmpty(myQuestion.replayqty)) {
				viewHolder.tvAnswerCount.setText("共"+myQuestion.replayqty+"条回答");
				viewHolder.tvAnswerCount.setVisibility(View.VISIBLE);
			}else {
				viewHolder.tvAnswerCount.setVisibility(View.GONE);
			}
			// The new-reply marker appears only when hasnewreplay is exactly "1". Both branches
			// set visibility because rows are recycled.
			if (StringUtil.isSame("1", myQuestion.hasnewreplay)) {
				viewHolder.tvIsNewQuestion.setVisibility(View.VISIBLE);
			}else {
				viewHolder.tvIsNewQuestion.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			TextView tvMyAnswer, tvAnswerTime, tvAnswerCount,tvIsNewQuestion;
		}
	}
}
