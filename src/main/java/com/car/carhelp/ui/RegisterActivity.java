/*
 * Registers a new user as either a car owner or a repair worker, then signs them in and moves them
 * to the next screen. Both forms share one screen, and the owner and worker buttons switch which
 * panel is visible. That visibility is the state every later step reads to choose which fields to
 * check, which endpoint to post to, which credentials to log in with and where to go next. A
 * successful registration reply calls login(); a successful login saves the user, sets up the
 * Easemob chat account on a background thread, and shows a dialog that navigates away after three
 * seconds. The register image is made unclickable while a request is in flight and is re-enabled
 * on the offline and failure branches.
 */
package com.car.carhelp.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.Constant;
import com.car.carhelp.http.ConnectivityUtil;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.ui.askanswer.AskInfoActivity;
import com.car.carhelp.ui.askanswer.AskQuestionsActivity;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册界面
 */
public class RegisterActivity extends FragmentActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Tab buttons; their background drawables are swapped in onClick to mark which form is
     * selected.
     */
    Button                                             bnOwner;
    Button                                             bnWork;
    /**
     * Whether layoutWorkRegister is visible is the only mode flag; submit, login, jump and the
     * login callback all branch on it.
     */
    LinearLayout                                       layoutCarRegister;
    LinearLayout                                       layoutWorkRegister;
    /**
     * Acts as the submit button; its clickable state guards against a second submission while a
     * request is pending.
     */
    ImageView                                          ivRegister;
    /** 车主手机 */
    EditText                                           etPhone;
    /** 车主密码 */
    EditText                                           etPass;
    /** 确认密码 */
    EditText                                           etConfPass;
    /** 提问 */
    String                                             askQuestionLogin;
    /** 问题ID */
    String                                             questionid;
    /**
     * Application-wide key/value store, read here for navigation hints and written in jump() to
     * clear them.
     */
    AppContext                                         appContext;
    /** 维修工手机 */
    EditText                                           etWorkerPhone;
    /** 密码 */
    EditText                                           etWorkerPass;
    /** 确认密码 */
    EditText                                           etWorkerConfirmPass;
    /** 用户真实姓名 */
    EditText                                           etName;
    /** 公司名 */
    EditText                                           etCompany;
    /** 联系地址 */
    EditText                                           etAddress;
    /**
     * Read from the app store under "rangType"; sent with every registration and used to pick the
     * title text.
     */
    int                                                carType;
    /**
     * Success dialog shown by showDialog(); dismissed by the delayed runnable in jump().
     */
    Dialog                                             dialog;
    /**
     * Private preferences that hold the chat-login marker and the last registered user id.
     */
    SharedPreferences                                  sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.getInstance().addActivity(this);
        setContentView(R.layout.activity_regesiter);
        appContext = (AppContext) getApplication();
        // Navigation hints read once here; after a worker registration jump() uses them to pick
        // the destination and then blanks them in the store.
        askQuestionLogin = (String) appContext.get("AskQuestionLogin");
        questionid = (String) appContext.get("questionid");
        // The store must hold an Integer under "rangType", because the value is unboxed to int
        // here.
        carType = (Integer) ((AppContext) getApplication()).get("rangType");
        sp = getSharedPreferences("defalutecarin", MODE_PRIVATE);

        TextView tvCarKind = (TextView) findViewById(R.id.tv_car_kind);
        setTitleName(tvCarKind);
        bnOwner = (Button) findViewById(R.id.bn_owner);
        bnWork = (Button) findViewById(R.id.bn_work);
        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        layoutCarRegister = (LinearLayout) findViewById(R.id.layout_car_register);
        layoutWorkRegister = (LinearLayout) findViewById(R.id.layout_work_register);
        // Both forms are bound before any listener is set, because the tab cases in onClick clear
        // the other form's fields.
        initCaregister();
        initWorkRegister();
        TextView tvUsAg = (TextView) findViewById(R.id.tv_user_agree);
        ivRegister = (ImageView) findViewById(R.id.iv_regesit);
        ivRegister.setOnClickListener(this);
        tvUsAg.setOnClickListener(this);
        bnOwner.setOnClickListener(this);
        bnWork.setOnClickListener(this);
        rlBack.setOnClickListener(this);
        // A pending question id opens the worker form: performClick runs onClick as if the worker
        // tab were tapped, showing that panel and clearing the owner fields.
        if (!StringUtil.isEmpty(questionid)) {
            bnWork.performClick();
        }
    }

    /**
     * Binds the worker form and sends focus changes for all six fields to onFocusChange.
     */
    private void initWorkRegister() {
        etAddress = (EditText) findViewById(R.id.et_address);
        etCompany = (EditText) findViewById(R.id.et_company);
        etName = (EditText) findViewById(R.id.et_user_name);
        etWorkerPhone = (EditText) findViewById(R.id.et_worker_phone);
        etWorkerPass = (EditText) findViewById(R.id.et_worker_pass);
        etWorkerConfirmPass = (EditText) findViewById(R.id.et_worker_confirm_pass);
        etWorkerPhone.setOnFocusChangeListener(this);
        etWorkerPass.setOnFocusChangeListener(this);
        etWorkerConfirmPass.setOnFocusChangeListener(this);
        etAddress.setOnFocusChangeListener(this);
        etCompany.setOnFocusChangeListener(this);
        etName.setOnFocusChangeListener(this);
    }

    /**
     * Binds the owner form's three fields and sends their focus changes to onFocusChange.
     */
    private void initCaregister() {
        etPhone = (EditText) findViewById(R.id.et_phone);
        etPass = (EditText) findViewById(R.id.et_pass);
        etConfPass = (EditText) findViewById(R.id.et_confirm_pass);
        etPhone.setOnFocusChangeListener(this);
        etPass.setOnFocusChangeListener(this);
        etConfPass.setOnFocusChangeListener(this);
    }

    /**
     * 标题显示
     */
    private void setTitleName(TextView tvCarKind) {
        // A carType of 1 shows the personal-owner title; any other value, for example 2, shows the
        // shop title.
        if (!StringUtil.isEmpty(carType)) {
            if (StringUtil.isSame("1", carType + "")) {
                tvCarKind.setText(getResources().getString(R.string.person_car_register));
            } else {
                tvCarKind.setText(getResources().getString(R.string.shop_car_register));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.bn_owner:
                layoutCarRegister.setVisibility(View.VISIBLE);
                layoutWorkRegister.setVisibility(View.GONE);
                // Switching tabs empties the form being hidden, so returning to it starts blank.
                clearWorkDate();
                bnOwner.setBackgroundResource(R.drawable.ownerb);
                bnWork.setBackgroundResource(R.drawable.worker);
                break;
            case R.id.bn_work:
                layoutCarRegister.setVisibility(View.GONE);
                layoutWorkRegister.setVisibility(View.VISIBLE);
                clearCarDate();
                bnOwner.setBackgroundResource(R.drawable.ownera);
                bnWork.setBackgroundResource(R.drawable.registerworkers);
                break;
            case R.id.iv_regesit:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // The two validators return opposite senses: check() returns true when it finds an
                // error, while isCheck() returns true when every input is valid.
                if (layoutWorkRegister.getVisibility() == View.VISIBLE) {
                    //是否是维修工注册
                    if (!check()) {
                        submit();
                    }
                } else {
                    //是否是车主注册
                    String phone = etPhone.getText().toString();
                    String pass = etPass.getText().toString();
                    String confpass = etConfPass.getText().toString();
                    if (isCheck(phone, pass, confpass)) {
                        submit();
                    }
                }
                break;
            case R.id.tv_user_agree:
                Intent intent = new Intent(RegisterActivity.this, UserAgreeMentActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * 网络请求提交
     */
    private void submit() {
        // Disabled before the connectivity check; the offline branch turns it back on, and
        // otherwise the registration or login callbacks decide when it becomes clickable again.
        ivRegister.setClickable(false);
        String url;
        if (!ConnectivityUtil.isOnline(this)) {
            ToastUtil.showToast(this, getResources().getString(R.string.connect));
            ivRegister.setClickable(true);
        } else {
            // MyRegesit handles the reply; on success it goes straight on to login().
            ApiCaller apiCaller = new ApiCaller(new MyRegesit(this));
            Map<String, Object> textFields = new HashMap<String, Object>();
            // The worker request sends five form fields plus rangType; the owner request below
            // sends only mobile, password and rangType.
            if (layoutWorkRegister.getVisibility() == View.VISIBLE) {
                //注册维修工
                url = "http://api.carhelp.example:10000/entranceservice.asmx/RegistWorkUser";
                textFields.put("mobile", etWorkerPhone.getText().toString());
                textFields.put("password", etWorkerPass.getText().toString());
                textFields.put("name", etName.getText().toString());
                textFields.put("companyName", etCompany.getText().toString());
                textFields.put("address", etAddress.getText().toString());
                textFields.put("rangType", carType);
                RequestEntity entity = new RequestEntity(url, HttpMethod.POST, textFields);
                apiCaller.call(entity);
            } else {
                url = "http://api.carhelp.example:10000/entranceservice.asmx/RegistAppUser";
                textFields.put("mobile", etPhone.getText().toString());
                textFields.put("password", etPass.getText().toString());
                textFields.put("rangType", carType);
                //注册车主
                RequestEntity entity = new RequestEntity(url, HttpMethod.POST, textFields);
                apiCaller.call(entity);
            }
        }
    }

    /**
     * 登陆
     */
    public void login() {
        // Credentials come from whichever panel is visible, which is the form just submitted, so
        // the tab must not change between submit() and this call.
        String code;
        String password;
        if (layoutWorkRegister.getVisibility() == View.VISIBLE) {
            code = etWorkerPhone.getText().toString();
            password = etWorkerPass.getText().toString();
        } else {
            password = etPass.getText().toString();
            code = etPhone.getText().toString();
        }
        // When offline, the register image is re-enabled so the user can try again once connected.
        if (!ConnectivityUtil.isOnline(getApplicationContext())) {
            ivRegister.setClickable(true);
            ToastUtil.showmToast(getApplicationContext(), getResources().getString(R.string.connect), 500);
        } else {
            // If either value is empty, no request is sent but the button is still re-enabled for
            // another attempt.
            if (!StringUtil.isEmpty(code) && !StringUtil.isEmpty(password)) {
                ApiCaller apiCaller = new ApiCaller(new LoginHttpCallback(getApplicationContext()));
                Map<String, Object> textFields = new HashMap<String, Object>();
                textFields.put("code", code);
                textFields.put("password", password);
                RequestEntity entity = new RequestEntity("http://api.carhelp.example:10000/entranceservice.asmx/Login", HttpMethod.POST, textFields);
                apiCaller.call(entity);
            } else {
                ivRegister.setClickable(true);
            }
        }
    }

    /**
     * 检查输入是否正确
     */
    public boolean isCheck(String phone, String pass, String conPass) {
        // Checks run in a fixed order and stop at the first failure, which focuses the offending
        // field and shows a toast: empty phone, empty password, phone format, password length
        // between bounds 5 and 20 via isLegnth, then the confirmation match. With phone and
        // password both empty, only the phone message appears. Every failure falls through to the
        // final false.
        if (StringUtil.isEmpty(phone)) {
            etPhone.requestFocus();
            ToastUtil.showmToast(this, "手机号不能为空", 500);
        } else if (StringUtil.isEmpty(pass)) {
            etPass.requestFocus();
            ToastUtil.showmToast(this, "密码不能为空", 500);
        } else if (!StringUtil.isMobileNO(phone)) {
            etPhone.requestFocus();
            ToastUtil.showmToast(this, "手机号不正确", 500);
        } else if (!StringUtil.isLegnth(pass, 5, 20)) {
            etPass.requestFocus();
            ToastUtil.showmToast(this, "密码不能小于6位", 500);
        } else if (!StringUtil.isSame(conPass, pass)) {
            etConfPass.requestFocus();
            ToastUtil.showmToast(this, "两次密码不一致", 500);
        } else { //如果输入都没问题则返回真
            return true;
        }
        return false;
    }

    /**
     * 维修工输入检测，有错误时返回真
     */
    private boolean check() {
        // Same first-failure chain for the worker form, except that the phone format is checked
        // before password emptiness, and the chain goes on to name emptiness, name length with
        // bounds 2 and 12, company and address.
        if (StringUtil.isEmpty(etWorkerPhone.getText().toString())) {
            etWorkerPhone.requestFocus();
            ToastUtil.showmToast(this, "手机不能为空", 500);
        } else if (!StringUtil.isMobileNO(etWorkerPhone.getText().toString())) {
            etWorkerPhone.requestFocus();
            ToastUtil.showmToast(this, "手机号不正确", 500);
        } else if (StringUtil.isEmpty(etWorkerPass.getText().toString())) {
            etWorkerPass.requestFocus();
            ToastUtil.showmToast(this, "密码不能为空", 500);
        } else if (!StringUtil.isLegnth(etWorkerPass.getText().toString(), 5, 20)) {
            etWorkerPass.requestFocus();
            ToastUtil.showmToast(this, "密码不能小于6位", 500);
        } else if (!StringUtil.isSame(etWorkerPass.getText().toString(), etWorkerConfirmPass.getText().toString())) {
            etWorkerConfirmPass.requestFocus();
            ToastUtil.showmToast(this, "两次密码不一致", 500);
        } else if (StringUtil.isEmpty(etName.getText().toString())) {
            etName.requestFocus();
            ToastUtil.showmToast(this, "姓名不能为空", 500);
        } else if (!StringUtil.isLegnth(etName.getText().toString(), 2, 12)) {
            etName.requestFocus();
            ToastUtil.showmToast(this, "姓名不能小于2位", 500);
        } else if (StringUtil.isEmpty(etCompany.getText().toString())) {
            etCompany.requestFocus();
            ToastUtil.showmToast(this, "就职企业不能为空", 500);
        } else if (StringUtil.isEmpty(etAddress.getText().toString())) {
            etAddress.requestFocus();
            ToastUtil.showmToast(this, "联系地址不能为空", 500);

        } else {
            return false;
        }
        return true;
    }

    @SuppressLint("NewApi")
    private void showDialog() {
        try {
            // Inflates the success layout and attaches a rotate animation to its refresh image.
            View view = getLayoutInflater().inflate(R.layout.dialog_regesit_sucess, null);
            ImageView ivRefresh = (ImageView) view.findViewById(R.id.iv_refresh);
            Animation rotateAnim = AnimationUtils.loadAnimation(RegisterActivity.this, R.anim.anim_rotate);
            ivRefresh.setAnimation(rotateAnim);
            // The Builder constructor that takes a theme needs API 11, which is why the method
            // suppresses the NewApi lint check.
            dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(view).show();
            // Made non-cancelable so Back cannot close it before jump()'s runnable navigates away.
            dialog.setCancelable(false);
            jump();
        } catch (Resources.NotFoundException e) {
            LogFactory.createLog().e(e.getMessage());
        }
    }

    /**
     * 3秒自动跳转
     */
    private void jump() {
        // Posts the runnable 3000 ms later on the looper of the thread that created this Handler.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Worker path: clears the activity stack kept by AppContext, then picks a
                // destination. A pending question id comes first and opens the detail page with
                // that id; otherwise the ask flag opens the question screen; otherwise
                // MainActivity. Each key used is blanked in the store so it cannot redirect again.
                if (layoutWorkRegister.getVisibility() == View.VISIBLE) {
                    AppContext.getInstance().clearActivity();
                    if (!StringUtil.isEmpty(questionid)) {
                        //提问设置到问题详细页
                        appContext.put("questionid", "");
                        Intent intent = new Intent(RegisterActivity.this, AskInfoActivity.class);
                        intent.putExtra("id", questionid);
                        startActivity(intent);
                    } else if (!StringUtil.isEmpty(askQuestionLogin)) {
                        appContext.put("AskQuestionLogin", "");
                        Intent intent = new Intent(RegisterActivity.this, AskQuestionsActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                        startActivity(intent);
                    }

                } else {
                    // Owner path goes to the photo setup screen, passing workorcar "1".
                    Intent myPhotoSetActivity = new Intent(RegisterActivity.this, MyPhotoSetActivity.class);
                    myPhotoSetActivity.putExtra("workorcar", "1");
                    startActivity(myPhotoSetActivity);
                }
                // Finishes in every branch, so this screen never stays on the back stack after a
                // registration succeeds.
                finish();
            }
        }, 3000);
    }

    /**
     * The onResume and onPause calls are paired so Umeng analytics can time how long the page is
     * shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 清除维修工的输入框中的数据
     */
    public void clearWorkDate() {
        // Called when the owner tab is chosen; clears all six worker inputs.
        etAddress.setText("");
        etCompany.setText("");
        etName.setText("");
        etWorkerPhone.setText("");
        etWorkerConfirmPass.setText("");
        etWorkerPass.setText("");
    }

    /**
     * 清除车主的输入框中的数据
     */
    public void clearCarDate() {
        // Called when the worker tab is chosen, including the automatic click from onCreate.
        etPhone.setText("");
        etPass.setText("");
        etConfPass.setText("");
    }

    //注册请求
    class MyRegesit extends DefaultHttpCallback {

        /**
         * Handles the registration request's reply; both outcomes act on this activity's views and
         * methods.
         */
        public MyRegesit(Context context) {
            super(context);
        }

        @Override
        public void onResponseSuccess(String result) {
            AppContext.getInstance().put("1", "1");
            AppContext.getInstance().put("2", "2");
            AppContext.getInstance().put("3", "3");
            // Goes straight on to login(), which reads the credentials still in the visible form.
            login();
        }

        @Override
        public void onResponseFailed(String result) {
            // Re-enabled before any message is chosen, so every failure branch allows a retry.
            ivRegister.setClickable(true);
            String state = JsonUtil.getJsonValueByKey(result, "state");
            String dataKeyStr = JsonUtil.getJsonValueByKey(result, "table");
            // Message priority: a state of "-2" gets a fixed message; otherwise a non-empty
            // "table" value from the reply is shown as is; otherwise a generic failure message is
            // shown.
            if (StringUtil.isSame("-2", state)) {
                ToastUtil.showmToast(RegisterActivity.this, "手机号已存在", 500);
            } else if (!StringUtil.isEmpty(dataKeyStr)) {
                ToastUtil.showToast(RegisterActivity.this, dataKeyStr);
            } else {
                ToastUtil.showmToast(RegisterActivity.this, "注册失败", 500);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Each field's hint is cleared while it has focus and reset to fixed text when focus
        // leaves, so after the first blur these strings replace whatever hint the layout set. Ids
        // not listed here are ignored.
        switch (v.getId()) {
            case R.id.et_phone:
                if (hasFocus) {
                    ((EditText) v).setHint(null);
                } else {
                    ((EditText) v).setHint("手机");
                }
                break;
            case R.id.et_pass:
                if (hasFocus) {
                    ((EditText) v).setHint(null);
                } else {
                    ((EditText) v).setHint("密码");
                }
                break;
            case R.id.et_confirm_pass:
                if (hasFocus) {
                    ((EditText) v).setHint(null);
                } else {
                    ((EditText) v).setHint("确认密码");
                }
                break;
            case R.id.et_worker_phone:
                if (hasFocus) {
                    ((EditText) v).setHint(null);
                } else {
                    ((EditText) v).setHint("手机");
                }
                break;
            case R.id.et_worker_pass:
                if (hasFocus) {
                    ((EditText) v).setHint(null);
                } else {
                    ((EditText) v).setHint("密码");
                }
                break;
            case R.id.et_worker_confirm_pass:
                if (hasFocus) {
                    ((EditText) v).setHint(null);
                } else {
                    ((EditText) v).setHint("确认密码");
                }
                break;
            case R.id.et_user_name:
                if (hasFocus) {
                    ((EditText) v).setHint(null);
                } else {
                    ((EditText) v).setHint("姓名");
                }
                break;
            case R.id.et_company:
                if (hasFocus) {
                    ((EditText) v).setHint(null);
                } else {
                    ((EditText) v).setHint("就职企业");
                }
                break;
            case R.id.et_address:
                if (hasFocus) {
                    ((EditText) v).setHint(null);
                } else {
                    ((EditText) v).setHint("联系地址");
                }
                break;
        }
    }

    /**
     * Runs on a new thread so the account-creation call, which waits on the network, stays off the
     * caller's thread. Each chat account uses the uid as its name and Constant.HUANXINPASS as its
     * password.
     */
    public void regesitHuanxinHandler(final String uid) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    EMChatManager.getInstance().createAccountOnServer(uid, Constant.HUANXINPASS);
                    loginHuanxin(uid);
                } catch (EaseMobException e) {
                    // 账号已存在时直接登录
                    if (e.getErrorCode() == -1015) {
                        loginHuanxin(uid);
                    }
                }
            }
        }).start();
    }

    private void loginHuanxin(final String uid) {
        // The login reports its result through this callback; only success leaves a trace in
        // preferences.
        EMChatManager.getInstance().login(uid, Constant.HUANXINPASS, new EMCallBack() {

            @Override
            public void onSuccess() {
                LogFactory.createLog().i("登录成功");
                // Writes the "sucess" marker as "1", the only place here that records a successful
                // chat login.
                sp.edit().putString("sucess", "1").commit();
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, final String message) {

                // Failure is only logged, so the "sucess" marker stays as it was.
                LogFactory.createLog().i("登录失败" + message);
            }
        });
    }

    /**
     * Handles the reply to the login request that login() sends after registration.
     */
    class LoginHttpCallback extends DefaultHttpCallback {

        public LoginHttpCallback(Context context) {
            super(context);
        }

        @Override
        public void onRequestPrepared() {

        }

        @Override
        public void onResponseSuccess(String result) {
            LogFactory.createLog().i(result);
            // If the reply cannot be parsed into a User, nothing further runs and the user stays
            // on this screen.
            User user = JsonUtil.toObject(result, User.class);
            if (user != null) {
                // Sets the password on the parsed user from the visible form, trimmed, before the
                // user is saved.
                user.password = (layoutWorkRegister.getVisibility() == View.VISIBLE ? etWorkerPass : etPass).getText().toString().trim();
                if (!StringUtil.isEmpty(user.uid)) {
                    // Any current chat session is logged out before the new uid's account is
                    // created; this is skipped when the reply has no uid.
                    EMChatManager.getInstance().logout();
                    regesitHuanxinHandler(user.uid);
                }
                // Clears "defalut" and stores the new user's id under "oldUserId", each with its
                // own commit.
                sp.edit().putString("defalut", "").commit();
                sp.edit().putString("oldUserId", user.id).commit();
                // Saves the user through DataUtil before the success dialog appears.
                DataUtil.addUser(RegisterActivity.this, user);
                // The dialog starts the three-second countdown in jump() that leaves this screen.
                showDialog();
            }
        }

        @Override
        public void onResponseFailed(String result) {
            // A failed login only re-enables the register image; no message is shown here.
            ivRegister.setClickable(true);
        }
    }
}
