/*
 * Shows one repair shop's details above a paged list of user comments, and lets the user dial the
 * shop or open the evaluation screen. Each onResume reloads the current user, resets paging and
 * fetches the company with its first page of comments. That callback fills the header views,
 * replaces the shared comment list and then sends the HasCompanyComment request, which stores the
 * user's comment count. Scrolling to the end asks for the next page, and its callback appends to
 * the same list the adapter reads. The evaluate button depends on the company data, the user and
 * the comment count set by these callbacks.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.android.volley.toolbox.ImageLoader;
import com.car.carhelp.bean.Comments;
import com.car.carhelp.bean.EvaluteCount;
import com.car.carhelp.bean.GetCompanyWithComments;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.ConnectivityUtil;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.image.util.RequestQueueSingleton;
import com.car.carhelp.ui.askanswer.AnswerDeportEvalute;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.LogFactory;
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

public class ShopDetailActivity extends Activity implements View.OnClickListener,XListView.IXListViewListener{
	
	ImageView iVhead;
	TextView tvshopName;
	TextView tvAddress;
	TextView tvTelphone;
	TextView tvShopTime;
	TextView tvShopMainServer;
	TextView tvRemark;
	TextView tvTitleShopName;
	UserEvaluteAdapt userEvaluteAdapt;
	XListView lvUserEvalute;
	/**
	 * Stays null until the first company response arrives, so the evaluate button does nothing
	 * before that.
	 */
	GetCompanyWithComments getCompanyWithComments;
	String comPanyId;
	int pageSize=10;
	/**
	 * One-based page number. onResume resets it to 1 and onLoadMore increments it before
	 * requesting, so the first load-more asks for page 2.
	 */
	int pageIndex=1;
	User user;
	/**
	 * Set only by the HasCompanyComment response, and stays 0 when there is no user or no answer.
	 * Any positive value blocks a new evaluation.
	 */
	int commentcount;
	/**
	 * Backing list read directly by the adapter. The company response replaces its contents and
	 * each load-more response appends to it.
	 */
	List<Comments> list=new ArrayList<Comments>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_shop);
		Intent intent=getIntent();
		if(intent!=null){
			comPanyId=intent.getStringExtra("id");
		}
		tvTitleShopName=(TextView) findViewById(R.id.tv_shop_name);
		lvUserEvalute=(XListView) findViewById(R.id.lv_user_evalute);
		RelativeLayout rlBack=(RelativeLayout) findViewById(R.id.rl_back);
		Button bnEvalute=(Button) findViewById(R.id.bn_server_evalute);
		rlBack.setOnClickListener(this);
		// The header is added before setAdapter, which older Android versions require for ListView
		// headers.
		addHead(lvUserEvalute);
		userEvaluteAdapt=new UserEvaluteAdapt();
		lvUserEvalute.setAdapter(userEvaluteAdapt);
		// Only load-more paging is active, and onRefresh is empty.
		lvUserEvalute.setPullRefreshEnable(false);
		lvUserEvalute.setPullLoadEnable(true);
		lvUserEvalute.setXListViewListener(this);
		bnEvalute.setOnClickListener(this);
	}
	public void addHead(ListView lvUserEvalute){
		View headView=getLayoutInflater().inflate(R.layout.view_shop_head_item, null);
		iVhead=(ImageView) headView.findViewById(R.id.iv_shop);
		tvshopName=(TextView) headView.findViewById(R.id.tv_shop_name);
		tvAddress=(TextView) headView.findViewById(R.id.tv_address);
		tvTelphone=(TextView) headView.findViewById(R.id.tv_telphone);
		LinearLayout layoutDial=(LinearLayout) headView.findViewById(R.id.layout_dialog);
		tvShopTime=(TextView) headView.findViewById(R.id.tv_shop_time);
		tvShopMainServer=(TextView) headView.findViewById(R.id.tv_shop_main_server);
		 tvRemark=(TextView) headView.findViewById(R.id.tv_remark);
		// The header is not selectable and is not counted in the adapter's positions, so adapter
		// position 0 is the first comment.
		lvUserEvalute.addHeaderView(headView,null,false);
		layoutDial.setOnClickListener(this);
	}
	/**
	 * Fetches the company and its first page of comments. It sends pageSize but no pageIndex, and
	 * it does not check connectivity, unlike getData.
	 */
	public void getServerDate(){
		 ApiCaller apiCaller=new ApiCaller(new CompanyInFoListener(getApplicationContext()));
		 Map<String,Object> textFields=new HashMap<String,Object>();
		 textFields.put("companyId", comPanyId);
		 textFields.put("pageSize", pageSize);
		 RequestEntity requestEntity=new RequestEntity("http://api.carservice.example:10000/entranceservice.asmx/GetCompanyWithComments",HttpMethod.POST, textFields);
		 apiCaller.call(requestEntity);
		
	}
	/**
	 * Requests page pageIndex of comments. When offline it only shows a toast and sends nothing.
	 */
	private void getData(){
		if(!ConnectivityUtil.isOnline(getApplicationContext())){
			ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.connect));
		}else{
			ApiCaller apiCaller=new ApiCaller(new loadMoreHttpCallback(this));
			Map<String,Object> textFields=new HashMap<String,Object>();
			textFields.put("companyId", comPanyId);
			textFields.put("pageSize", pageSize);
			textFields.put("pageIndex", pageIndex);
			RequestEntity requestEntity=new RequestEntity("http://api.carservice.example:10000/entranceservice.asmx/GetCompanyComments",HttpMethod.POST, textFields);
			apiCaller.call(requestEntity);
			
		}

	}
	/**
	 * Runs only for a logged-in user and is chained from the company response, so it follows each
	 * company reload.
	 */
	public void HasCompanyComment(){
		if(user!=null){
			ApiCaller apiCaller=new ApiCaller(new HasCompanyCommentHttpContent(this));
			Map<String,Object> textFields=new HashMap<String,Object>();
			textFields.put("companyId", comPanyId);
			textFields.put("userId", user.id);
			textFields.put("token", user.token);
			RequestEntity requestEntity=new RequestEntity("http://api.carservice.example:10000/entranceservice.asmx/HasCompanyComment",HttpMethod.POST, textFields);
			apiCaller.call(requestEntity);
		}

	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rl_back:
			finish();
			break;
		case R.id.bn_server_evalute:
			// The checks run in order once company data exists: not logged in, the user's own shop
			// (company id equals user.companyid), already commented, and otherwise the evaluation
			// screen opens with this company's id.
			if(getCompanyWithComments!=null){
				if(user==null){
					   ToastUtil.showmToast(getApplicationContext(), getString(R.string.noLogin), 500);
					   
				}else if(getCompanyWithComments!=null&&StringUtil.isSame(getCompanyWithComments.id, user.companyid)){
					 ToastUtil.showmToast(this, this.getResources().getString(R.string.cannotevaluteownserver), 500);
				}else if(commentcount>0){
					ToastUtil.showmToast(getApplicationContext(), "维修厂已评价过了", 500);
				}else{
					Intent deportEvaluteIntent=new Intent(this,AnswerDeportEvalute.class);
					deportEvaluteIntent.putExtra("id", comPanyId);
					startActivity(deportEvaluteIntent);
				}
			
			}
			break;
		case R.id.layout_dialog:
			try {
				// Uses the number shown in the header, which comes from the company response.
				// ACTION_DIAL opens the dialer without placing the call, and any failure is only
				// logged.
				if(!StringUtil.isEmpty(tvTelphone.getText().toString())){
					Intent dialogIntent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+tvTelphone.getText().toString()));
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(dialogIntent);
				}
			} catch (Exception e) {
				LogFactory.createLog().e(e);
			}
			break;
		}
	}
	/**
	 * Adapts the outer list directly, so notifyDataSetChanged must follow every change to it.
	 */
	class UserEvaluteAdapt extends BaseAdapter{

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
			ViewHolder viewHolder;
			// Recycled rows reuse their ViewHolder from the tag, so findViewById runs only when a
			// row is first inflated.
			if(convertView==null){
				viewHolder=new ViewHolder();
				convertView=getLayoutInflater().inflate(R.layout.view_server_list_evalute, null);
				viewHolder.evaluteRate=(RatingBar) convertView.findViewById(R.id.evaluteRate);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
				viewHolder.tvTelephone = (TextView) convertView.findViewById(R.id.tv_telephone);
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder) convertView.getTag();
			}
			Comments comment=list.get(position);
			
			try {
				if(!StringUtil.isEmpty(comment.attituderate)){
					// The rate is halved with integer division, so "8" gives 4 stars and "7" gives
					// 3.
					int number=StringUtil.parseInt(comment.attituderate)/2;
					viewHolder.evaluteRate.setRating(number);
				}

			} catch (Exception e) {
				
			}
			String mobile=comment.mobile;
			if(!StringUtil.isEmpty(mobile)){
				// A non-empty mobile number is passed through replacePhone before display.
				mobile=StringUtil.replacePhone(mobile);
			}
			viewHolder.tvTelephone.setText(mobile);
			viewHolder.tvContent.setText(comment.message);
			
			return convertView;
		}
		class ViewHolder{
			RatingBar evaluteRate;
			TextView tvContent;
			TextView tvTelephone;
		}
		
	}
	/**
	 * Stops the refresh header and stamps the current time. It runs right after getData queues its
	 * request, so it does not wait for the response.
	 */
	private void onLoad() {

		lvUserEvalute.stopRefresh();
		String time = Utils.getCurrentTime();
		lvUserEvalute.setRefreshTime(time);

	}
	@Override
	public void onRefresh() {
		
	}
	@Override
	public void onLoadMore() {
		// After a 2000 ms delay, increments the page, requests it and stamps the time.
		// stopLoadMore is left to the response callbacks.
		lvUserEvalute.postDelayed(new Runnable() {

			@Override
			public void run() {
				pageIndex++;
				getData();
				onLoad();
			}
		}, 2000);
	}
	@Override
	public void onResume() {
		super.onResume();
		// The user is re-read on every resume, so a login made elsewhere takes effect. The reload
		// below also replaces the comment list with page 1.
		user=DataUtil.findCurrentUser(getApplicationContext());
		pageIndex=1;
		getServerDate();
		MobclickAgent.onPageStart("SplashScreen");
	    MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
	    MobclickAgent.onPause(this);
	}
	private class CompanyInFoListener extends DefaultHttpCallback{

		public CompanyInFoListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// The fields are read right after parsing, so the response must map to a non-null
			// object.
			getCompanyWithComments=JsonUtil.toObject(result, GetCompanyWithComments.class);
			tvTitleShopName.setText(getCompanyWithComments.name);
			tvRemark.setText(getCompanyWithComments.description);
			tvAddress.setText(getCompanyWithComments.address);
			tvshopName.setText(getCompanyWithComments.name);
			tvShopMainServer.setText(getCompanyWithComments.business);
			tvShopTime.setText(getCompanyWithComments.officehours);
			tvTelphone.setText(getCompanyWithComments.mobile);
			// The comment data embedded in the company response becomes the first page.
			List<Comments> childrens=JsonUtil.toObjectList(getCompanyWithComments.children,Comments.class);
			// A non-empty page replaces the list. An empty page leaves it unchanged and passes -1
			// to setResult.
			if(childrens.size()>0){
				lvUserEvalute.setResult(childrens.size());
				lvUserEvalute.stopLoadMore();
				list.clear();
				list.addAll(childrens);
				userEvaluteAdapt.notifyDataSetChanged();
			}else{
				lvUserEvalute.setResult(-1);
				lvUserEvalute.stopLoadMore();
			}
			if(!StringUtil.isEmpty(getCompanyWithComments.defaultimgurl)){
		         // The image is loaded through the shared Volley ImageLoader at a maximum of
		         // 280x210, with the default drawable as both placeholder and error image.
		         ImageLoader imageLoader = RequestQueueSingleton.getInstance(ShopDetailActivity.this.getApplicationContext()).getImageLoader();
		        
		         imageLoader.get(getCompanyWithComments.defaultimgurl,
		                    ImageLoader.getImageListener(iVhead,
		                            R.drawable.deport_default,R.drawable.deport_default),280,210);
			}else{
				iVhead.setImageResource(R.drawable.deport_default);
			}
			// Chained here so the comment-count check follows each company load.
			HasCompanyComment();
		}

		@Override
		public void onResponseFailed(String result) {
			ToastUtil.showmToast(getApplicationContext(), "没有数据", 500);
			lvUserEvalute.stopLoadMore();
		}
		
	}
	private class loadMoreHttpCallback extends DefaultHttpCallback{

		public loadMoreHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// Here the response body itself is the comment array, and it is appended after the
			// existing items.
			List<Comments> childrens=JsonUtil.toObjectList(result,Comments.class);
			if(childrens.size()>0){
				lvUserEvalute.setResult(childrens.size());
				lvUserEvalute.stopLoadMore();
				list.addAll(childrens);
				userEvaluteAdapt.notifyDataSetChanged();
			}
		}

		@Override
		public void onResponseFailed(String result) {
			// If state is "-1" and comments are already shown, -2 is passed to setResult.
			// stopLoadMore runs in every failure case.
			String state=JsonUtil.getJsonValueByKey(result, "state");
			if(StringUtil.isSame(state, "-1")){
				if(list!=null&&list.size()>0){
					lvUserEvalute.setResult(-2);
				}
				
			}
			lvUserEvalute.stopLoadMore();
		}
		
	}
	private class HasCompanyCommentHttpContent extends DefaultHttpCallback{

		public HasCompanyCommentHttpContent(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			try {
				// A null result or an empty commentcount keeps the previous value. A non-numeric
				// value shows a toast and also keeps it.
				EvaluteCount evaluteCount=JsonUtil.toObject(result, EvaluteCount.class);
				if(evaluteCount!=null){
					if(!StringUtil.isEmpty(evaluteCount.commentcount)){
						commentcount=Integer.parseInt(evaluteCount.commentcount);
					}
				}
			} catch (NumberFormatException e) {
				ToastUtil.showToast(getApplicationContext(), "转化整形失败");
			}

		}
		
	}
}
