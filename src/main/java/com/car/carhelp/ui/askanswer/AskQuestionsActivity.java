/*
 * Screen where a signed-in user writes a question, attaches photos and submits it. A photo goes
 * from the camera or gallery picker (openPopWindow) through onActivityResult to a crop screen,
 * then to a full-size preview, and addUpload sends it once confirmed. AddCarPhotoCallback adds the
 * server URL to urls and the local path to localPathUrlsList, and the bottom grid adapter shows
 * that list. AddUserQuestion sends the text, the chosen car and the joined urls. Draft text is
 * saved in onStop and restored in onResume, and a resize listener shows or hides the bottom bar
 * through InputHandler.
 */
package com.car.carhelp.ui.askanswer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.db.DataUtil;

import com.android.volley.toolbox.ImageLoader;
import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.Constant;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.MultipartFormEntity;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.image.util.CircleImageView;
import com.car.carhelp.image.util.ClipPictureActivity;
import com.car.carhelp.image.util.ImageUtil;
import com.car.carhelp.image.util.RequestQueueSingleton;
import com.car.carhelp.ui.LoginActivity;
import com.car.carhelp.ui.MyCarAdd;
import com.car.carhelp.ui.MyCarDetailActivity2;
import com.car.carhelp.ui.MyPhotoSetActivity;
import com.car.carhelp.util.DensityUtil;
import com.car.carhelp.util.FileUtils;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.MyDialog;
import com.car.carhelp.util.PictureUtil;
import com.car.carhelp.util.ResizeLayout;
import com.car.carhelp.util.RoundProgressBar;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp.util.ValidateEditText;
import com.car.carhelp_relse.R;
import com.car.help.AppContext;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One onClick method handles every button registered in init, switching on the view id; setTop,
 * the adapter rows and the picker dialog use their own listeners.
 */
public class AskQuestionsActivity extends Activity implements View.OnClickListener {

    private FrameLayout fl_ask_question; //提问
    private LinearLayout ll_top_unlogin; //没有登录
    private LinearLayout ll_top_carinfo; //车信息
    private RelativeLayout rl_top_unsetting; //没有头像
    private RelativeLayout rl_add_car; //添加车辆
    private RelativeLayout ask_question_uploads; //照相界面
    private RelativeLayout ask_question_complete; //完成
    private LinearLayout ll_photo_preview;
    private ImageView photo_sure;
    private ImageView photo_cancle;
    private ImageView photo_review;
    private ImageView photo_small_preview;
    private EditText et_ask_content;
    private TextView tv_upload; //选择图片
    GridView gridView;
    BottomImageAdapt bottomImageAdapt; //底部图片显示
    private LinearLayout pic_bottom;
    SharedPreferences caogaoSp;
    View view;
    ImageView iv_bottom_change;
    SharedPreferences mDefaultCarSp;
    /**
     * Cropped file last sent by addUpload; AddCarPhotoCallback reads its path on success, so it
     * must still point at that upload when the response arrives.
     */
    File file = null;
    /**
     * Path returned by the crop screen (request code 7); it is the upload source and is deleted if
     * the upload fails.
     */
    String cariodPath; //上传图片
    /**
     * Raw camera file; once a crop succeeds it is deleted, because only the cropped copy is kept.
     */
    String takePhotoPathStr; //拍摄路径
    RoundProgressBar rpb;
    /**
     * MSG_RESIZE and BIGGER share the value 1 without clashing: one goes in msg.what and the other
     * in msg.arg1.
     */
    private static final int MSG_RESIZE = 1;
    private static final int BIGGER = 1;
    private static final int SMALLER = 2;
    private LinearLayout ask_question_ll;

