/*
 * A list footer view that inflates its own layout and switches between a hint text, a progress bar
 * and fully hidden. Both constructors call initView, so moreView, mContentView, mProgressBar and
 * mHintView are set before any other method runs. setState is the main entry point, and normal,
 * loading, hide and show adjust single parts.
 */
package com.car.carhelp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.car.carhelp_relse.R;

public class XListViewFooter2 extends LinearLayout {
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;
	public final static int STATE_FULL = 3;
	public final static int STATE_NO_DATA = 4;
	public final static int STATE_OTHER = 5;

	private Context mContext;

	private View mContentView;
	private View mProgressBar;
	private TextView mHintView;
	LinearLayout moreView;

	public XListViewFooter2(Context context) {
		super(context);
		initView(context);
	}

	public XListViewFooter2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Each call first makes moreView visible and hides both children, so states never stack. Any
	 * value not handled, including STATE_OTHER, ends in hide() and leaves the whole footer GONE.
	 */
	public void setState(int state) {
		moreView.setVisibility(View.VISIBLE);
		mHintView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		if (state == STATE_READY) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.xlistview_footer_hint_ready);
		} else if (state == STATE_LOADING) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else if (state == STATE_FULL) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.xlistview_footer_hint_full);
		} else if (state == STATE_NO_DATA) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.xlistview_footer_hint_no_data);
		} else if (state == STATE_NORMAL) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.xlistview_footer_hint_normal);
		} else {
			hide();
		}
	}

	/**
	 * Negative heights are ignored, and the cast requires mContentView's parent to be a
	 * LinearLayout.
	 */
	public void setBottomMargin(int height) {
		if (height < 0)
			return;
		LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
		lp.bottomMargin = height;
		mContentView.setLayoutParams(lp);
	}

	public int getBottomMargin() {
		LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
		return lp.bottomMargin;
	}

	public void normal() {
		mHintView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
	}

	public void loading() {
		mHintView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	public void hide() {
		moreView.setVisibility(View.GONE);
	}

	/**
	 * Only resets the height; it does not undo hide(), which sets visibility, so setState is
	 * needed to reappear.
	 */
	public void show() {
		LayoutParams lp = (LayoutParams) moreView.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		moreView.setLayoutParams(lp);
	}

	private void initView(Context context) {
		mContext = context;
		// Inflating with a null root drops the layout's own root parameters, which is why explicit
		// full-width, wrap-height parameters are set after addView.
		moreView = (LinearLayout) LayoutInflater.from(mContext).inflate(
				R.layout.xlistview_footer2, null);
		addView(moreView);
		moreView.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		mContentView = moreView.findViewById(R.id.xlistview_footer_content);
		mProgressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView) moreView
				.findViewById(R.id.xlistview_footer_hint_textview);
	}
}
