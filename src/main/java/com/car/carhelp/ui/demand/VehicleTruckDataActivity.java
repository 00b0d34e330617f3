/*
 * Collects a user's basic vehicle details (plate, engine number, mileage, first road date, frame
 * number and an optional photo) and posts them to a remote AddUserBaseCarInfo service. onCreate
 * first pulls the chosen model, brand, series and image URL from the shared AppContext in setData,
 * and only then lets init bind views and listeners that display those values. The confirm button
 * runs valide, which checks the required fields in a fixed order before addUserBaseCarInfo sends a
 * POST through ApiCaller. Its callback shows a loading dialog and, on success, ShowDialog either
 * moves on to VehicleTrunkData2Activity or saves the car locally and leaves. The field values
 * captured in valide are reused in the request and in both dialog branches.
 */
package com.car.carhelp.ui.demand;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.db.DataUtil;

import com.car.carhelp.adapt.PlaceAdapt;
import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.ui.BaseActivity;
import com.car.carhelp.ui.MainActivity;
import com.car.carhelp.ui.askanswer.PhotoPreviewActivity;
import com.car.carhelp.util.CommonUtil;
import com.car.carhelp.util.ImageLoader;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.MyDialog;
import com.car.carhelp.util.RoundProgressBar;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 提交基础车辆信息
 *
 */
