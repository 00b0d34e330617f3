/*
 * Nearby-services hub shown inside MainActivity: it displays the user's address and opens a
 * service list for washing, maintenance, cleaning or rescue, or a separate repair-point screen.
 * The address is read from the "address" entry of the AppContext store. When no address is stored,
 * tapping the label starts location through appContext.initLocationClient and reads the entry
 * again two seconds later. onAttach requires a MainActivity host, whose getcurrentPosition runs on
 * each resume and whose static sendToIndexFragmen runs on back.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.car.carhelp.http.ConnectivityUtil;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

public class NearFragment extends Fragment implements View.OnClickListener{

	TextView tvMyLocation;
	LocationClient mLocationClient;
	MainActivity mActivity;
	AppContext appContext;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException for any other host, because onResume calls into mActivity.
		if(activity instanceof MainActivity){
			mActivity=(MainActivity) activity;
		}else{
			throw new ClassCastException("The attached Activity is not a instance of MainActivity");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must be set before initLocationClient, which reads the stored address from it.
		appContext=(AppContext) getActivity().getApplication();
		
		View view=inflater.inflate(R.layout.fragment_nearby, null);
		tvMyLocation=(TextView) view.findViewById(R.id.tv_myLocation);
		ImageView ivWash=(ImageView) view.findViewById(R.id.iv_wash);
		ImageView ivRepair=(ImageView) view.findViewById(R.id.iv_repair);
		ImageView ivBeauty=(ImageView) view.findViewById(R.id.iv_beauty);
		ImageView ivConserve=(ImageView) view.findViewById(R.id.iv_conserve);
		ImageView iv_rescue=(ImageView) view.findViewById(R.id.iv_rescue);
		RelativeLayout rl_back=(RelativeLayout) view.findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);

		initLocationClient();
		
		ivWash.setOnClickListener(this);
		ivRepair.setOnClickListener(this);
		ivBeauty.setOnClickListener(this);
		ivConserve.setOnClickListener(this);
		iv_rescue.setOnClickListener(this);
		return view;
	}
	
	
	/**
	 * Shows the stored address if there is one; only when it is empty does the label become
	 * clickable to fetch one.
	 */
	void initLocationClient(){
		String address = (String)appContext.get("address");
		if(!StringUtil.isEmpty(address)){
			tvMyLocation.setText(address);
		}else{
			tvMyLocation.setOnClickListener(this);
		}
	}
	
	/*===========================点击 监听    ========================*/
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			MainActivity.sendToIndexFragmen();
			break;
		case R.id.tv_myLocation://获取当前位置
			// When offline, shows the connection toast and does not start location.
			if(!ConnectivityUtil.isOnline(getActivity())){
				ToastUtil.showToast(getActivity(), getResources().getString(R.string.connect));
			}else{
			
				final Dialog dialog = ToastUtil.createLoadingDialog(getActivity(), getResources().getString(R.string.getLocation));
				dialog.show();
				appContext.initLocationClient();
				
				// After 2000 ms the dialog closes and the address entry is read once; if it is
				// still empty, a failure toast is shown.
				final Handler handler=new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						String address = (String) appContext.get("address");
						if (!StringUtil.isEmpty(address)) {
							tvMyLocation.setText(address);
						} else {
							ToastUtil.showmToast(appContext, "获取当前位置失败", 500);
						}
					}
				},2000);
			  }
			break;
		case R.id.iv_wash://洗车
			// ServerFragemntActivity receives a flag plus a display name: washing is 1,
			// maintenance 2, cleaning 3 and rescue 4.
			Intent washIntent=new Intent(getActivity(),ServerFragemntActivity.class);
			washIntent.putExtra("flag", 1);
			washIntent.putExtra("name", "洗车");
			startActivity(washIntent);
			break;
		case R.id.iv_conserve://汽车养护
			Intent conserveIntent=new Intent(getActivity(),ServerFragemntActivity.class);
			conserveIntent.putExtra("flag", 2);
			conserveIntent.putExtra("name", "汽车养护");
			startActivity(conserveIntent);
			break;
		case R.id.iv_beauty://清洁美容
			Intent beautyIntent=new Intent(getActivity(),ServerFragemntActivity.class);
			beautyIntent.putExtra("flag", 3);
			beautyIntent.putExtra("name", "清洁美容");
			startActivity(beautyIntent);
			break;
		case R.id.iv_rescue:
			Intent rescueIntent=new Intent(getActivity(),ServerFragemntActivity.class);
			rescueIntent.putExtra("flag", 4);
			rescueIntent.putExtra("name", "道路救援");
			startActivity(rescueIntent);
			break;
		case R.id.iv_repair://维修点
			// Repair points open a different activity and pass only a name, with no flag.
			Intent repairIntent=new Intent(getActivity(),ServerDeportActivity.class);
			repairIntent.putExtra("name", "维修点");
			startActivity(repairIntent);
			break;
		}
		
	}
	
	
	/*===========================获取当前地址之后显示    ==================*/

	@Override
	public void onResume() {
		super.onResume();
		// Asks the host to update the current position on every resume.
		mActivity.getcurrentPosition();
		MobclickAgent.onPageStart("MainScreen"); //统计页面
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
	
}
