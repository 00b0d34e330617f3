/*
 * Shows paged search results for a keyword received in the "key" argument. getData posts the
 * keyword, page size, page index and user id to the SearchQuestions service.
 * SearchQuestionsHttpCallback parses the reply into AskQuestionList items, replaces list on page 1
 * or appends to it otherwise, and tells the adapter to redraw. Pull-to-refresh resets pageIndex to
 * 1 and load-more increments it, each after a two-second delay. The adapter, the callback and the
 * pull handlers share list, pageIndex and lv_soso_result, and a tapped row opens AskInfoActivity
 * for that question's id.
 */
package com.car.carhelp.ui.askanswer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.AskQuestionList;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.image.util.CircleImageView;
import com.car.carhelp.util.ImageLoader;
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

public class AskSoResultFragment extends Fragment implements
		AdapterView.OnItemClickListener, XListView.IXListViewListener {
	View view;
	XListView lv_soso_result;
	String keywords;
	private AskSoResuletAdapter mAdapter;
	// 定义问答列表
	private List<AskQuestionList> list = new ArrayList<AskQuestionList>();
	int pageSize = 10;
	/**
	 * Starts at 1; the callback treats page 1 as a fresh result set and any higher page as items
	 * to append.
	 */
	int pageIndex = 1;
	User user;
	int currentUserID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_askso_result, null);
		Bundle bundle = getArguments();
		if (bundle != null) {
			keywords = bundle.getString("key");
		}
		user = DataUtil.findCurrentUser(getActivity());
		// With no signed-in user the request sends currentUserID 0.
		if (user == null) {
			currentUserID = 0;
		} else if (user != null) {
			currentUserID = StringUtil.parseInt(user.id);
		}
		// getData runs before init, yet its callback uses lv_soso_result and mAdapter, which only
		// init assigns.
		getData();
		init();
		return view;
	}

	private void init() {
		lv_soso_result = (XListView) view.findViewById(R.id.lv_soso_result);
		if (mAdapter == null) {
			mAdapter = new AskSoResuletAdapter();
			lv_soso_result.setAdapter(mAdapter);
			lv_soso_result.setPullRefreshEnable(true);
			lv_soso_result.setPullLoadEnable(true);
			lv_soso_result.setXListViewListener(this);
		}
		lv_soso_result.setOnItemClickListener(this);
	}

	private void getData() {
		ApiCaller apiCaller = new ApiCaller(new SearchQuestionsHttpCallback(
				getActivity()));
		Map<String, Object> textFields = new HashMap<String, Object>();
		// These names and values form the POST body; keywords stays null when the fragment got no
		// arguments.
		textFields.put("rangType", 0);
		textFields.put("searchContent", keywords);
		textFields.put("pageSize", pageSize);
		textFields.put("pageIndex", pageIndex);
		textFields.put("currentUserID", currentUserID);
		RequestEntity entity = new RequestEntity(
				"http://service.example:10000/entranceservice.asmx/SearchQuestions",
				HttpMethod.POST, textFields);
		apiCaller.call(entity);
	}

	private class AskSoResuletAdapter extends BaseAdapter {

		private class ViewHolder {
			CircleImageView soso_result_image;
			TextView soso_result_tel, soso_result_time, soso_result_content,
					soso_car_models, soso_count, label;
			ImageView soso_answera;
		}

		/**
		 * One loader per adapter, shared by every row.
		 */
		private ImageLoader mImageLoader = new ImageLoader(getActivity());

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

		/**
		 * The default avatar is decoded once when the adapter is built and is reused by every row.
		 */
		Bitmap bm = BitmapFactory.decodeResource(getResources(),
				R.drawable.user);

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder vh;
			// Rows are recycled: a view is inflated and its children cached in a ViewHolder tag
			// only when convertView is null.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.view_ask_soso_result, null);
				vh = new ViewHolder();
				vh.soso_result_image = (CircleImageView) view
						.findViewById(R.id.soso_result_image);
				vh.soso_result_tel = (TextView) view
						.findViewById(R.id.soso_result_tel);
				vh.soso_result_time = (TextView) view
						.findViewById(R.id.soso_result_time);
				vh.soso_result_content = (TextView) view
						.findViewById(R.id.soso_result_content);
				vh.soso_car_models = (TextView) view
						.findViewById(R.id.soso_car_lable);
				vh.soso_count = (TextView) view.findViewById(R.id.soso_count);
				vh.label = (TextView) view.findViewById(R.id.label);
				vh.soso_answera = (ImageView) view
						.findViewById(R.id.soso_answera);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			AskQuestionList question = list.get(position);
			if (question != null) {
				// Setting the default first clears a recycled row's earlier picture; a non-empty
				// faceimgurl is then handed to the loader.
				vh.soso_result_image.setImageBitmap(bm);
				// 头像设置
				if (!StringUtil.isEmpty(question.faceimgurl)) {
					mImageLoader.DisplayImage(question.faceimgurl,
							vh.soso_result_image, false);
				}

				String mobilenum = question.mobile;
				String mobile = StringUtil.replacePhone(mobilenum);
				// The name falls back to the phone text from StringUtil.replacePhone when username
				// is empty.
				if (!StringUtil.isEmpty(question.username)) {
					vh.soso_result_tel.setText(question.username);
				} else {
					vh.soso_result_tel.setText(mobile);
				}

				vh.soso_answera.setVisibility(View.VISIBLE);
				vh.label.setVisibility(View.VISIBLE);
				vh.soso_result_time.setText(StringUtil
						.dateBetween(question.createtime));

				// 关键字变色
				SpannableStringBuilder content = StringUtil.putstr(keywords,
						question.content);
				vh.soso_result_content.setText(content);
				vh.soso_car_models.setText(question.questionlabel);
				// For replyqty 3 this shows "3条回答".
				vh.soso_count.setText(question.replyqty + "条回答");
			}
			return view;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(), AskInfoActivity.class);
		// The position is reduced by one before indexing list, so list row 1 maps to element 0.
		String questionId = String.valueOf(list.get(position - 1).id);
		intent.putExtra("id", questionId);
		startActivity(intent);
	}

	private class SearchQuestionsHttpCallback extends DefaultHttpCallback {
		public SearchQuestionsHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			List<AskQuestionList> questions = JsonUtil.toObjectList(result,
					AskQuestionList.class);
			// Page 1 replaces the list and later pages append; an empty page adds nothing and
			// skips both setResult and stopLoadMore.
			if (pageIndex == 1) {
				list.clear();
			}
			if (questions.size() > 0) {
				lv_soso_result.setResult(questions.size());
				lv_soso_result.stopLoadMore();
			}
			list.addAll(questions);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			if (StringUtil.isSame(
					JsonUtil.getJsonValueByKey(result, "state"), "-1")) {
				if (list == null || list.size() <= 0) {
					lv_soso_result.setResult(-1);
				} else {
					lv_soso_result.setResult(-2);
				}
			}
			lv_soso_result.stopLoadMore();
		}
	}

	/**
	 * 停止刷新并设置刷新时间
	 */
	private void onLoad() {
		lv_soso_result.stopRefresh();
		String time = Utils.getCurrentTime();
		lv_soso_result.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// The reload runs two seconds later on the UI thread, and onLoad stops the header right
		// after the request is sent rather than when its response arrives.
		lv_soso_result.postDelayed(new Runnable() {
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
		lv_soso_result.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Incrementing before getData requests the next page, and the callback then
				// appends because the index is above 1.
				pageIndex++;
				getData();
				onLoad();
			}
		}, 2000);
	}

	// ==========
	// 信息统计
	// =========
	@Override
	public void onResume() {
		super.onResume();
		// Umeng page tracking under "MainScreen" starts here and ends in onPause.
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
}
