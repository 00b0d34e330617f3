/*
 * Builds two custom dialogs from layout resources in the alertView style. One is a tap-to-pick
 * list whose rows are created in code. The other is an alert with a cancel button plus any number
 * of extra buttons sharing one row. Each click handler dismisses the dialog before calling the
 * listener with the chosen text.
 */
package com.car.carhelp.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.car.carhelp_relse.R;

public class MyDialog {

	/**
	 * 列表选择对话框：点中的一项把数组中的那个字符串交给监听者
	 */
	public static void ShowDialog(Context context, String title, final String[] items,
			final DialogItemClickListener listener) {
		// Inflated without a parent because the view reaches the dialog only through
		// setContentView.
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_radio, null);
		final Dialog dialog = new Dialog(context, R.style.alertView);
		((TextView) view.findViewById(R.id.title)).setText(title);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.dialogLayout);
		for (final String item : items) {
			TextView tv = new TextView(context);
			tv.setText(item);
			tv.setTextSize(18);
			tv.setGravity(Gravity.CENTER);
			// Text size 18 is in sp but the 30 padding is raw pixels, so row height varies with
			// screen density.
			tv.setPadding(0, 30, 0, 30);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Each row captures its own final item, so the listener gets the exact array
					// element that row shows.
					listener.confirm(item);
				}
			});
			layout.addView(tv);
		}
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * 提示对话框：取消按钮和其它按钮，点其它按钮时把按钮文字交给监听者
	 */
	public static void showAlertView(Context context, String title, String message, String cancel,
			String[] others, final OnAlertViewClickListener listener) {
		View view = LayoutInflater.from(context).inflate(R.layout.alertview, null);
		final Dialog dialog = new Dialog(context, R.style.alertView);
		TextView tvTitle = (TextView) view.findViewById(R.id.titleTextView);
		TextView tvMessage = (TextView) view.findViewById(R.id.messageTextView);
		tvTitle.setText(title);
		// An empty title or message hides its TextView with GONE, leaving no blank space.
		tvTitle.setVisibility(StringUtil.isEmpty(title) ? View.GONE : View.VISIBLE);
		tvMessage.setText(message);
		tvMessage.setVisibility(StringUtil.isEmpty(message) ? View.GONE : View.VISIBLE);
		LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.buttonLayout);
		// Cancel is always the leftmost button; the others follow in array order.
		Button bnCancel = addButton(buttonLayout, cancel);
		bnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.cancel();
			}
		});
		for (final String other : others) {
			addButton(buttonLayout, other).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					listener.confirm(other);
				}
			});
		}
		// Back presses can't close it, so it ends through a button and that button's listener
		// call.
		dialog.setCancelable(false);
		dialog.setContentView(view);
		dialog.show();
	}

	private static Button addButton(LinearLayout buttonLayout, String text) {
		Button button = new Button(buttonLayout.getContext());
		button.setText(text);
		// Width 0 with weight 1 splits the row equally: cancel plus two others each take a third.
		buttonLayout.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	public interface DialogItemClickListener {
		void confirm(String result);
	}

	public interface OnAlertViewClickListener {
		void confirm(String result);

		void cancel();
	}
}
