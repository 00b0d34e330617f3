/*
 * XListView whose HideFootView hides the footer without changing the load-enable flag or the
 * footer state.
 */
package com.car.carhelp.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 首页的列表：同XListView，底部"加载更多"可以隐藏
 */
public class XListView2 extends XListView {

	public XListView2(Context context) {
		super(context);
	}

	public XListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void HideFootView() {
		mFooterView.hide();
	}
}