    User user;
    /**
     * 0 means no uploaded photo, so the upload button opens the picker. After that, each tap flips
     * between 1 and 2: a tap in state 1 shows the strip and a tap in state 2 hides it. Upload
     * success sets 1 but leaves the strip shown, so the next tap changes nothing visible. Deleting
     * the last photo resets it to 0.
     */
    int imageState = 0;
    MyCar mycar;
    String url;
    /**
     * Parallel to urls: index i in both lists is the same photo. Entries are added together on
     * upload success and removed together on delete, so the two sizes stay equal.
     */
    List<String> localPathUrlsList = new ArrayList<String>();
    List<String> urls = new ArrayList<String>();
    RelativeLayout rl_back;
    /**
     * Resize events are posted here, so the visibility change runs as its own message after the
     * resize callback returns.
     */
    private InputHandler mHandler = new InputHandler();
    String id; //提交提问返回的ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_questions);
        init();
        // Both preference files are opened here, before onResume first reads the draft and the
        // default car id.
        caogaoSp = getSharedPreferences("caogao", MODE_PRIVATE);
        mDefaultCarSp = getSharedPreferences("defalutecarin", MODE_PRIVATE);
        ResizeLayout layout = (ResizeLayout) findViewById(R.id.root_layout);
        layout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                // Any drop in height gives SMALLER, and an equal or larger height gives BIGGER.
                // For example, h 900 with oldh 1600 hides the bottom bar, and the return to 1600
                // shows it again.
                int change = BIGGER;
                if (h < oldh) {
                    change = SMALLER;
                }
                Message msg = new Message();
                msg.what = MSG_RESIZE;
                msg.arg1 = change;
                mHandler.sendMessage(msg);
            }
        });

    }

    private void init() {
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        rl_back.setOnClickListener(this);
        rpb = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
        // Starts at zero; the upload handler later sets it from each progress message.
        rpb.setProgress(0);

        ask_question_uploads = (RelativeLayout) findViewById(R.id.ask_question_uploads);
        ask_question_uploads.setOnClickListener(this);
        ask_question_complete = (RelativeLayout) findViewById(R.id.ask_question_complete);
        ask_question_complete.setOnClickListener(this);
        photo_review = (ImageView) findViewById(R.id.photo_review);
        photo_sure = (ImageView) findViewById(R.id.photo_sure);
        photo_sure.setOnClickListener(this);
        photo_cancle = (ImageView) findViewById(R.id.photo_cancle);
        photo_cancle.setOnClickListener(this);
        ll_top_unlogin = (LinearLayout) findViewById(R.id.ll_top_unlogin);
        ll_top_carinfo = (LinearLayout) findViewById(R.id.ll_top_carinfo);
        rl_top_unsetting = (RelativeLayout) findViewById(R.id.rl_add_photo);
        rl_add_car = (RelativeLayout) findViewById(R.id.rl_add_car);

        ask_question_ll = (LinearLayout) findViewById(R.id.ask_question_ll);

        ll_photo_preview = (LinearLayout) findViewById(R.id.ll_photo_preview);
        fl_ask_question = (FrameLayout) findViewById(R.id.fl_ask_question);
        photo_small_preview = (ImageView) findViewById(R.id.photo_small_preview);
        et_ask_content = (EditText) findViewById(R.id.et_ask_content);
        tv_upload = (TextView) findViewById(R.id.tv_upload);

        pic_bottom = (LinearLayout) findViewById(R.id.pic_bottom);
        gridView = (GridView) findViewById(R.id.gv_image_list);
        bottomImageAdapt = new BottomImageAdapt();
        gridView.setAdapter(bottomImageAdapt);
        iv_bottom_change = (ImageView) findViewById(R.id.iv_bottom_change);
        iv_bottom_change.setOnClickListener(this);
    }

    //设置大小
    public void setWeight() {
        // The thumbnail is set only when the first photo arrives, so later uploads leave it
        // showing the first photo.
        if (localPathUrlsList.size() == 1) {
            Bitmap bm = PictureUtil.getSmallBitmap(localPathUrlsList.get(0), 100);
            photo_small_preview.setImageBitmap(bm);
        }

        //隐藏小图标
        if (localPathUrlsList.size() == 3) {
            iv_bottom_change.setVisibility(View.GONE);
        }
        if (localPathUrlsList.size() < 3) {
            iv_bottom_change.setVisibility(View.VISIBLE);
        }
        // The grid is exactly one 80dp cell per photo wide, one column each. With two photos on a
        // display of density 2.0 it is 2 × 160 = 320px wide.
        int width = DensityUtil.dip2px(getApplicationContext(), 80);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width * localPathUrlsList.size(), LinearLayout.LayoutParams.MATCH_PARENT);
        gridView.setNumColumns(localPathUrlsList.size());
        gridView.setLayoutParams(params);
    }

    //添加车信息
    private void setTop() {
        // Reloaded on every resume, so coming back from login, photo setup or adding a car
        // refreshes the header. "-1" is the fallback key when no default car id is stored.
        user = DataUtil.findCurrentUser(this);
        String carid = mDefaultCarSp.getString("defalut", "-1");
        // All four header panels are hidden first. With no user, only the login prompt shows. A
        // user without a face image gets the photo prompt, and a user without a car gets the
        // add-car prompt; both prompts can show together. The car panel needs both a car and a
        // face image.
        ll_top_carinfo.setVisibility(View.GONE);
        rl_top_unsetting.setVisibility(View.GONE);
        rl_add_car.setVisibility(View.GONE);
        ll_top_unlogin.setVisibility(View.GONE);

        mycar = DataUtil.findCarByCarId(getApplicationContext(), carid);
        if (user == null) {
            ll_top_unlogin.setVisibility(View.VISIBLE);
            LinearLayout linearLayout = (LinearLayout) ll_top_unlogin.findViewById(R.id.top_unlogin);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AppContext) getApplicationContext()).put("AskQuestionLogin", "1");
                    Intent loginIntent = new Intent(AskQuestionsActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                }
            });
        } else {
            if (StringUtil.isEmpty(user.faceimgurl)) {
                rl_top_unsetting.setVisibility(View.VISIBLE);
                rl_top_unsetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent AddPhotoIntent = new Intent(AskQuestionsActivity.this, MyPhotoSetActivity.class);
                        startActivity(AddPhotoIntent);
                    }
                });
            }
            if (mycar == null) {
                rl_add_car.setVisibility(View.VISIBLE);
                rl_add_car.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getApplicationContext() != null) {
                            // The "addCar" flag is put into the shared application map before the
                            // car-adding screen opens.
                            AppContext.getInstance().put("addCar", "1");
                            Intent AddCarIntent = new Intent(AskQuestionsActivity.this, MyCarAdd.class);
                            startActivity(AddCarIntent);
                        }
                    }
                });
            } else if (mycar != null && !StringUtil.isEmpty(user.faceimgurl)) {
                ll_top_carinfo.setVisibility(View.VISIBLE);
                ll_top_carinfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(AskQuestionsActivity.this, MyCarDetailActivity2.class);
                        intent.putExtra("id", mycar.id);
                        startActivity(intent);
                    }
                });
                CircleImageView askImage = (CircleImageView) ll_top_carinfo.findViewById(R.id.ask_top_car_image);
                if (!StringUtil.isEmpty(mycar.defaultimgurl)) {
                    ImageLoader loader = RequestQueueSingleton.getInstance(this).getImageLoader();
                    // Volley fetches the car image at up to 100×100, using car_b as both the
                    // placeholder and the error image.
                    loader.get(mycar.defaultimgurl,
                            ImageLoader.getImageListener(askImage,
                                    R.drawable.car_b, R.drawable.car_b), 100, 100);
                } else {
                    Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.car);
                    askImage.setImageBitmap(bm);
                }
                TextView tvAskCar = (TextView) ll_top_carinfo.findViewById(R.id.ask_top_car_type);
                tvAskCar.setText(mycar.modelname);
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回
            case R.id.rl_back:
                // 隐藏键盘
                InputMethodManager imms = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is dismissed before finishing so it does not stay open over the
                // previous screen.
                imms.hideSoftInputFromWindow(et_ask_content.getWindowToken(), 0);
                finish();
                break;
            //修改
            case R.id.iv_bottom_change:
                openPopWindow();
                break;

            // 点击上传图片
            case R.id.ask_question_uploads:
                // 隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_ask_content.getWindowToken(), 0);
                // Photos need a signed-in user; the early return skips the state handling below.
                if (user == null) {
                    ToastUtil.showmToast(AskQuestionsActivity.this, "您还没有登录", 500);
                    return;
                } else {
                    if (imageState == 0) {
                        openPopWindow();
                        pic_bottom.setVisibility(View.GONE);
                    } else if (imageState == 1) {
                        pic_bottom.setVisibility(View.VISIBLE);
                        imageState = 2;
                    } else if (imageState == 2) {
                        pic_bottom.setVisibility(View.GONE);
                        imageState = 1;
                    }
                }

                break;

            // 完成
            case R.id.ask_question_complete:
                if (user == null) {
                    ToastUtil.showmToast(AskQuestionsActivity.this, "您还没有登录", 500);
                    return;
                } else if (user != null && ValidateEditText.validate(et_ask_content, AskQuestionsActivity.this)) {
                    AddUserQuestion();
                }
                break;

            // 取消上传
            case R.id.photo_cancle:
                // Leaves the preview and restores the form. The cropped file stays at cariodPath
                // and is not uploaded.
                ll_photo_preview.setVisibility(View.GONE);
                rl_back.setVisibility(View.VISIBLE);
                fl_ask_question.setVisibility(View.VISIBLE);
                photo_small_preview.setVisibility(View.GONE);
                break;

            // 上传图片
            case R.id.photo_sure:
                addUpload();
                break;

            default:
                break;
        }
    }

    //选择图片来源
    private void openPopWindow() {
        // The picked label decides the source. The camera path goes into takePhotoPathStr so
        // onActivityResult can pass it to the crop screen. The timestamped name gives each shot
        // its own file.
        MyDialog.ShowDialog(this, "请选择", new String[]{"拍照", "相册"}, new MyDialog.DialogItemClickListener() {
            @Override
            public void confirm(String result) {
                if (result == "拍照") {
                    String fileName = "img_" + System.currentTimeMillis() + ".jpg";
                    takePhotoPathStr = ImageUtil.takePhoto(AskQuestionsActivity.this, fileName);
                } else if (result == "相册") {
                    ImageUtil.choosePhoto(AskQuestionsActivity.this);
                }
            }
        });
    }

    /**
     * 上传图片
     */
    private void addUpload() {
        // Reads the current user again instead of the field. It expects cariodPath to have been
        // set by the crop step.
        User user = DataUtil.findCurrentUser(this);
        if (user != null) {
            file = new File(cariodPath);
            if (file != null) {
                ApiCaller apiCaller = new ApiCaller(new AddCarPhotoCallback(getApplicationContext()));
                Map<String, Object> textFields = new HashMap<String, Object>();
                textFields.put("userId", user.id);
                textFields.put("token", user.token);
                textFields.put("type", 2);
                textFields.put("fileName", file.getName());
                MultipartFormEntity multipartFormEntity = new MultipartFormEntity("http://api.service.example:10000/UploadUserImage.ashx");
                multipartFormEntity.setTextFields(textFields);
                multipartFormEntity.setFileField(file);
                multipartFormEntity.setFileFieldName(file.getName());
                // The handler below gets progress messages from the multipart upload and moves the
                // ring.
                multipartFormEntity.setHandler(handler);
                apiCaller.call(multipartFormEntity);
                // The progress ring is shown only after the call has been started.
                if (rpb != null) {
                    rpb.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    //上传提问和图片
    private void AddUserQuestion() {
        // Uses the user loaded by setTop. The question goes out with the draft text and every
        // uploaded URL so far.
        if (user != null) {
            ApiCaller apiCaller = new ApiCaller(new AddUserQuestionHttpCallback(getApplicationContext()));
            Map<String, Object> textFields = new HashMap<String, Object>();
            textFields.put("token", user.token);
            textFields.put("userId", user.id);
            // With no default car the question is sent with carId 0.
            if (mycar == null) {
                textFields.put("carId", 0);
            } else {
                textFields.put("carId", mycar.id);
            }
            textFields.put("message", et_ask_content.getText().toString());
            // The URLs are passed with ";" as the separator, in upload order; with two photos the
            // field holds both URLs in one string.
            textFields.put("imgUrl", StringUtil.converToUrls(urls, ";"));
            textFields.put("rangType", user.rangtype);
            RequestEntity entity = new RequestEntity("http://api.service.example:10000/entranceservice.asmx/AddUserQuestion", HttpMethod.POST, textFields);
            apiCaller.call(entity);
        }
    }

    /**
     * @see Activity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results other than RESULT_OK are ignored, so a cancelled camera, gallery or crop leaves
        // the current state unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Camera and gallery both send their file path to ClipPictureActivity with request
                // code 7, so every photo is cropped before preview.
                case Constant.REQUEST_CODE_CAMERA:
                    if (!StringUtil.isEmpty(takePhotoPathStr)) {
                        Intent intent = new Intent(AskQuestionsActivity.this, ClipPictureActivity.class);
                        intent.putExtra("path", takePhotoPathStr);
                        startActivityForResult(intent, 7);
                    }
                    break;
                case Constant.REQUEST_CODE_LOCAL:
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        // The gallery Uri is turned into a file path; if that fails or gives
                        // nothing, no crop screen opens.
                        if (!StringUtil.isEmpty(selectedImage)) {
                            String localPath = ImageUtil.uriConverToPath(getApplicationContext(), selectedImage);
                            if (!StringUtil.isEmpty(localPath)) {
                                Intent intent = new Intent(AskQuestionsActivity.this, ClipPictureActivity.class);
                                intent.putExtra("path", localPath);
                                startActivityForResult(intent, 7);
                            }
                        }
                    }
                    break;
                // 裁剪完成
                case 7:
                    if (data != null) {
                        cariodPath = data.getStringExtra("path");
                        if (!StringUtil.isEmpty(cariodPath)) {
                            // Once cropping succeeds, the raw camera file is no longer needed and
                            // is deleted.
                            if (!StringUtil.isEmpty(takePhotoPathStr)) {
                                FileUtils.deleteFile2(takePhotoPathStr);
                            }
                            Bitmap bitmap = BitmapFactory.decodeFile(cariodPath);
                            // The full-size preview replaces the form and back button until the
                            // user confirms or cancels.
                            ll_photo_preview.setVisibility(View.VISIBLE);
                            rl_back.setVisibility(View.GONE);
                            fl_ask_question.setVisibility(View.GONE);
                            photo_review.setImageBitmap(bitmap);
                        }
                    }
                    break;
            }

        }
    }

    // 上传进度
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the progress value; it is logged and then applied to the ring.
            LogFactory.createLog().i(msg.what);
            if (rpb != null) {
                rpb.setProgress(msg.what);
            }
        }
    };

    class AddCarPhotoCallback extends DefaultHttpCallback {

        public AddCarPhotoCallback(Context context) {
            super(context);
        }

        @Override
        public void onRequestPrepared() {
        }

        @Override
        public void onResponseFailed(String result) {
            // On failure the ring is hidden and the cropped file is deleted, so the user has to
            // take or pick the photo again.
            ToastUtil.showmToast(getApplicationContext(), "上传失败,请重试", Toast.LENGTH_LONG);
            if (rpb != null) {
                rpb.setVisibility(View.GONE);
            }
            if (!StringUtil.isEmpty(cariodPath)) {
                FileUtils.deleteFile2(cariodPath);
            }

        }

        @Override
        public void onResponseSuccess(String result) {
            // The server URL is read from the JSON response's "url" key.
            url = JsonUtil.getJsonValueByKey(result, "url");
            ll_photo_preview.setVisibility(View.GONE);
            fl_ask_question.setVisibility(View.VISIBLE);
            tv_upload.setVisibility(View.GONE);
            rl_back.setVisibility(View.VISIBLE);
            if (rpb != null) {
                rpb.setVisibility(View.GONE);
            }
            photo_small_preview.setVisibility(View.VISIBLE);
            imageState = 1;
            // The URL and the local path are added together, keeping both lists aligned by index.
            urls.add(url);
            localPathUrlsList.add(file.getPath());
            // setWeight runs before notifyDataSetChanged so the grid has the new column count and
            // width before it redraws.
            setWeight();
            bottomImageAdapt.notifyDataSetChanged();
            pic_bottom.setVisibility(View.VISIBLE);
        }

    }

    //提交提问
    private class AddUserQuestionHttpCallback extends DefaultHttpCallback {
        /**
         * Created in onRequestPrepared and dismissed in both response handlers, so
         * onRequestPrepared must run before either of them.
         */
        Dialog dialog = null;

        public AddUserQuestionHttpCallback(Context context) {
            super(context);
        }

        @Override
        public void onRequestPrepared() {
            dialog = ToastUtil.createLoadingDialog(AskQuestionsActivity.this,
                    getResources().getString(R.string.request_data));
            dialog.show();
        }

        @Override
        public void onResponseFailed(String result) {
            dialog.dismiss();
        }

        @Override
        public void onResponseSuccess(String result) {
            // The new question's id from the response is passed to AskInfoActivity.
            id = JsonUtil.getJsonValueByKey(result, "id");
            dialog.dismiss();
            // Clearing the text before finish means onStop saves an empty draft, so the sent
            // question does not come back next time.
            et_ask_content.setText("");
            Intent intent = new Intent(AskQuestionsActivity.this, AskInfoActivity.class);
            intent.putExtra("id", id);
            startActivity(intent);
            finish();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The header and the draft text are refreshed each time the screen returns to the front.
        // The saved draft replaces whatever the field held.
        setTop();
        String questionCao = caogaoSp.getString("questioncaogao", "");
        et_ask_content.setText(questionCao);
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // commit writes synchronously, so the draft is stored before the activity goes into the
        // background.
        caogaoSp.edit().putString("questioncaogao", et_ask_content.getText().toString()).commit();
    }

    //底部图片
    public class BottomImageAdapt extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows the local path list; urls has the same length.
            return localPathUrlsList.size();
        }

        @Override
        public Object getItem(int position) {
            return localPathUrlsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // New rows are inflated only when none is recycled, and the holder is kept in the
                // tag so recycled rows skip findViewById.
                convertView = getLayoutInflater().inflate(R.layout.view_upload_image_item, null);
                viewHolder = new ViewHolder();
                viewHolder.ivBottomView = (ImageView) convertView.findViewById(R.id.iv_bottom_view);
                viewHolder.imgDel = (ImageView) convertView.findViewById(R.id.img_del);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();

            }
            // A scaled-down bitmap is decoded from the file on every getView call.
            Bitmap bm = PictureUtil.getSmallBitmap(localPathUrlsList.get(position), 100);
            viewHolder.ivBottomView.setImageBitmap(bm);
            viewHolder.imgDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured position removes the same index from both lists. For example,
                    // deleting index 0 from [A, B, C] leaves [B, C]. The thumbnail becomes B, the
                    // grid shrinks to two columns, and the add button shows again.
                    localPathUrlsList.remove(position);
                    urls.remove(position);
                    if (localPathUrlsList.size() > 0) {
                        if (position == 0) {
                            Bitmap bm = PictureUtil.getSmallBitmap(localPathUrlsList.get(0), 100);
                            photo_small_preview.setImageBitmap(bm);
                        }
                        setWeight();
                        bottomImageAdapt.notifyDataSetChanged();
                    } else {
                        // With no photos left, the state goes back to 0: the thumbnail is cleared,
                        // the upload hint returns and the strip is hidden.
                        imageState = 0;
                        photo_small_preview.setImageBitmap(null);
                        tv_upload.setVisibility(View.VISIBLE);
                        pic_bottom.setVisibility(View.GONE);
                    }
                }
            });


            return convertView;

        }

        class ViewHolder {
            ImageView ivBottomView;
            ImageView imgDel;
        }

    }

    //底部状态
    class InputHandler extends Handler {
        /**
         * Shows the question bar on BIGGER and hides it on SMALLER; other message codes pass
         * through to the superclass.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESIZE:
                    if (msg.arg1 == BIGGER) {
                        ask_question_ll.setVisibility(View.VISIBLE);
                    } else {
                        ask_question_ll.setVisibility(View.GONE);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

}