public class VehicleTruckDataActivity extends BaseActivity implements View.OnClickListener {
    SharedPreferences sp;
    static final int PICTEURE_REQUEST = 1;
    static final int TAKEPHOTO_REQUEST = 2;
    EditText et_car_shelf;
    TextView tv_date;
    EditText et_miles;
    EditText et_eng_no;
    EditText et_car_license;
    String carimgurl;
    /**
     * Car image URL: seeded from AppContext in setData, replaced by the uploaded image URL in
     * showPhoto, and sent as both imageUrl and carimgurl.
     */
    String carimageurl;
    String imageUrl;
    String modelName;
    String brand;
    String chexi;
    LinearLayout layoutDate;
    RelativeLayout ll_setPhoto;
    RelativeLayout rl_setDate;
    String carLicense;
    String carMiles;
    String carShelf;
    String engineNo;
    String time;
    int modelId;
    int carType;
    TextView tvChePai;
    TextView tv_parent;
    TextView tv_child;
    /**
     * Stays -1 when the launching intent lacks the extra; it is only forwarded to the next
     * activity on confirm.
     */
    int tempaleid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.getInstance().addActivity(this);
        setContentView(R.layout.activity_vehicle_trunk_data);
        // setData must run before init, because init writes brand, chexi and carimageurl into
        // views.
        setData();
        init();
    }

    private void init() {
        super.init(2);
        rpb = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
        rpb.setProgress(0);
        // The same preferences file is written in the cancel branch of ShowDialog, where the new
        // car id is stored under the key "defalut".
        sp = getSharedPreferences("defalutecarin", Context.MODE_PRIVATE);
        RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        rl_back.setOnClickListener(this);
        ImageView iv_ok = (ImageView) findViewById(R.id.iv_ok);
        iv_ok.setOnClickListener(this);
        // uploadResult is a field initializer, so it is already assigned when onCreate reaches
        // this call.
        setUploadResult(uploadResult);

        //图片
        RelativeLayout rlImaLayout = (RelativeLayout) findViewById(R.id.rl_image);
        ll_setPhoto = (RelativeLayout) findViewById(R.id.ll_setPhoto);
        rlImaLayout.setOnClickListener(this);
        baseImageView = (ImageView) findViewById(R.id.iv_car);
        baseImageView.setOnClickListener(this);
        // The image is loaded only when AppContext supplied a URL; otherwise the layout's default
        // image stays.
        if (!StringUtil.isEmpty(carimageurl)) {
            ImageLoader mImageLoader = new ImageLoader(getApplicationContext());
            mImageLoader.DisplayImage(carimageurl, baseImageView, false);
        }

        //车牌
        RelativeLayout rlSpinner = (RelativeLayout) findViewById(R.id.rl_spinner);
        rlSpinner.setOnClickListener(this);
        tvChePai = (TextView) findViewById(R.id.tv_chepai);
        //车型
        tv_parent = (TextView) findViewById(R.id.tv_parent);
        tv_child = (TextView) findViewById(R.id.tv_child);
        // If brand or chexi failed to load in setData, string concatenation shows the text "null".
        tv_parent.setText(brand + ">");
        tv_child.setText(chexi);
        //日期
        tv_date = (TextView) findViewById(R.id.tv_date);
        rl_setDate = (RelativeLayout) findViewById(R.id.rl_setDate);
        rl_setDate.setOnClickListener(this);
        layoutDate = (LinearLayout) findViewById(R.id.layout_date);

        et_car_license = (EditText) findViewById(R.id.et_car);
        et_car_shelf = (EditText) findViewById(R.id.et_car_shelf);
        et_eng_no = (EditText) findViewById(R.id.et_eng_no);
        et_miles = (EditText) findViewById(R.id.et_miles);
        // upper-case the plate number once a lower-case character is typed
        et_car_license.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // When the field is emptied, substring(-1, 0) throws and this catch absorbs it, so
                // deletions to an empty field are ignored.
                try {
                    final String temp = editable.toString();
                    String subStr = temp.substring(temp.length() - 1, temp.length());
                    char[] chars = subStr.toCharArray();
                    int mid = chars[0];

                    // The range starts at 97, which is 'a'. Typing "ab" gives 'b' (98), so "AB" is
                    // written back 10 ms later.
                    if (mid >= 97 && mid <= 127) {
                        // The rewrite is posted rather than done inline. The setText call fires
                        // afterTextChanged again, but the last character is then upper case (65 to
                        // 90), so the loop stops after one pass.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                et_car_license.setText(temp.toUpperCase());
                                // Moves the cursor to the end, since setText would otherwise reset
                                // the selection.
                                et_car_license.setSelection(temp.length());
                            }


                        }, 10);


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //dateDialog
    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // monthOfYear is zero based, so 1 is added. Month index 2 and day 5 give the parts
            // "03" and "05", which are zero padded so the text is always yyyy-MM-dd.
            String month;
            if ((monthOfYear + 1) < 10) {
                month = "0" + (monthOfYear + 1);
            } else {
                month = (monthOfYear + 1) + "";
            }
            String day;
            if (dayOfMonth < 10) {
                day = "0" + dayOfMonth;
            } else {
                day = dayOfMonth + "";
            }
            // Swaps the placeholder layout for the filled date text. valide reads this TextView,
            // so an unset date leaves it empty.
            tv_date.setVisibility(View.VISIBLE);
            layoutDate.setVisibility(View.GONE);
            tv_date.setText(year + "-" + month + "-" + day);

        }

    };


    UploadResult uploadResult = new UploadResult() {
        @Override
        public void sucess() {
            showPhoto();
        }

        @Override
        public void failur() {
        }

    };

    private void setData() {
        Intent intent = getIntent();
        if (intent != null) {
            tempaleid = intent.getIntExtra("tempaleid", -1);
        }
        AppContext appContext = (AppContext) getApplication();
        try {
            // Each value is cast from AppContext. A missing Integer throws NullPointerException
            // when unboxed and a wrong type throws ClassCastException. Either way the catch shows
            // a toast, and the fields after the failing line keep their defaults.
            modelId = (Integer) appContext.get("modelId");
            carType = (Integer) appContext.get("rangType");
            brand = (String) appContext.get("brand");
            chexi = (String) appContext.get("chexi");
            modelName = brand + "" + chexi;
            carimageurl = (String) appContext.get("carimagerl");

        } catch (Exception e) {
            ToastUtil.showmToast(getApplicationContext(), "格式有误", Toast.LENGTH_LONG);
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                this.finish();
                break;
            case R.id.rl_spinner:
                showPlaceWindow(v);
                break;
            case R.id.iv_ok:
                valide();
                break;
            case R.id.iv_car:
                // Previews the current carimageurl, which may be the uploaded image after
                // showPhoto has run.
                Intent intent = new Intent(this, PhotoPreviewActivity.class);
                intent.putExtra("url", carimageurl);
                startActivity(intent);
                break;
            case R.id.rl_image:
                selectImage();
                break;

            case R.id.rl_setDate:
                showDateDialog();
                break;

            default:
                break;
        }
    }

    PopupWindow mPw;

    /**
     * Shows a drop-down list of the plate prefixes from R.array.place. Picking one writes it into
     * tvChePai and closes the popup, and valide later prefixes it to the typed plate.
     */
    private void showPlaceWindow(View v) {
        View view = LayoutInflater.from(this).inflate(R.layout.popuwindow_add_place, null);
        ListView lvList = (ListView) view.findViewById(R.id.lv_list);
        final String[] places = getResources().getStringArray(R.array.place);
        PlaceAdapt pa = new PlaceAdapt(this, places);
        lvList.setAdapter(pa);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                tvChePai.setText(places[position]);
                // mPw is assigned below, before the window is shown, so it is set by the time any
                // item can be clicked.
                mPw.dismiss();
            }
        });
        int height = CommonUtil.getScreenHeight(this);
        int width = CommonUtil.dip2px(this, 200);
        // The window is 200 dp wide and a third of the screen tall. On a 1920 px tall screen it is
        // 640 px. The final true makes it focusable.
        mPw = new PopupWindow(view, width, height / 3, true);
        mPw.setOutsideTouchable(true);
        mPw.setFocusable(true);
        ColorDrawable d = new ColorDrawable(0xb0000000);
        // A background drawable is set so that setOutsideTouchable can dismiss the window on
        // outside touches. The colour is semi-transparent black.
        mPw.setBackgroundDrawable(d);
        int scw = CommonUtil.getScreenWidth(this);
        // Offset right by an eighth of the screen width. On a 1080 px wide screen that is 135 px.
        mPw.showAsDropDown(v, scw / 8, 0);
    }


    private void valide() {
        // The plate is the chosen prefix plus the typed text, so the emptiness check below fails
        // only when both are empty. The format check then runs on the combined string.
        carLicense = tvChePai.getText().toString() + et_car_license.getText().toString();
        carShelf = et_car_shelf.getText().toString();
        carMiles = et_miles.getText().toString();
        engineNo = et_eng_no.getText().toString();
        time = tv_date.getText().toString();
        // Checks stop at the first failure, in this order: plate present, plate format, engine
        // number, mileage, date. The frame number is never required.
        if (StringUtil.isEmpty(carLicense)) {
            ToastUtil.showmToast(this, "请输入车牌号码", 100);
            return;
        }
        if (!StringUtil.isCarlince(carLicense)) {
            ToastUtil.showmToast(this, "车牌号码不正确", 100);
            return;
        }
        if (StringUtil.isEmpty(engineNo)) {
            ToastUtil.showmToast(this, "请输入发动机号", 100);
            return;
        }
        if (StringUtil.isEmpty(carMiles)) {
            ToastUtil.showmToast(this, "请输入行驶里程", 100);
            return;
        }
        if (StringUtil.isEmpty(time)) {
            ToastUtil.showmToast(this, "请设置上路时间", 100);
            return;
        }
        addUserBaseCarInfo();

    }


    public void addUserBaseCarInfo() {
        User user = DataUtil.findCurrentUser(this);
        // With no stored current user, nothing is sent and no message is shown.
        if (user == null) {
            return;
        }
        ApiCaller apiCaller = new ApiCaller(new AddUserBaseCarInfoHttpCallback(this));
        Map<String, Object> textFields = new HashMap<String, Object>();
        textFields.put("token", user.token);
        textFields.put("userId", user.id);
        textFields.put("carLicence", carLicense);
        textFields.put("modelId", modelId);
        textFields.put("modelName", modelName);
        textFields.put("imageUrl", carimageurl);
        textFields.put("mileage", carMiles);
        textFields.put("aboardTime", time);
        textFields.put("carFrame", carShelf);
        textFields.put("rangtype", carType);
        // Sends the uploaded or AppContext image when one exists. Otherwise it falls back to the
        // carimgurl field.
        if (StringUtil.isEmpty(carimageurl)) {
            textFields.put("carimgurl", carimgurl);
        } else {
            textFields.put("carimgurl", carimageurl);
        }
        textFields.put("engineNo", engineNo);

        RequestEntity entity = new RequestEntity("http://service.example:10000/entranceservice.asmx/AddUserBaseCarInfo", HttpMethod.POST, textFields);

        apiCaller.call(entity);
    }

    class AddUserBaseCarInfoHttpCallback extends DefaultHttpCallback {
        /**
         * Null until onRequestPrepared runs. Both response handlers dismiss it, so they rely on
         * that call coming first.
         */
        Dialog dialog = null;

        public AddUserBaseCarInfoHttpCallback(Context context) {
            super(context);
        }

        @Override
        public void onRequestPrepared() {
            dialog =
                    ToastUtil.createLoadingDialog(VehicleTruckDataActivity.this, getResources().getString(R.string.request_data));
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        }

        @Override
        public void onResponseSuccess(String result) {
            dialog.dismiss();
            try {
                // The id returned by the service becomes the car id used by both ShowDialog
                // branches.
                String id = JsonUtil.getJsonValueByKey(result, "id");
                ShowDialog(id);
            } catch (Exception e) {
                ToastUtil.showmToast(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
            }

        }

        @Override
        public void onResponseFailed(String result) {
            dialog.dismiss();
            // An error message is looked up under the "table" key. A generic failure toast is used
            // when it is absent or empty.
            String dataKeyStr = JsonUtil.getJsonValueByKey(result, "table");
            if (!StringUtil.isEmpty(dataKeyStr)) {
                ToastUtil.showToast(getApplicationContext(), dataKeyStr);
            } else {
                ToastUtil.showmToast(VehicleTruckDataActivity.this, "提交失败", 100);
            }
        }
    }

    private void showDateDialog() {
        // Opens on today's date.
        Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
        DatePickerDialog dateDialog = new DatePickerDialog(this, this.dateListener,
                dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH),
                dateAndTime.get(Calendar.DAY_OF_MONTH));
        DatePicker datePicker = dateDialog.getDatePicker();
        // Capping the date at the current time stops a future first road date from being picked.
        datePicker.setMaxDate(System.currentTimeMillis());
        dateDialog.show();
    }

    private void ShowDialog(final String id) {
        MyDialog.showAlertView(this, "恭喜,提交成功!\n\n去完善更多资料", null, "取消",
                new String[]{"确认"}, new MyDialog.OnAlertViewClickListener() {

                    @Override
                    public void confirm(String result) {
                        // Confirm carries the saved id and every entered value to the next form.
                        // This activity stays on the back stack.
                        Intent intent = new Intent(VehicleTruckDataActivity.this, VehicleTrunkData2Activity.class);
                        intent.putExtra("tempaleid", tempaleid);
                        intent.putExtra("carinfoid", id);
                        intent.putExtra("carLicense", carLicense);
                        intent.putExtra("carimgurl", carimageurl);
                        intent.putExtra("mileage", carMiles);
                        intent.putExtra("time", time);
                        intent.putExtra("engineNo", engineNo);
                        intent.putExtra("carShelf", carShelf);
                        startActivity(intent);
                    }

                    @Override
                    public void cancel() {
                        // Cancel marks the new car as the default in preferences and stores it in
                        // the local database.
                        sp.edit().putString("defalut", id).commit();
                        MyCar mycar = new MyCar(id, modelName, carimageurl, carMiles, time, carLicense, carShelf, engineNo);
                        DataUtil.addCar(getApplicationContext(), mycar);
                        String carList = (String) AppContext.getInstance().get("carlist");
                        String addCar = (String) AppContext.getInstance().get("addCar");
                        // Both AppContext flags empty means the main screen is opened. Otherwise
                        // the stacked activities are cleared, this one finishes, and both flags
                        // are reset to empty strings for the next run.
                        if (StringUtil.isEmpty(carList) && StringUtil.isEmpty(addCar)) {

                            Intent intent = new Intent(VehicleTruckDataActivity.this, MainActivity.class);
                            startActivity(intent);
                        } else {
                            AppContext.getInstance().clearActivity();
                            finish();
                            AppContext.getInstance().put("carlist", "");
                            AppContext.getInstance().put("addCar", "");
                        }
                    }
                });

    }


    private void showPhoto() {
        // Takes the URL from the upload handled in the base class and hides the photo prompt
        // overlay.
        carimageurl = uploadImageurl;
        ll_setPhoto.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each onPageStart here is paired with the onPageEnd of the same page name in onPause, and
        // the session calls are paired the same way.
        MobclickAgent.onPageStart("SplashScreen"); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }
}
