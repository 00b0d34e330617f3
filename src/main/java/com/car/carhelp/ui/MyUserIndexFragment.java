/*
 * Hosts MineUserFragment2 when a user is logged in and MyFragmentLogin otherwise in fl_my_index,
 * rechecking the login state on every resume.
 */
package com.car.carhelp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.db.DataUtil;

import com.car.carhelp_relse.R;

/**
 * 主界面的"我的店铺"页：没有登录时显示登录，登录后显示我的店铺
 */
public class MyUserIndexFragment extends Fragment {
	/**
	 * Which child was last placed; null until the first resume, so the first check always places a
	 * child.
	 */
	private Boolean showsStores;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_user_index, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean loggedIn = DataUtil.findCurrentUser(getActivity()) != null;
		// Replaces the child only when the login state changed, so ordinary resumes keep the
		// existing fragment.
		if (showsStores == null || showsStores != loggedIn) {
			showsStores = loggedIn;
			getFragmentManager().beginTransaction()
					.replace(R.id.fl_my_index, loggedIn ? new MineUserFragment2() : new MyFragmentLogin()).commit();
		}
	}
}
