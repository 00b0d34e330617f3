/*
 * Starts the camera or the gallery picker for a result, and turns a Uri returned by the gallery
 * into a file path. Results reach the calling activity's onActivityResult under the two request
 * codes from Constant.
 */
package com.car.carhelp.image.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.car.carhelp.http.Constant;
import com.car.carhelp.util.FileManager;

import java.io.File;

public class ImageUtil {

	/**
	 * 拍照：照片写入fileName，返回该文件的路径
	 */
	public static String takePhoto(Activity activity, String fileName) {
		File dir = new File(FileManager.getSaveFilePath());
		// Creates the save directory if needed so the camera app can write the file there.
		dir.mkdirs();
		File file = new File(dir, fileName);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, Constant.REQUEST_CODE_CAMERA);
		// The path is returned before the photo is taken, so the caller keeps it to find the file
		// when the camera result arrives.
		return file.getAbsolutePath();
	}

	/**
	 * 从相册选择一张图片
	 */
	public static void choosePhoto(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		activity.startActivityForResult(intent, Constant.REQUEST_CODE_LOCAL);
	}

	/**
	 * 相册返回的Uri转成文件路径，取不到时为空字符串
	 */
	public static String uriConverToPath(Context context, Uri uri) {
		// A file Uri carries the path directly; any other Uri is resolved through the media
		// store's data column, using the first row only.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = "";
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path == null ? "" : path;
	}
}
