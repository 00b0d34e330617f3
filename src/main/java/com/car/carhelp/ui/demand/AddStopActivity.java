/*
 * Lets the current user search companies by name and add one to their own list. Search results
 * live in the shared myStores list, which the adapter renders. The text watcher reruns
 * GetCompanyByName on each edit. A non-empty key posts the name and user id, and the result
 * replaces the list. An empty key or a failed request clears the list and shows a hint instead.
 * Each row's add icon calls addSupplier, which posts AddMyCompany and closes the screen on
 * success. Tapping a row opens ShopDetailActivity for that store.
 */
package com.car.carhelp.ui.demand;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.db.DataUtil;

import com.car.carhelp.bean.MyStore;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.ScrollViewWithListView;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 添加商家
 */
public class AddStopActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	TextView tvWarn;
	RelativeLayout rlLoadLayout;
	User user;
	/**
	 * The single list backing SupplierShopAddAdapt; it is cleared and refilled in place so the
	 * adapter keeps the same reference.
	 */
	List<MyStore> myStores ;
	EditText etSearch;
	SupplierShopAddAdapt mSupplierShopAddAdapt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_shop);
		init();
	}
	
	private void init(){
		user = DataUtil.findCurrentUser(getApplicationContext());
		myStores = new ArrayList<MyStore>();
		mSupplierShopAddAdapt = new SupplierShopAddAdapt();
		ScrollViewWithListView  lvSearchShop = (ScrollViewWithListView)findViewById(R.id.lv_search_shop);
		lvSearchShop.setAdapter(mSupplierShopAddAdapt);
		rlLoadLayout = (RelativeLayout)findViewById(R.id.rl_load);
		tvWarn = (TextView)findViewById(R.id.tv_warn);
		etSearch = (EditText)findViewById(R.id.et_search);
		etSearch.addTextChangedListener(new TextchangeListener());
		RelativeLayout rlNear = (RelativeLayout)findViewById(R.id.rl_near);
		rlNear.setOnClickListener(this);
		RelativeLayout rlBack = (RelativeLayout)findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		lvSearchShop.setOnItemClickListener(this);
		// Runs once with whatever text the field holds at creation; an empty field shows the
		// "enter a shop name" prompt and an empty list.
		GetCompanyByName() ;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_near:
			Intent intent = new Intent(AddStopActivity.this,NearSupplieActivity.class);
			startActivity(intent);
			break;
			

		default:
			break;
		}
	}
	
	public void GetCompanyByName() {
		String etKey = etSearch.getText().toString();
		if( !StringUtil.isEmpty(etKey)){
			ApiCaller apiCaller = new ApiCaller(
					new GetCompanyByNameHttpListener(this));
			Map<String, Object> textFields = new HashMap<String, Object>();
			textFields.put("companyname", etKey);
			// The current user must be present, since its id is read directly.
			textFields.put("userid", user.id);
			RequestEntity entity = new RequestEntity(
					"http://api.carservice.example:10000/entranceservice.asmx/GetCompanyByName",
					HttpMethod.POST, textFields);
			LogFactory.createLog().i(textFields);
			apiCaller.call(entity);
		}else{
			rlLoadLayout.setVisibility(View.GONE);
			tvWarn.setVisibility(View.VISIBLE);
			tvWarn.setText("请输入商家名进行查找");
			// The list is cleared before notifying so the adapter count drops to 0 and stale rows
			// disappear.
			myStores.clear();
			mSupplierShopAddAdapt.notifyDataSetChanged();
		}
	}

	class GetCompanyByNameHttpListener extends DefaultHttpCallback {
		public GetCompanyByNameHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			super.onRequestPrepared();
		}

		@Override
		public void onResponseSuccess(String result) {
			LogFactory.createLog().i(result);
			rlLoadLayout.setVisibility(View.GONE);
			tvWarn.setVisibility(View.GONE);
			List<MyStore> list = JsonUtil.toObjectList(result,MyStore.class);
			// Clearing first makes each response replace the earlier results rather than append to
			// them.
			myStores.clear();
			myStores.addAll(list);
			mSupplierShopAddAdapt.notifyDataSetChanged();
		}

		@Override
		public void onResponseFailed(String result) {
			rlLoadLayout.setVisibility(View.GONE);
			tvWarn.setVisibility(View.VISIBLE);
			// Failure shows the shared no-data hint string and empties the list.
			tvWarn.setText(getString(R.string.xlistview_footer_hint_no_data));
			myStores.clear();
			mSupplierShopAddAdapt.notifyDataSetChanged();
		}
	}
	
	/**
	 * Posts the user's token and id together with the chosen company id; the outcome is handled by
	 * AddMyCompanyHttpListener.
	 */
	public void  addSupplier(String companyId){
		final ApiCaller apiCaller = new ApiCaller(
				new AddMyCompanyHttpListener(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("token", user.token);
		textFields.put("userId", user.id);
		textFields.put("companyid", companyId);
		RequestEntity entity = new RequestEntity(
				"http://api.carservice.example:10000/entranceservice.asmx/AddMyCompany", HttpMethod.POST,
				textFields);
		LogFactory.createLog().i(textFields);
		apiCaller.call(entity);
	}
	class AddMyCompanyHttpListener extends DefaultHttpCallback {
		Dialog loadDialog2;

		public AddMyCompanyHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			super.onRequestPrepared();
			// The wait dialog is created when the request is prepared; both response paths dismiss
			// it.
			loadDialog2 = ToastUtil.createLoadingDialog(
					AddStopActivity.this, getString(R.string.wait));
			loadDialog2.show();
		}

		@Override
		public void onResponseSuccess(String result) {
			LogFactory.createLog().i(result);
			// The success toast, the flag and finish only run when the dialog was created in
			// onRequestPrepared.
			if (loadDialog2 != null) {
				loadDialog2.dismiss();
				ToastUtil.showmToast(getApplicationContext(), "添加成功", Toast.LENGTH_LONG);
				// Leaves the value "add" under key "addSupply" in the app-wide AppContext store
				// before this screen closes.
				AppContext.getInstance().put("addSupply", "add");
				finish();        
			}

		}

		@Override
		public void onResponseFailed(String result) {
			if (loadDialog2 != null) {
				loadDialog2.dismiss();
			}
			// On failure the response text is shown to the user as is.
			ToastUtil.showmToast(AddStopActivity.this, result, Toast.LENGTH_LONG);
		}
	}
	
	class TextchangeListener implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				// Each keystroke pauses the current thread for 500 ms before hiding the hint,
				// showing the loading layout and searching with the field's full current text.
				Thread.currentThread().sleep(500);
				tvWarn.setVisibility(View.GONE);
				rlLoadLayout.setVisibility(View.VISIBLE);
				GetCompanyByName();
			} catch (Exception e) {
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	
	class SupplierShopAddAdapt extends BaseAdapter{

		@Override
		public int getCount() {
			return myStores.size();
		}

		@Override
		public Object getItem(int position) {
			return myStores.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions in myStores.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A fresh row inflates the layout and caches its views in a ViewHolder tag; recycled
			// rows reuse that holder.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.view_supply_shop_add_item, null);
				viewHolder.tvShopName = (TextView) convertView
						.findViewById(R.id.tv_shop_name);
				viewHolder.tvPeopleName = (TextView) convertView
						.findViewById(R.id.tv_people_name);
				viewHolder.tvTel = (TextView) convertView
						.findViewById(R.id.tv_tel);
				viewHolder.tvAddress = (TextView) convertView
						.findViewById(R.id.tv_address);
				viewHolder.ivAdd = (ImageView) convertView
						.findViewById(R.id.iv_add);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final MyStore myStore = myStores.get(position);
			viewHolder.tvShopName.setText(myStore.companyname);
			viewHolder.tvPeopleName.setText(myStore.linkname);
			viewHolder.tvTel.setText(myStore.linkmobile);
			viewHolder.tvAddress.setText(myStore.address);
			// "0" shows the add icon and "1" hides it; any other value leaves the visibility the
			// recycled row already had.
			if(StringUtil.isSame("0",myStore.isaddflag)){
				viewHolder.ivAdd.setVisibility(View.VISIBLE);
			}else if(StringUtil.isSame("1",myStore.isaddflag)){
				viewHolder.ivAdd.setVisibility(View.GONE);
			}
			// A new listener is set on every bind, capturing this position's store, so a recycled
			// row adds the company it now shows.
			viewHolder.ivAdd.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					addSupplier(myStore.companyid);
				}
			});
			return convertView;
		}
		
		class ViewHolder {
			TextView tvShopName;
			TextView tvPeopleName;
			TextView tvTel;
			TextView tvAddress;
			ImageView ivAdd;
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped store is passed under the "myStore" extra.
		MyStore myStore = myStores.get(position);
		Intent intent = new Intent(AddStopActivity.this,ShopDetailActivity.class);
		intent.putExtra("myStore", myStore);
		startActivity(intent);
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page and session timing are started here and ended in onPause.
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
