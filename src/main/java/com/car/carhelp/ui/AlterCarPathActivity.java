/*
 * Lets the user enter a new mileage for the car passed in the "myCar" intent extra and sends it to
 * the EditUserCarMileage service. On submit, onClick checks the text in order: it must not be
 * empty, it must parse as a double, StringUtil.compare against 1.0 must accept it, and the device
 * must be online. Only then does it build a POST request. The inner callback shows a loading
 * dialog while the request runs. On success it writes the updated car to the local store through
 * DataUtil.updateCar and closes the screen.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.db.DataUtil;

import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.ConnectivityUtil;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class AlterCarPathActivity extends Activity implements View.OnClickListener{

    /**
     * Mileage input; its text is read again at submit time for both the local car object and the
     * request fields.
     */
    EditText etPath;
    EditText etStartTime;
    MyCar myCar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_car_path);
        TextView tvCarInfo = (TextView) findViewById(R.id.tv_car_info);
        // The car comes from the launching intent; only its model name is shown, but the whole
        // object is later changed and saved locally.
        myCar = (MyCar)getIntent().getSerializableExtra("myCar");
        if(myCar != null){
            tvCarInfo.setText(myCar.modelname);
        }
        etPath = (EditText) findViewById(R.id.et_path);
        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        Button bnSubmit = (Button) findViewById(R.id.bn_submit);
        rlBack.setOnClickListener(this);
        bnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rl_back:
            finish();
            break;
        case R.id.bn_submit:
            
            // Each failed check shows a toast and breaks out of the switch, so no request is
            // built.
            if(StringUtil.isEmpty(etPath.getText().toString())){
                ToastUtil.showmToast(getApplicationContext(), "里程不能为空", 500);
                break;
            }
            
            try {
                // Text such as "12.5" parses to 12.5 and is passed to StringUtil.compare with 1.0;
                // a false result stops the submit. Text that is not a number throws and lands in
                // the catch below.
                if(!StringUtil.compare((Double.parseDouble(etPath.getText().toString())),1.0)){
                    ToastUtil.showmToast(getApplicationContext(), this.getResources().getString(R.string.truepath),500);
                    break;
                }
                
            } catch (NumberFormatException e) {
                ToastUtil.showmToast(getApplicationContext(), "请输入正确里程", Toast.LENGTH_LONG);
                break;
            }
            
            if(!ConnectivityUtil.isOnline(getApplicationContext())){
                ToastUtil.showmToast(getApplicationContext(), this.getResources().getString(R.string.connect), 500);
                break;
            }
            ApiCaller apiCaller=new ApiCaller(new EditUserCarMileageHttpCallback( this));
            Map<String, Object> textFields=new HashMap<String, Object>();
            // Nothing is sent when no current user is stored, and the screen stays open.
            User user = DataUtil.findCurrentUser(this);
            if(user != null){
                // Set before the call so the success callback can save the new mileage straight
                // from myCar.
                myCar.mileage = etPath.getText().toString();
                textFields.put("token", user.token);
                textFields.put("userId", user.id);
                textFields.put("carId", myCar.id);
                textFields.put("mileage", etPath.getText().toString());
                RequestEntity entity=new RequestEntity("http://www.service-host.example:10000/entranceservice.asmx/EditUserCarMileage",HttpMethod.POST,textFields);
                apiCaller.call(entity);
            }
            break;
        default:
            break;
        }
    }

    /**
     * 编辑里程
     *
     */
    class EditUserCarMileageHttpCallback extends DefaultHttpCallback {
        /**
         * Created in onRequestPrepared and dismissed in both result handlers, which rely on that
         * method having run first.
         */
        Dialog dialog =null;
        public EditUserCarMileageHttpCallback(Context context) {
            super(context);
        }
        @Override
        public void onRequestPrepared() {
            dialog = ToastUtil.createLoadingDialog(AlterCarPathActivity.this, AlterCarPathActivity.this.getResources().getString(R.string.request_data));
            dialog.show();
        }
        @Override
        public void onResponseSuccess(String result) {
            //更新本地缓存信息
            DataUtil.updateCar(getApplicationContext(),myCar);
            // On success the activity closes and returns to the previous screen.
            dialog.dismiss();
            finish();
        }
        @Override
        public void onResponseFailed(String result) {
            
            // Failure only closes the dialog; myCar already holds the typed mileage in memory, but
            // it is not written to the local store.
            dialog.dismiss();
        }

    }
    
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
