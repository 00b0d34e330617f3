/*
 * Full-screen preview of one image that ImageLoader fetches from the "url" intent extra into
 * big_image. The url stays an empty string when there is no intent, and tapping the close icon
 * finishes the activity.
 */
package com.car.carhelp.ui.askanswer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.car.carhelp.util.ImageLoader;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

public class PhotoPreviewActivity extends Activity implements View.OnClickListener{
	private ImageView shut;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_preview);
		shut=(ImageView) findViewById(R.id.shut);
		shut.setOnClickListener(this);
		Intent intent=getIntent();
		String url="";
		ImageLoader mImageLoader=new ImageLoader(this);
		if (intent!= null) {
			url=intent.getStringExtra("url");
		}
		if (!StringUtil.isEmpty(url)) {
			ImageView ivBig=(ImageView) findViewById(R.id.big_image);
			mImageLoader.DisplayImage(url, ivBig, false);
		}
	}
	@Override
	public void onClick(View v) {
		// Only shut registers this listener, so any click that reaches it closes the preview.
		finish();
	}
//	==========
//	信息统计
//	=========
	@Override
	public void onResume() {
		// Umeng page and session tracking both start here under "SplashScreen" and end in onPause.
		super.onResume();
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
