/*
 * Shows a paged, pull-to-refresh list of questions the current user has asked, with an empty-state
 * panel and an ask button. onCreateView wires the XListView to MyQuestionAdapt and to this
 * fragment's listeners, captures the user and the AppContext, then starts a refresh. onRefresh and
 * onLoadMore set pageIndex after a two-second delay and call getData, whose POST result arrives in
 * MyUserQuestionHttpCallback. That callback fills questions, which the adapter and the item-click
 * handler read. An empty first page (state "-1" with no rows) swaps the list for layoutHasNo, and
 * getData swaps it back on the next request.
 */
package com.car.carhelp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class MyquestionFragment extends Fragment implements XListView.IXListViewListener,View.OnClickListener,AdapterView.OnItemClickListener{

	/**
	 * Empty-state panel, shown in place of lvAnswer when the first request returns no questions.
	 */
	LinearLayout layoutHasNo;
	XListView lvAnswer;
	int pageIndex=1;
	int pageSize=10;
	List<GetUserQuestions> questions=new ArrayList<GetUserQuestions>();
	MyQuestionAdapt myQuestionAnswer;
	/**
	 * Application object used as a key-value store; onClick puts a "myquestion" entry into it
	 * before opening the ask screen.
	 */
	AppContext appContext;
	/**
	 * Stays null when there is no activity at creation or no stored user; in that case getData
	 * sends nothing.
	 */
	User user=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_my_answer, null);
		lvAnswer=(XListView) view.findViewById(R.id.lv_answer);
		layoutHasNo=(LinearLayout) view.findViewById(R.id.layout_has_no_question);
		ImageView ivAsk=(ImageView) view.findViewById(R.id.iv_ask);
		ivAsk.setOnClickListener(this);
		myQuestionAnswer=new MyQuestionAdapt();
		lvAnswer.setAdapter(myQuestionAnswer);
		lvAnswer.setPullRefreshEnable(true);
		lvAnswer.setPullLoadEnable(true);
		lvAnswer.setXListViewListener(this);
		lvAnswer.setOnItemClickListener(this);
		// user and appContext are read only while an activity is attached.
		if(getActivity() !=null){
			user = DataUtil.findCurrentUser(getActivity());
			appContext=(AppContext) getActivity().getApplicationContext();
		}
		onRefresh();
		return view;
	}
	
	private void getData() {
		// Restores the list if an earlier empty response hid it, so a new request can show rows
		// again.
		if(lvAnswer.getVisibility() ==View.GONE){
			lvAnswer.setVisibility(View.VISIBLE);
			layoutHasNo.setVisibility(View.GONE);
		}
		if(user !=null){
			ApiCaller apiCaller=new ApiCaller(new MyUserQuestionHttpCallback(getActivity()));
			Map<String, Object> textFields=new HashMap<String, Object>();
			textFields.put("userId", user.id);
	        textFields.put("token", user.token);
	        textFields.put("pageSize", pageSize);
	        textFields.put("pageIndex", pageIndex);
			// Posts userId, token, pageSize and pageIndex; the result goes to
			// MyUserQuestionHttpCallback.
			RequestEntity requestEntity=new RequestEntity("http://api.service.example:10000/entranceservice.asmx/GetUserQuestions", HttpMethod.POST, textFields);
			apiCaller.call(requestEntity);
		}
	}

	/**
	 * Stops the refresh header and stamps it with the current time; it runs right after getData,
	 * before the response arrives.
	 */
	private void onLoad(){
        lvAnswer.stopRefresh();
        String time=Utils.getCurrentTime();
        lvAnswer.setRefreshTime(time);
    }
	
	/*=================================下拉刷新  上拉刷新  点击监听    ================================*/
	
	@Override
	public void onRefresh() {
		lvAnswer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Refresh always restarts at page 1, which the callback takes as its cue to clear
                // questions.
                pageIndex=1;
                getData();
                onLoad();
            }}, 2000);
	}
	
	@Override
	public void onLoadMore() {
		lvAnswer.postDelayed(new Runnable() {
			
			@Override
			public void run() {
                // Incremented before the request, so after pages 1 and 2 the next pull asks for
                // pageIndex 3.
                pageIndex++;
                getData();
                onLoad();
			}}, 2000);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_ask:
			Intent bnQuestionIntent=new Intent(getActivity(),AskQuestionsActivity.class);
			// Records in AppContext that the ask screen was opened from this list.
			appContext.put("myquestion", "myquestion");
			startActivity(bnQuestionIntent);
			break;
		}
		
	}
	
	
	/*================================点击事件      监听          ==================================*/

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(getActivity() !=null){
			Intent intent=new Intent(getActivity(),AskInfoActivity.class);
			// Positions are offset by one against questions, so tapping position 1 passes
			// questions.get(0).id as "id".
			intent.putExtra("id", questions.get(position-1).id);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng page tracking start, paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	
	/*================================我提出的问题列表adapter                ======================*/
	
	class MyQuestionAdapt extends BaseAdapter{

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// ViewHolder reuse: row views are looked up once, then fetched from the tag on
			// recycled rows.
			if(convertView ==null){
				holder=new ViewHolder();
				convertView=LayoutInflater.from(getActivity()).inflate(R.layout.view_my_question_item, null);
				holder.tvMyAnswer=(TextView) convertView.findViewById(R.id.tv_my_answer);
				holder.tvAnswerTime=(TextView) convertView.findViewById(R.id.tv_answer_time);
				holder.tvAnswerCount=(TextView) convertView.findViewById(R.id.tv_answer_count);
				holder.tvIsNewQuestion=(TextView) convertView.findViewById(R.id.tv_isNewQuestion);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
	
			
			GetUserQuestions myQuestion=questions.get(position);
			holder.tvMyAnswer.setText(myQuestion.content);
			holder.tvAnswerTime.setText(myQuestion.createtime);
			
			// The answer count shows only for a non-empty value other than "0", so "2" gives
			// 共2条回答; otherwise it is hidden, so a recycled row never carries over an earlier
			// count.
			if(!StringUtil.isEmpty(myQuestion.replayqty) && !StringUtil.isSame("0", myQuestion.replayqty)){
				holder.tvAnswerCount.setText("共"+myQuestion.replayqty+"条回答");
				holder.tvAnswerCount.setVisibility(View.VISIBLE);
			}else{
				holder.tvAnswerCount.setVisibility(View.GONE);
			}
			
			// The new-reply badge shows only when hasnewreplay is "1".
			if(StringUtil.isSame("1", myQuestion.hasnewreplay)){
				holder.tvIsNewQuestion.setVisibility(View.VISIBLE);
			}else{
				holder.tvIsNewQuestion.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		class ViewHolder{
			TextView tvMyAnswer;
			TextView tvAnswerTime;
			TextView tvAnswerCount;
			TextView tvIsNewQuestion;
		}
		
	}
	
	/*================================获取用户提出的问题                                  ==================================*/
	
	private class MyUserQuestionHttpCallback extends DefaultHttpCallback{
		
		public MyUserQuestionHttpCallback(Context context) {
			super(context);
		}
		
		@Override
		public void onResponseSuccess(String responseText) {
			List<GetUserQuestions> tempQuestions=JsonUtil.toObjectList(responseText, GetUserQuestions.class);
			// Page 1 replaces the list; later pages append to it.
			if(pageIndex ==1){
				questions.clear();
			}
			// A null or empty page adds nothing and leaves the footer as it was.
			if(tempQuestions !=null && tempQuestions.size()>0){
				lvAnswer.setResult(tempQuestions.size());
				lvAnswer.stopLoadMore();
				questions.addAll(tempQuestions);
			}
			// Notified in every case, so a cleared page 1 is redrawn even when no rows came back.
			myQuestionAnswer.notifyDataSetChanged();
		}
		
		@Override
		public void onResponseFailed(String responseText) {
			String state=JsonUtil.getJsonValueByKey(responseText, "state");
			// Only state "-1" is handled: with existing rows the footer gets setResult(-2) and
			// stops; with none, the list is hidden and the empty panel shown. Any other state
			// changes nothing.
			if(StringUtil.isSame(state, "-1")){//如果获取数据失败，并且已经有数据请求，那么未查询到更多数据
				if(questions !=null && questions.size()>0){
					lvAnswer.setResult(-2);
					lvAnswer.stopLoadMore();
				}else{//第一次请求数据就没有获取到回答
					lvAnswer.setVisibility(View.GONE);
					layoutHasNo.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
