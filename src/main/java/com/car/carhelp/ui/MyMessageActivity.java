/*
 * Shows the signed-in user's messages in a paged pull-to-refresh list. getData posts the token,
 * user id, pageSize and the current pageIndex to the message service. MessageHttpCallback parses
 * the reply into Message objects and either replaces (page 1) or extends the shared messages list,
 * which MessageAdapt renders. onRefresh and onLoadMore set pageIndex before calling getData, and
 * the callback reads that same field when the reply arrives. Without a current user nothing is
 * requested.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.Message;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.Utils;
import com.car.carhelp.util.XListView;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的消息
 */
public class MyMessageActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {
	XListView lvMessage;
	TextView tvNoMessage;
	List<Message> messages = new ArrayList<Message>();
	MessageAdapt messageAdapt;
	/**
	 * 1-based page number sent with each request; the callback tests it for 1 to decide between
	 * clearing and appending, so it must still hold the requested page when the reply comes back.
	 */
	int pageIndex = 1;
	int pageSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_message);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		tvNoMessage = (TextView) findViewById(R.id.tv_no_message);
		lvMessage = (XListView) findViewById(R.id.lv_server_list);
		messageAdapt = new MessageAdapt();
		lvMessage.setAdapter(messageAdapt);
		lvMessage.setPullRefreshEnable(true);
		lvMessage.setPullLoadEnable(true);
		lvMessage.setXListViewListener(this);
		getData();
	}

	/**
	 * Posts a request for page pageIndex; returns silently when no user is logged in, leaving the
	 * list as it is.
	 */
	private void getData() {
		User user = DataUtil.findCurrentUser(this);
		if (user == null) {
			return;
		}
		ApiCaller apiCaller = new ApiCaller(new MessageHttpCallback(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", user.token);
		textFields.put("userId", user.id);
		textFields.put("pageSize", pageSize);
		textFields.put("pageIndex", pageIndex);
		RequestEntity entity = new RequestEntity(
				"http://www.service-host.example:10000/entranceservice.asmx/GetUserMessages", HttpMethod.POST, textFields);
		apiCaller.call(entity);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rl_back) {
			finish();
		}
	}

	@Override
	public void onRefresh() {
		pageIndex = 1;
		getData();
		// The pull header is ended as soon as the request is sent; the rows themselves change
		// later in MessageHttpCallback.
		lvMessage.stopRefresh();
		lvMessage.setRefreshTime(Utils.getCurrentTime());
	}

	@Override
	public void onLoadMore() {
		// Moves to the next page, e.g. after page 1 this requests pageIndex 2 and its messages are
		// appended to the existing rows.
		pageIndex++;
		getData();
	}

	class MessageHttpCallback extends DefaultHttpCallback {

		public MessageHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			List<Message> list = JsonUtil.toObjectList(result, Message.class);
			// Page 1 means a refresh, so earlier rows are dropped before the new ones are added.
			if (pageIndex == 1) {
				messages.clear();
			}
			messages.addAll(list);
			// Tells the list how many rows this page returned.
			lvMessage.setResult(list.size());
			lvMessage.stopLoadMore();
			messageAdapt.notifyDataSetChanged();
			tvNoMessage.setVisibility(View.GONE);
		}

		@Override
		public void onResponseFailed(String result) {
			// Only a reply whose "state" is "-1" changes the footer and empty label: -2 when
			// messages are already shown, -1 and the no-message label when the list is empty.
			if (StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"), "-1")) {
				lvMessage.setResult(messages.size() > 0 ? -2 : -1);
				tvNoMessage.setVisibility(messages.size() > 0 ? View.GONE : View.VISIBLE);
			}
			// Load-more is ended on every failure, whatever the state.
			lvMessage.stopLoadMore();
		}
	}

	class MessageAdapt extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MyMessageActivity.this).inflate(R.layout.view_my_message_item, null);
			}
			Message message = messages.get(position);
			((TextView) convertView.findViewById(R.id.tv_xitong)).setText(message.sendfrom);
			((TextView) convertView.findViewById(R.id.tv_content)).setText(message.messagecontent);
			((TextView) convertView.findViewById(R.id.tv_message_time)).setText(message.createtime);
			return convertView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking started here is ended in onPause under the same page name.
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
