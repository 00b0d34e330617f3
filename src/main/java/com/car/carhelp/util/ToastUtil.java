/*
 * Shows toasts with a given or short duration. Builds, but does not show, a loading dialog with a
 * spinning image and the msg tip; callers call show and dismiss on the returned dialog.
 */
package com.car.carhelp.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.car.carhelp_relse.R;

public class ToastUtil {

	public static void showmToast(Context context, String text, int duration) {
		// duration goes to Toast unchanged, normally LENGTH_SHORT or LENGTH_LONG.
		Toast.makeText(context, text, duration).show();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 转圈的等待对话框，msg为其下方的提示文字
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView ivRotate = (ImageView) v.findViewById(R.id.dialog_anim_rotate);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading);
		ivRotate.startAnimation(animation);
		tipTextView.setText(msg);

		Dialog loadingDialog = new Dialog(context, R.style.Dialog);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return loadingDialog;
	}
}
