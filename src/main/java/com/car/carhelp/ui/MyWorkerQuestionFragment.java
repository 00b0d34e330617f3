/*
 * Shows a paged, pull-to-refresh list of the current user's answers fetched from a remote service,
 * and opens the matching answer screen when a row is tapped. onCreateView wires the XListView to
 * the MyAnswer adapter and to this fragment as its refresh, load-more and item-click listener,
 * then starts a first refresh. Refresh and load-more both wait two seconds, set pageIndex and call
 * getData, which posts userId, token, pageSize and pageIndex. MyWorkerAnswerHttpCallback then
 * fills the shared answers list, which the adapter reads. pageIndex is the state shared between
 * request and callback: page 1 replaces the list, and later pages append to it.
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
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.MyWorkerAnswers;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.ui.askanswer.AskWorkerAnswerActivity;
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

public class MyWorkerQuestionFragment extends Fragment implements XListView.IXListViewListener,AdapterView.OnItemClickListener{

	/**
	 * Current 1-based page; set to 1 by onRefresh, incremented by onLoadMore, and read by the
	 * callback to decide whether to clear answers.
	 */
	int pageIndex=1;
	int pageSize=10;
	XListView lvAnswer;
	/**
	 * Backing list for the adapter; only the callback changes it, while getView and onItemClick
	 * read it.
	 */
	List<MyWorkerAnswers> answers=new ArrayList<MyWorkerAnswers>();
	MyAnswer myAnswer;
	/**
	 * Captured once in onCreateView and required by onItemClick; getData looks the user up again
	 * on each call instead.
	 */
	User user;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_my_answer, null);
		if(getActivity() !=null){
			user = DataUtil.findCurrentUser(getActivity());
		}
		lvAnswer=(XListView) view.findViewById(R.id.lv_answer);
		myAnswer=new MyAnswer();
		lvAnswer.setAdapter(myAnswer);
		lvAnswer.setPullRefreshEnable(true);
		lvAnswer.setPullLoadEnable(true);
		lvAnswer.setXListViewListener(this);
		lvAnswer.setOnItemClickListener(this);
		// Starts the first page load with the same two-second delay as a manual pull.
		onRefresh();
		return view;
	}
	
	
	
	/**
	 * Sends nothing when no user is stored, so the list stays as it was and no callback runs.
	 */
	private void getData() {
		User user=DataUtil.findCurrentUser(getActivity());
		if(user !=null){

			ApiCaller apiCaller=new ApiCaller(new MyWorkerAnswerHttpCallback(getActivity()));
			Map<String, Object> textFields=new HashMap<String, Object>();
			textFields.put("userId", user.id);
	        textFields.put("pageSize", pageSize);
	        textFields.put("pageIndex", pageIndex);
	        textFields.put("token", user.token);
			// The response is delivered to MyWorkerAnswerHttpCallback, which decides between
			// replacing and appending from pageIndex.
			RequestEntity requestEntity=new RequestEntity("http://api.service.example:10000/entranceservice.asmx/GetUserAnswers", HttpMethod.POST, textFields);
			apiCaller.call(requestEntity);
		}
	}

	/**
	 * Ends the pull-to-refresh animation and stamps the header with the current time; it runs
	 * right after getData returns, before the response arrives.
	 */
	private void onLoad(){
        lvAnswer.stopRefresh();
        String time=Utils.getCurrentTime();
        lvAnswer.setRefreshTime(time);
    }

	/*=================================下拉刷新  上拉刷新     ================================*/
	
	@Override
	public void onRefresh() {
		lvAnswer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Refresh always restarts at page 1, which tells the callback to drop the old
                // rows.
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
	            // The page advances before the request, so after page 1 the next pull asks for
	            // pageIndex 2, the next 10 rows.
	            pageIndex++;
	            getData();
                onLoad();
			}}, 2000);
	}

	
	/*================================专家回答ListView    监听          ==================================*/

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(getActivity() !=null){
			if(user !=null){
				try {
					// List positions are offset by one against answers, so tapping position 1
					// opens answers.get(0).
					MyWorkerAnswers answer=answers.get(position-1);
					// Both ids arrive as strings and are trimmed and parsed to int; if either
					// fails to parse, the NumberFormatException is caught and no screen opens.
					int questionID=Integer.parseInt(answer.questionid.trim());
					int aswerID=Integer.parseInt(answer.answerid.trim());
					Intent intent=new Intent(getActivity(),AskWorkerAnswerActivity.class);
					intent.putExtra("questionid", questionID);
					intent.putExtra("answerid", aswerID);
					intent.putExtra("useid", user.id);
					startActivity(intent);
				} catch (NumberFormatException e) {
				}
		}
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
	
	/*================================专家回答列表adapter   ==================================*/
	
	class MyAnswer extends BaseAdapter{

		@Override
		public int getCount() {
			return answers.size();
		}

		@Override
		public Object getItem(int position) {
			return answers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id; onItemClick indexes by position and ignores this id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// ViewHolder reuse: child views are looked up once per inflated row, then fetched from
			// the tag when a row is recycled.
			if(convertView ==null){
				holder=new ViewHolder();
				convertView=LayoutInflater.from(getActivity()).inflate(R.layout.view_my_answer_item, null);
				holder.tvOtherQuestion=(TextView) convertView.findViewById(R.id.tv_other_question);
				holder.tvMyAnswer=(TextView) convertView.findViewById(R.id.tv_my_answer);
				holder.tvAnswerTime=(TextView) convertView.findViewById(R.id.tv_answer_time);
				holder.tvDialogCount=(TextView) convertView.findViewById(R.id.tv_dialog_count);
				holder.tvHasNewAnswer=(TextView) convertView.findViewById(R.id.tv_has_newAnswer);
				holder.ivDialog=(ImageView) convertView.findViewById(R.id.iv_dialogue);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			
			MyWorkerAnswers answer=answers.get(position);
			holder.tvOtherQuestion.setText(answer.askcontent);
			holder.tvMyAnswer.setText(answer.answercontent);
			holder.tvAnswerTime.setText(answer.createtime);
			
			// Dialog count and its icon show only when quantity is non-empty and not "0", so "3"
			// gives 共3次对话; both branches set visibility so a recycled row keeps no stale state.
			if(!StringUtil.isEmpty(answer.quantity) && !StringUtil.isSame("0", answer.quantity)){
				holder.tvDialogCount.setText("共"+answer.quantity+"次对话");
				holder.tvDialogCount.setVisibility(View.VISIBLE);
				holder.ivDialog.setVisibility(View.VISIBLE);
			}else{
				holder.tvDialogCount.setVisibility(View.GONE);
				holder.ivDialog.setVisibility(View.GONE);
			}
			
			// The new-reply badge shows only when hasnewreply equals "1".
			if(StringUtil.isSame("1", answer.hasnewreply)){
				holder.tvHasNewAnswer.setVisibility(View.VISIBLE);
			}else{
				holder.tvHasNewAnswer.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		class ViewHolder{
			TextView tvOtherQuestion;
			TextView tvMyAnswer;
			TextView tvAnswerTime;
			TextView tvDialogCount;
			TextView tvHasNewAnswer;
			ImageView ivDialog;
		}
	}

	/*=======================================获取用户回答          ===================================*/
	
	private class MyWorkerAnswerHttpCallback extends DefaultHttpCallback{

		public MyWorkerAnswerHttpCallback(Context context) {
			super(context);
		}
		
		@Override
		public void onResponseSuccess(String responseText) {
			// Parses the JSON body into a list of answer beans.
			List<MyWorkerAnswers> tempAnswers=JsonUtil.toObjectList(responseText, MyWorkerAnswers.class);
			// On page 1 the old rows are dropped, so a refresh replaces the list rather than
			// appending to it.
			if(pageIndex ==1){
				answers.clear();
			}
			// The footer gets this page's row count and stops loading only when rows arrived.
			if(tempAnswers.size()>0){
				lvAnswer.setResult(tempAnswers.size());
				lvAnswer.stopLoadMore();
			}
			answers.addAll(tempAnswers);
			myAnswer.notifyDataSetChanged();
		}
		
		@Override
		public void onResponseFailed(String responseText) {
			String state=JsonUtil.getJsonValueByKey(responseText, "state");
			// Only state "-1" is handled: setResult(-2) when rows already exist, setResult(-1)
			// when the list is empty; any other state just stops the footer.
			if(StringUtil.isSame(state, "-1")){//如果获取数据失败，并且已经有数据请求，那么未查询到更多数据
				if(answers !=null && answers.size()>0){
					lvAnswer.setResult(-2);
				}else{//第一次请求数据就没有获取到回答
					lvAnswer.setResult(-1);
				}
			}
			lvAnswer.stopLoadMore();
		}
	}
}
