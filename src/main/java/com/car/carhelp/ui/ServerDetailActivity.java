/*
 * Shows one service item as a list header with its picture, price, shop, address and phone,
 * followed by a paged list of user comments, with buttons to comment on or order the item. Each
 * onResume resets paging and fires two requests. CanServerTerm's callback sets iscanserver, and
 * getServerData's ServerInFoListener fills the header, loads comments and then calls
 * HasServerComment to set commentcount. Scrolling to the end triggers onLoadMore, which advances
 * pageIndex and fetches more comments through getData into the same list. The button handlers read
 * serverTermWithComments, iscanserver and commentcount, and they act only once the item response
 * has arrived.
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
import com.car.carhelp.bean.CanServer;
import com.car.carhelp.bean.Comments;
import com.car.carhelp.bean.EvaluteCount;
import com.car.carhelp.bean.GetServerTermWithComments;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.ConnectivityUtil;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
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

public class ServerDetailActivity extends Activity implements View.OnClickListener,
		XListView.IXListViewListener {
	TextView tvServerName;
	TextView tvPrice;
	TextView tvShopName;
	TextView tvAddress;
	TextView tvTelphone;
	TextView tvRemark;
	ImageView iVShop;
	/**
	 * Cached user; getServerData and CanServerTerm look it up again while it is null, so a login
	 * made after opening this screen is picked up on the next resume.
	 */
	User user;
	String id;
	XListView lvUserEvalute;
	/**
	 * Backing data for UserEvaluteAdapt, filled by both ServerInFoListener and
	 * loadMoreHttpCallback.
	 */
	List<Comments> list = new ArrayList<Comments>();
	int pageSize = 10;// 每页数据条数
	/**
	 * One-based page number, reset to 1 in onResume and incremented in onLoadMore.
	 */
	int pageIndex = 1;// 请求第几页数据

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_detail);
		lvUserEvalute = (XListView) findViewById(R.id.lv_user_evalute);
		// Service item id, sent as serverTermId by every request except HasServerComment, which
		// uses the id from the response.
		id = getIntent().getStringExtra("id");
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		Button bnServerEvalute = (Button) findViewById(R.id.bn_server_evalute);
		Button bnServerOrder = (Button) findViewById(R.id.bn_order);
		user = DataUtil
				.findCurrentUser(this);
		// The header is added before setAdapter, which ListView requires on older Android
		// versions.
		AddHeadView(lvUserEvalute);
		userEvaluteAdapt = new UserEvaluteAdapt();
		lvUserEvalute.setAdapter(userEvaluteAdapt);
		// Only load-more is enabled, which is why onRefresh is empty.
		lvUserEvalute.setPullRefreshEnable(false);
		lvUserEvalute.setPullLoadEnable(true);
		lvUserEvalute.setXListViewListener(this);
		rlBack.setOnClickListener(this);
		bnServerEvalute.setOnClickListener(this);
		bnServerOrder.setOnClickListener(this);
	}

	public void AddHeadView(ListView lvUserEvalute) {
		// 加载列表头部布局
		View headView = getLayoutInflater().inflate(R.layout.view_head_item,
				null);
		LinearLayout layout;
		iVShop = (ImageView) headView.findViewById(R.id.iv_shop);
		tvServerName = (TextView) headView.findViewById(R.id.tv_server_name);
		tvPrice = (TextView) headView.findViewById(R.id.tv_price);
		tvShopName = (TextView) headView.findViewById(R.id.tv_shop_name);
		tvAddress = (TextView) headView.findViewById(R.id.tv_address);
		tvTelphone = (TextView) headView.findViewById(R.id.tv_telephone);
		layout = (LinearLayout) headView.findViewById(R.id.layout_dialog);
		tvRemark = (TextView) headView.findViewById(R.id.tv_remark);
		// A header added with isSelectable false cannot be clicked as a list item; its own child
		// views handle taps.
		lvUserEvalute.addHeaderView(headView, null, false);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dials only when a phone number was filled in from the response. ACTION_DIAL
				// opens the dialer without placing the call.
				if (!StringUtil.isEmpty(tvTelphone.getText().toString())) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:"
									+ tvTelphone.getText().toString()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
		tvShopName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shop page can open only after the item data has loaded, because it needs
				// companyid from the response.
				if (serverTermWithComments != null) {
					Intent intent = new Intent(ServerDetailActivity.this,
							ShopDetailActivity.class);
					intent.putExtra("id", serverTermWithComments.companyid);
					startActivity(intent);
				}
			}
		});
	}

	public void getServerData() {
		ApiCaller apiCaller = new ApiCaller(new ServerInFoListener(
				getApplicationContext()));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("serverTermId", id);
		if (user == null) {
			user = DataUtil
					.findCurrentUser(this);
		}
		if (user == null) {
			// 0 is sent as userId when nobody is logged in.
			textFields.put("userId", 0);
		} else {
			textFields.put("userId", user.id);
		}
		// No pageIndex is sent; the comments that come back in the response's children field are
		// handled by ServerInFoListener.
		textFields.put("pageSize", pageSize);
		RequestEntity entity = new RequestEntity(
				"http://www.service.example:10000/entranceservice.asmx/GetServerTermWithComments",
				HttpMethod.POST, textFields);
		apiCaller.call(entity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.bn_server_evalute:
			// The checks run in order: logged in, has an order id other than "-1", not the user's
			// own company, not already commented. For example, an orderid of "-1" shows the toast
			// and stops.
			if (serverTermWithComments != null) {
				if (user == null) {
					ToastUtil.showToast(getApplicationContext(),
							getString(R.string.noLogin));
					return;
				}
				if (StringUtil.isEmpty(serverTermWithComments.orderid)
						|| "-1".equals(serverTermWithComments.orderid)) {
					ToastUtil.showmToast(getApplicationContext(), "必须服务过才能评论",
							500);
					return;
				}
				if (serverTermWithComments != null
						&& StringUtil.isSame(serverTermWithComments.companyid,
								user.companyid)) {
					ToastUtil.showToast(this,
							getResources().getString(
									R.string.cannotevaluteownserver));
					return;
				}
				// commentcount is set asynchronously by GetServerCommentCountHttpCallback and
				// stays at its previous value until that reply arrives.
				if (commentcount > 0) {
					ToastUtil.showmToast(getApplicationContext(), "服务项目已评价过了",
							500);
					return;
				}
				Intent intent = new Intent(ServerDetailActivity.this,
						ServerActivityEvalute.class);
				intent.putExtra("name", serverTermWithComments.name);
				intent.putExtra("id", serverTermWithComments.id);
				intent.putExtra("orderId", serverTermWithComments.orderid);
				startActivity(intent);
			}
			break;
		case R.id.bn_order:
			// The order button sends a user who is not logged in to login, refuses their own
			// company's item, and refuses when CanServerTerm reported 0. Otherwise it opens the
			// order screen with the intent's id.
			if (serverTermWithComments != null) {
				if (user == null) {
					Intent intent = new Intent(ServerDetailActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else if (serverTermWithComments != null
						&& StringUtil.isSame(serverTermWithComments.companyid,
								user.companyid)) {
					ToastUtil.showmToast(ServerDetailActivity.this,
							getResources().getString(R.string.cannotorderownserver), 500);
				} else if (iscanserver == 0) {
					ToastUtil.showmToast(ServerDetailActivity.this,
							getResources().getString(R.string.order), 500);
				} else {
					Intent intent = new Intent(ServerDetailActivity.this,
							ServerOrderActivity.class);
					intent.putExtra("id", id);
					startActivity(intent);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 请求数据
	 */
	private void getData() {
		// When offline, it toasts and returns without a request; onLoadMore has already advanced
		// pageIndex by then.
		if (!ConnectivityUtil.isOnline(getApplicationContext())) {
			ToastUtil.showToast(getApplicationContext(),
					getResources().getString(R.string.connect));
			return;
		} else {
			ApiCaller apiCaller = new ApiCaller(new loadMoreHttpCallback(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("serverTermId", id);
			textFields.put("pageSize", pageSize);
			textFields.put("pageIndex", pageIndex);
			RequestEntity entity = new RequestEntity(
					"http://www.service.example:10000/entranceservice.asmx/GetServerComments",
					HttpMethod.POST, textFields);
			apiCaller.call(entity);
		}
	}

	public void HasServerComment() {
		// Sent only for a logged-in user with a real order id; otherwise commentcount keeps its
		// value.
		if (user != null
				&& !StringUtil.isEmpty(serverTermWithComments.orderid)
				&& !"-1".equals(serverTermWithComments.orderid)) {
			ApiCaller apiCaller = new ApiCaller(
					new GetServerCommentCountHttpCallback(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("serverTermId", serverTermWithComments.id);
			textFields.put("orderId", serverTermWithComments.orderid);
			textFields.put("userId", user.id);
			textFields.put("token", user.token);
			RequestEntity entity = new RequestEntity(
					"http://www.service.example:10000/entranceservice.asmx/HasServerComment",
					HttpMethod.POST, textFields);
			apiCaller.call(entity);
		}
	}

	private class GetServerCommentCountHttpCallback extends
			DefaultHttpCallback {

		public GetServerCommentCountHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			try {
				EvaluteCount evaluteCount = JsonUtil.toObject(result,
						EvaluteCount.class);
				if (evaluteCount != null
						&& !StringUtil.isEmpty(evaluteCount.commentcount)) {
					// A commentcount of "1" becomes 1, which blocks the evaluate button. A
					// non-numeric value shows a toast and leaves commentcount unchanged.
					commentcount = Integer.parseInt(evaluteCount.commentcount);
				}
			} catch (NumberFormatException e) {
				ToastUtil.showToast(getApplicationContext(), "转化整形失败");
			}
		}

	}

	/**
	 * 获取服务项目的信息
	 * 
	 */
	public class ServerInFoListener extends DefaultHttpCallback {

		public ServerInFoListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// The response fills both the header fields and the first batch of comments.
			serverTermWithComments = JsonUtil.toObject(result, GetServerTermWithComments.class);
			tvServerName.setText(serverTermWithComments.name);
			tvPrice.setText("¥" + serverTermWithComments.price);
			tvShopName.setText(serverTermWithComments.companyname);
			tvAddress.setText(serverTermWithComments.address);
			tvTelphone.setText(serverTermWithComments.mobile);
			tvRemark.setText(serverTermWithComments.description);
			List<Comments> childrens = JsonUtil.toObjectList(
					serverTermWithComments.children, Comments.class);
			// The list is cleared only for page 1, so a reload on resume replaces the comments
			// instead of appending duplicates.
			if (pageIndex == 1) {
				list.clear();
			}
			if (childrens.size() > 0) {
				// setResult receives the list size taken before the new comments are added, or -1
				// when the response has no children.
				lvUserEvalute.setResult(list.size());
				lvUserEvalute.stopLoadMore();
				list.addAll(childrens);
				userEvaluteAdapt.notifyDataSetChanged();
			} else {
				lvUserEvalute.setResult(-1);
				lvUserEvalute.stopLoadMore();
			}

			// Loads the picture through Volley's ImageLoader, scaled to at most 300 by 300, with
			// the default drawable used while loading and on error. An empty url uses the default
			// drawable directly.
			if (!StringUtil.isEmpty(serverTermWithComments.defaultimgurl)) {
				ImageLoader loader = RequestQueueSingleton.getInstance(
						getApplicationContext()).getImageLoader();
				loader.get(serverTermWithComments.defaultimgurl, ImageLoader
						.getImageListener(iVShop, R.drawable.serverdefault,
								R.drawable.serverdefault), 300, 300);
			} else {
				iVShop.setImageResource(R.drawable.serverdefault);
			}
			// 是否评论过了
			HasServerComment();
		}

		@Override
		public void onResponseFailed(String result) {
			// On failure the load-more indicator is still stopped, so the footer does not stay in
			// its loading state.
			ToastUtil.showmToast(getApplicationContext(), "没有数据", 500);
			lvUserEvalute.stopLoadMore();
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Waits 2000 ms, then advances the page and requests it. onLoad runs right after the
		// request is issued, not after its reply.
		lvUserEvalute.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex++;
				getData();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * 完成加载或刷新
	 */
	private void onLoad() {
		lvUserEvalute.stopRefresh();
		// Stamps the list with the current time from Utils.getCurrentTime.
		String time = Utils.getCurrentTime();
		lvUserEvalute.setRefreshTime(time);
	}

	UserEvaluteAdapt userEvaluteAdapt;
	/**
	 * Comment count from HasServerComment; the evaluate button refuses when it is above 0.
	 */
	int commentcount;

	class UserEvaluteAdapt extends BaseAdapter {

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
			// Items have no stable ids, so the position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows reuse the ViewHolder stored in the tag, so the findViewById lookups
			// happen only when a row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.view_server_list_evalute, null);
				viewHolder.tvContent = (TextView) convertView
						.findViewById(R.id.tv_content);
				viewHolder.tvTelephone = (TextView) convertView
						.findViewById(R.id.tv_telephone);
				viewHolder.evaluteRate = (RatingBar) convertView
						.findViewById(R.id.evaluteRate);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Comments comments = list.get(position);
			try{
			if (!StringUtil.isEmpty(comments.attituderate)) {
				// attituderate is stored on the doubled scale and halved with integer division:
				// "7" shows 3 stars and "10" shows 5. A parse failure is swallowed and leaves the
				// bar as it was.
				int number = (StringUtil.parseInt(comments.attituderate) / 2);
				viewHolder.evaluteRate.setRating(number);
			}
			}catch(Exception e){}
			String mobile = comments.mobile;
			if (!StringUtil.isEmpty(mobile)) {
				// The phone number is passed through StringUtil.replacePhone before it is shown.
				mobile = StringUtil.replacePhone(mobile);
			}
			viewHolder.tvTelephone.setText(mobile);
			viewHolder.tvContent.setText(comments.message);
			return convertView;
		}

		class ViewHolder {
			TextView tvContent;
			TextView tvTelephone;
			RatingBar evaluteRate;
		}
	}

	/**
	 * 加载更多评论数据的返回
	 * 
	 */
	private class loadMoreHttpCallback extends DefaultHttpCallback {

		public loadMoreHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			ToastUtil.showToast(getApplicationContext(), result);
			// Parsed comments are appended to the same list, and setResult receives the size of
			// this page. An empty page only ends loading.
			List<Comments> comments = JsonUtil.toObjectList(result,
					Comments.class);
			if (comments.size() > 0) {
				lvUserEvalute.setResult(comments.size());
				list.addAll(comments);
				userEvaluteAdapt.notifyDataSetChanged();
			}
			lvUserEvalute.stopLoadMore();
		}

		@Override
		public void onResponseFailed(String result) {
			// A state of "-1" while comments are already shown sends -2 to setResult. Every
			// failure stops the load-more indicator.
			String code = JsonUtil.getJsonValueByKey(result, "state");
			if (StringUtil.isSame(code, "-1")) {
				if (list != null && list.size() > 0) {
					lvUserEvalute.setResult(-2);
				}
			}
			lvUserEvalute.stopLoadMore();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CanServerTerm();
		// pageIndex is reset before getServerData so ServerInFoListener clears the list. Returning
		// from the comment screen lands here too, which refreshes commentcount.
		pageIndex = 1;
		getServerData();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}
	
	int iscanserver = 1;// 1：代表可服务，0：不可服务

	private void CanServerTerm() {
		ApiCaller apiCaller = new ApiCaller(new CanServerTermHttpCallback(
				getApplicationContext()));
		Map<String, Object> textFields = new HashMap<String, Object>();
		if (user == null) {
			user = DataUtil
					.findCurrentUser(this);
		}
		if (user == null) {
			textFields.put("userId", 0);
		} else {
			textFields.put("userId", user.id);
		}
		textFields.put("serverTermId", id);
		RequestEntity entity = new RequestEntity(
				"http://www.service.example:10000/entranceservice.asmx/CanServerTerm",
				HttpMethod.POST, textFields);
		apiCaller.call(entity);
	}

	private class CanServerTermHttpCallback extends DefaultHttpCallback {

		public CanServerTermHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
            try{
			CanServer canServer = JsonUtil.toObject(result, CanServer.class);
			// Only a canserver of "0" changes the flag, setting it to 0; other values leave it as
			// it was, and any exception while parsing sets it to 1.
			if (StringUtil.isSame("0", canServer.canserver)) {
				iscanserver = 0;
			}
            }catch(Exception e){
            	iscanserver = 1;
            }
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Stays null until ServerInFoListener first succeeds; the button and shop-name handlers check
	 * it before reading any field.
	 */
	GetServerTermWithComments serverTermWithComments;
}
