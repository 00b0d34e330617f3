/*
 * Base activity that lets subclasses pick a photo from the camera or gallery, crop it to a square,
 * and upload it to the UploadUserImage endpoint as a multipart form. selectImage opens the
 * chooser. onActivityResult sends the camera file or gallery path to ClipPictureActivity under
 * request code 7, and the cropped path that comes back goes to addUpload. addUpload shows the
 * bitmap in baseImageView and starts the upload, while progress arrives as Handler messages that
 * drive rpb. AddUserPhotoCallback stores the returned url, resets canSave and reports to the
 * UploadResult listener. Both callbacks call that listener with no null check, so one must be set
 * through setUploadResult before an upload finishes.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.db.DataUtil;

import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.Constant;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.MultipartFormEntity;
import com.car.carhelp.image.util.ClipPictureActivity;
import com.car.carhelp.image.util.ImageUtil;
import com.car.carhelp.util.FileUtils;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.MyDialog;
import com.car.carhelp.util.RoundProgressBar;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {
    UploadResult uploadResult;
    /**
     * Path of the camera capture file; used to hand the image to the cropper and to delete the raw
     * capture after cropping.
     */
    String takePhotoPathStr = null;
    File file = null;
    Bitmap bitmap = null;
    /**
     * Url read from the response's "url" JSON field after a successful upload; stays empty until
     * then.
     */
    protected String uploadImageurl = "";
    /**
     * Sent as the "type" form field; starts at 1 and is changed only through init.
     */
    int uploadType = 1;
    /**
     * Set to 0 when addUpload starts an upload and back to 1 in either callback.
     */
    int canSave = 1;
    protected RoundProgressBar rpb;
    protected ImageView baseImageView = null;
    String cliPath = "";

    /**
     * Built with the activity, so it runs on that thread's looper. msg.what carries the upload
     * progress value, which is shown on rpb when one is set.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            LogFactory.createLog().i(msg.what);
            if (rpb != null) {
                rpb.setProgress(msg.what);
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface UploadResult {
        public void sucess();

        public void failur();
    }

    public void setUploadResult(UploadResult result) {
        this.uploadResult = result;
    }

    /**
     * Call before selectImage; addUpload reads the type when it builds the form.
     */
    protected void init(int type) {
        this.uploadType = type;
    }

    public void selectImage() {
        MyDialog.ShowDialog(this, "请选择", new String[] { "拍照", "相册" },
                new MyDialog.DialogItemClickListener() {

                    @Override
                    public void confirm(String showStr) {
                        if (showStr == "拍照") {
                            // The timestamp keeps each capture name distinct, in the form
                            // img_<millis>.jpg.
                            String fileName = "img_"
                                    + System.currentTimeMillis() + ".jpg";
                            takePhotoPathStr = ImageUtil.takePhoto(
                                    BaseActivity.this, fileName);

                        } else if (showStr == "相册") {
                            ImageUtil.choosePhoto(BaseActivity.this);

                        }

                    }
                });
    }

    /**
     * Handles three steps. Camera (Constant.REQUEST_CODE_CAMERA) and gallery
     * (Constant.REQUEST_CODE_LOCAL) results both launch ClipPictureActivity with a 1.0 crop ratio
     * under request code 7. Code 7 then returns the cropped file path. Any result other than
     * RESULT_OK is ignored at every step.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            if (requestCode == Constant.REQUEST_CODE_CAMERA) {
                if (!StringUtil.isEmpty(takePhotoPathStr)) {

                    Intent intent = new Intent(BaseActivity.this,
                            ClipPictureActivity.class);
                    intent.putExtra("path", takePhotoPathStr);
                    intent.putExtra("clipRatio", 1.0);
                    startActivityForResult(intent, 7);
                }

            } else if (requestCode == Constant.REQUEST_CODE_LOCAL) {
                // A gallery result gives a content Uri that is converted to a file path; an empty
                // Uri or an unresolved path ends the flow with no message.
                if (data != null) {
                    Uri data2 = data.getData();
                    if (!StringUtil.isEmpty(data2)) {
                        String reFilePath = ImageUtil.uriConverToPath(
                                getApplicationContext(), data2);

                        if (!StringUtil.isEmpty(reFilePath)) {
                            Intent intent = new Intent(BaseActivity.this,
                                    ClipPictureActivity.class);
                            intent.putExtra("path", reFilePath);
                            intent.putExtra("clipRatio", 1.0);
                            startActivityForResult(intent, 7);

                        }
                    }
                }
            } else if (requestCode == 7) {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        cliPath = data.getStringExtra("path");
                        if (!StringUtil.isEmpty(cliPath)) {
                            // The raw camera capture is removed once a cropped copy exists.
                            if (!StringUtil.isEmpty(takePhotoPathStr)) {
                                FileUtils.deleteFile2(takePhotoPathStr);
                            }
                            // Decoded for the preview that addUpload puts into baseImageView.
                            bitmap = BitmapFactory.decodeFile(cliPath);
                            addUpload();

                        }
                    }

                }
            }

        }
    }

    /**
     * Sends the cropped file as a multipart form with the userId, token, type and fileName fields;
     * without a stored user nothing is uploaded.
     */
    private void addUpload() {
        User user = DataUtil.findCurrentUser(this);
        if (user == null) {
            return;
        }
        file = new File(cliPath);
        if (file == null) {
            return;
        }

        ApiCaller apiCaller = new ApiCaller(new AddUserPhotoCallback(
                getApplicationContext()));
        Map<String, Object> textFields = new HashMap<String, Object>();
        textFields.put("userId", user.id);
        textFields.put("token", user.token);
        textFields.put("type", uploadType);
        textFields.put("fileName", file.getName());
        // Marks an upload as running until one of the callbacks resets it.
        canSave = 0;
        if (baseImageView != null) {

            baseImageView.setImageBitmap(bitmap);
        }
        MultipartFormEntity multipartFormEntity = new MultipartFormEntity(
                "http://www.service-host.example:10000/UploadUserImage.ashx");
        multipartFormEntity.setTextFields(textFields);
        multipartFormEntity.setFileField(file);
        multipartFormEntity.setFileFieldName(file.getName());
        // Upload progress updates are posted to the handler above.
        multipartFormEntity.setHandler(handler);
        // The progress bar is reset to 0 and shown before the call, then hidden by either
        // callback.
        if (rpb != null) {
            rpb.setVisibility(View.VISIBLE);
            rpb.setProgress(0);
        }
        apiCaller.call(multipartFormEntity);

    }



    class AddUserPhotoCallback extends DefaultHttpCallback {

        public AddUserPhotoCallback(Context context) {
            super(context);
        }

        @Override
        public void onRequestPrepared() {

        }

        @Override
        public void onResponseSuccess(String result) {
            canSave = 1;
            // Stored before the listener is notified, so sucess() can read uploadImageurl.
            uploadImageurl = JsonUtil.getJsonValueByKey(result, "url");
            uploadResult.sucess();
            if (rpb != null) {

                rpb.setVisibility(View.GONE);
            }

            // The cropped file is deleted after the upload, as it is in the failure path.
            if (file != null) {
                file.delete();
            }

        }

        @Override
        public void onResponseFailed(String result) {
            uploadResult.failur();
            canSave = 1;
            ToastUtil.showmToast(getApplicationContext(), "上传失败,请重试", Toast.LENGTH_LONG);
            if (rpb != null) {

                rpb.setVisibility(View.GONE);
            }
            if (file != null) {
                file.delete();
            }
        }
    }
}
