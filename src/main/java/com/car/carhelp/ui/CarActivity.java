/*
 * Shows the car series under one parent id for the current rangType, which is read from the
 * app-wide AppContext store. Data comes from a SharePreferenceUtil cache keyed by rangType,
 * "second" and parentId, or from GetCarModels when that cache is empty. fillData flattens each
 * returned entry and its children JSON into allCars, so each group row is followed by its child
 * rows. Group rows, whose parnetid equals parentId, use another layout and cannot be clicked. A
 * click stores the series name as "chexi". Then, depending on "MycardetailAdd" and rangType, it
 * ends the add-car chain, opens CarKindActivity for the next level, or opens
 * VehicleTruckDataActivity.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.carhelp.bean.RegesitCar;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.ui.demand.VehicleTruckDataActivity;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.SharePreferenceUtil;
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
 * 车辆型号大集合
 *
 */
public class CarActivity extends Activity implements View.OnClickListener ,AdapterView.OnItemClickListener{

    /**
     * Flat list of group and child rows in display order; both the adapter and the click handler
     * index into it.
     */
    List<RegesitCar> allCars = new ArrayList<RegesitCar>();
    CarAdapter carAdapter;
    int parentId;
    /**
     * Value 1 or 2 steers both the request and the click branch. It stays 1 when the AppContext
     * value is missing or is not an Integer, since the failed cast or unboxing is caught below.
     */
    int rangType = 1;

