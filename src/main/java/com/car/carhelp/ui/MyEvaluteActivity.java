/*
 * Shows the current user's comments as a paged, pull-to-refresh list and opens a detail screen
 * when a row is tapped. onRefresh and onLoadMore each post a task that runs 2 seconds later, sets
 * pageIndex and calls getData, which posts the user id, token, page size and page index.
 * MyEvaluteHttpCallback parses the reply into MyEvalute rows and writes them into the shared
 * myEvalutes list. MyEvaluteAdapt renders rows straight from that same list. Page 1 replaces the
 * list and later pages append to it.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.MyEvalute;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.ui.askanswer.AskWorkerInfosActivity;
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

public class MyEvaluteActivity extends Activity implements View.OnClickListener,
		XListView.IXListViewListener {
	XListView lv;
	int pageSize = 10;
	/**
	 * 1-based page counter. Refresh resets it to 1 and load-more increments it. The response
	 * callback reads it to decide between replacing and appending.
	 */
	int pageIndex = 1;
	/**
	 * Backing list shared by the adapter and the click handler. Only the success callback changes
	 * it.
	 */
	List<MyEvalute> myEvalutes = new ArrayList<MyEvalute>();
	MyEvaluteAdapt evaluteAdapt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_evalute);

		lv = (XListView) findViewById(R.id.lv_my_evalute);
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);

		evaluteAdapt = new MyEvaluteAdapt();
		// Schedules the first load. lv must already be assigned here because onRefresh posts its
		// task through lv.
		onRefresh();

		lv.setAdapter(evaluteAdapt);
		lv.setPullRefreshEnable(true);
		lv.setPullLoadEnable(true);
		lv.setXListViewListener(this);

		rlBack.setOnClickListener(this);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position is offset by the list header
				MyEvalute myEvalute = myEvalutes.get(position - 1);
				// The row's type picks the screen. "1" opens the server detail with servertermid
				// as a string extra, "3" opens worker info with it parsed to an int, and "4" opens
				// the shop detail. Any other type ignores the tap.
				if (StringUtil.isSame("1", myEvalute.type)) {
					Intent intent = new Intent(MyEvaluteActivity.this,
							ServerDetailActivity.class);
					intent.putExtra("id", myEvalute.servertermid);
					startActivity(intent);
				} else if (StringUtil.isSame("3", myEvalute.type)) {
					Intent intent = new Intent(MyEvaluteActivity.this, AskWorkerInfosActivity.class);
					int workerid = StringUtil.parseInt(myEvalute.servertermid);
					intent.putExtra("workerid", workerid);
					startActivity(intent);
				} else if (StringUtil.isSame("4", myEvalute.type)) {
					Intent intent = new Intent(MyEvaluteActivity.this, ShopDetailActivity.class);
					intent.putExtra("id", myEvalute.servertermid);
					startActivity(intent);
				}
			}
		});
	}

	private void getData() {
		User user = DataUtil.findCurrentUser(MyEvaluteActivity.this);
		// Without a stored user no request is sent, so the list keeps its current contents.
		if (user != null) {
			ApiCaller call = new ApiCaller(new MyEvaluteHttpCallback(
					getApplicationContext()));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("userId", user.id);
			textFields.put("token", user.token);
			textFields.put("pageSize", pageSize);
			textFields.put("pageIndex", pageIndex);
			RequestEntity entity = new RequestEntity(
					"http://www.carservice.example:10000/entranceservice.asmx/GetUserComments",
					HttpMethod.POST, textFields);
			call.call(entity);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;

		default:
			break;
		}
	}

	class MyEvaluteAdapt extends BaseAdapter {

		@Override
		public int getCount() {
			return myEvalutes.size();
		}

		@Override
		public Object getItem(int position) {
			return myEvalutes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.view_my_evalute_item, null);
				viewHolder.tvServerName = (TextView) convertView
						.findViewById(R.id.tv_server_name);
				viewHolder.tvEaluteDate = (TextView) convertView
						.findViewById(R.id.tv_ealute_date);
				viewHolder.tvEvaluteContent = (TextView) convertView
						.findViewById(R.id.tv_evalute_content);
				viewHolder.tvAttitude = (TextView) convertView
						.findViewById(R.id.tv_attitude);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			MyEvalute myEvalute = myEvalutes.get(position);
			// A pleasedstate that parses to 1 shows the nopleasedstate text; any other parsed
			// value shows the pleasedstate text.
			if (viewHolder != null && myEvalute != null) {
				if (StringUtil.parseInt(myEvalute.pleasedstate) == 1) {
					viewHolder.tvAttitude.setText(getResources().getString(R.string.nopleasedstate));
				} else {
					viewHolder.tvAttitude.setText(getResources().getString(R.string.pleasedstate));
				}
				viewHolder.tvServerName.setText(myEvalute.termname);
				viewHolder.tvEaluteDate.setText(myEvalute.createtime);
				viewHolder.tvEvaluteContent.setText(myEvalute.message);
			}
			return convertView;
		}

		class ViewHolder {
			TextView tvServerName, tvEaluteDate, tvEvaluteContent, tvAttitude;
		}
	}

	/**
	 * Runs right after getData returns, so the refresh header stops and the time is stamped before
	 * the response arrives.
	 */
	private void onLoad() {
		lv.stopRefresh();
		String time = Utils.getCurrentTime();
		lv.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {

		lv.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The reset must happen before getData so the request asks for page 1 and the
				// callback clears the old rows.
				pageIndex = 1;
				getData();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		lv.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The increment happens before the request. For example, after the first page,
				// load-more asks for page 2.
				pageIndex += 1;
				getData();
				onLoad();
			}
		}, 2000);
	}

	private class MyEvaluteHttpCallback extends DefaultHttpCallback {

		public MyEvaluteHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			List<MyEvalute> evalutes = JsonUtil.toObjectList(result,
					MyEvalute.class);
			// A page-1 reply replaces the old rows, so a refresh does not duplicate entries.
			if (pageIndex == 1) {
				myEvalutes.clear();
			}
			// The row count is reported and the footer stopped only when the page has rows.
			if (evalutes.size() > 0) {
				lv.setResult(evalutes.size());
				lv.stopLoadMore();
			}
			myEvalutes.addAll(evalutes);
			evaluteAdapt.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			String state = JsonUtil.getJsonValueByKey(result, "state");
			// A state of "-1" reports -2 when rows are already shown and -1 when the list is
			// empty. Other failures only stop the footer.
			if (StringUtil.isSame(state, "-1")) {
				if (myEvalutes != null && myEvalutes.size() > 0) {
					lv.setResult(-2);
				} else {
					lv.setResult(-1);
				}
			}
			lv.stopLoadMore();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page statistics are started here and ended in onPause, so the two calls stay paired.
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