    SharePreferenceUtil mSharePreferenceUtil;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.getInstance().addActivity(this);
        mSharePreferenceUtil = new SharePreferenceUtil(this, "car");
        setContentView(R.layout.activity_car_big_list);
        try {
            rangType = (Integer) ((AppContext) getApplication()).get("rangType");
        } catch (Exception e) {
            Log.e("CommonLog", "CArActivity错误："+e.getMessage());
        }
        parentId = getIntent().getIntExtra("parentId", 0);// 父类的Id
        ListView carListView = (ListView) findViewById(R.id.car_list_view);
        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        View viewAddCar = getLayoutInflater().inflate(R.layout.view_add_car_head, null);
        TextView tvCarTitle = (TextView) viewAddCar.findViewById(R.id.tv_addcar_kind);
        tvCarTitle.setText("选择车系");
        carAdapter = new CarAdapter();
        // The header cannot be selected, but it still shifts list positions by one, so onItemClick
        // reads allCars.get(position - 1).
        carListView.addHeaderView(viewAddCar, null, false);
        // 按类型和父Id缓存的二级车系数据
        String secondCars = mSharePreferenceUtil.getKeySave(rangType+SecondLevle+""+parentId);
        // Cached JSON is shown with no network call. The cache is written only by the success
        // callback, which only runs when it was empty, so a stored entry is not refreshed here.
        if(StringUtil.isEmpty(secondCars)){
             initData();
        }else{
            fillData(secondCars);
        }
        carListView.setAdapter(carAdapter);
        rlBack.setOnClickListener(this);
        carListView.setOnItemClickListener(this);
    }

    /**
     * Posts parentid and rangType; CarHttpCallback caches and shows the response.
     */
    private void initData() {
        ApiCaller apiCaller = new ApiCaller(new CarHttpCallback(this));
        Map<String, Object> textFields = new HashMap<String, Object>();
        textFields.put("parentid", parentId);
        textFields.put("rangType", rangType);
        RequestEntity entity = new RequestEntity("http://www.service-host.example:10000/entranceservice.asmx/GetCarModels",
                HttpMethod.POST, textFields);
        apiCaller.call(entity);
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((AppContext) getApplication()).put("chexi", allCars.get(position - 1).name);
        // A non-empty "MycardetailAdd" value in AppContext marks the add-car flow.
        String carTem = (String) AppContext.getInstance().get("MycardetailAdd");
        if(!StringUtil.isEmpty(carTem)){
          //添加车辆
            if(rangType == 2){
                 ((AppContext) getApplication()).put("chexing", "");
                 // For rangType 2 the add flow ends at the series level: the model is blanked and
                 // clearActivity is called on the activities registered with AppContext, this one
                 // included since onCreate added it.
                 AppContext.getInstance().clearActivity();
                    
            }else if(rangType == 1){
             Intent iCarKind = new Intent(CarActivity.this, CarKindActivity.class);
             iCarKind.putExtra("parentId", allCars.get(position - 1).id);
             startActivity(iCarKind);
            }
        }else{
            Intent iCarKind;
            // Outside the add flow, rangType 1 goes one level deeper to CarKindActivity with the
            // series id as the new parent. Any other type opens the vehicle data screen with the
            // model id, image url and template id.
            if(rangType == 1){
            iCarKind = new Intent(CarActivity.this, CarKindActivity.class);
            iCarKind.putExtra("parentId", allCars.get(position - 1).id);
            }else{
             iCarKind = new Intent(CarActivity.this, VehicleTruckDataActivity.class);
             ((AppContext)getApplication()).put("modelId", allCars.get(position -1).id);
             ((AppContext)getApplication()).put("carimagerl", allCars.get(position -1).imgurl);
            int tempaleid = allCars.get(position -1).tempaleid;
                iCarKind.putExtra("tempaleid", tempaleid);
            }
            startActivity(iCarKind);
        }
       
    }

    /**
     * Positions here are data positions; the ListView's header wrapper removes the header offset
     * before calling in.
     */
    class CarAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return allCars.size();
        }

        @Override
        public Object getItem(int position) {

            return allCars.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public boolean isEnabled(int position) {

            // Group rows are disabled, so only child rows respond to clicks.
            return allCars.get(position).parnetid == parentId ? false : super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RegesitCar car = allCars.get(position);
            View view = null;
            // Two row layouts are used and convertView is not reused, so each call inflates a new
            // row.
            if (car.parnetid == parentId) {// 是大品牌
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_car_big_item, null);

            } else {// 是具体品牌
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_car_big_item_tag, null);
            }
            TextView text = (TextView) view.findViewById(R.id.addexam_list_item_text);
            text.setText(car.name);

            return view;
        }

    }
    
    
    /**
     * Appends rather than replaces, so allCars keeps any earlier rows; a null or empty parsed list
     * leaves it unchanged.
     */
    private void fillData(String result) {
        List<RegesitCar> cars = JsonUtil.toObjectList(result, RegesitCar.class);
        if(cars == null || cars.size() <= 0){
            return ;
        }
        for (RegesitCar car : cars) {
            allCars.add(car);
            // Each entry's children field holds a nested JSON list; a group with two children adds
            // three rows, group first.
            List<RegesitCar> moreCar = JsonUtil.toObjectList(car.children, RegesitCar.class);
            if (moreCar != null && moreCar.size() > 0) {
                allCars.addAll(moreCar);

            }
        }
        carAdapter.notifyDataSetChanged();

    }
    
    
    
    

    class CarHttpCallback extends DefaultHttpCallback {

        Dialog dialog = null;

        public CarHttpCallback(Context context) {
            super(context);
        }

        @Override
        public void onRequestPrepared() {
            dialog = ToastUtil.createLoadingDialog(CarActivity.this, getResources().getString(R.string.pull_to_refresh_refreshing_label));
            dialog.show();
        }

        @Override
        public void onResponseSuccess(String result) {
            super.onResponseSuccess(result);
            dialog.dismiss();
            // The raw response is cached under the same key onCreate reads, so later visits with
            // this rangType and parentId skip the request.
            mSharePreferenceUtil.setKeySave(rangType+SecondLevle+""+parentId,result);
            fillData(result);
        }

        @Override
        public void onResponseFailed(String result) {
            // A "state" of "-1" in the response is shown as having no series data. Any other
            // failure, including one that throws while reading the JSON, shows the generic error.
            try {
                dialog.dismiss();
                if (StringUtil.isSame(JsonUtil.getJsonValueByKey(result, "state"), "-1")) {
                    ToastUtil.showToast(getApplicationContext(), "暂无车系数据");
                } else {
                    ToastUtil.showToast(getApplicationContext(), "获取车系失败");
                }
            } catch (Exception e) {
                ToastUtil.showToast(getApplicationContext(), "获取车系失败");
            }
        }

    }
    /**
     * Part of the cache key used in both onCreate and onResponseSuccess.
     */
    private final String SecondLevle = "second";
    
    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are paired between onResume and onPause under the same page name.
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
