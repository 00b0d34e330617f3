/*
 * Side menu that shows the signed-in user's avatar, name and default car plate, or a login prompt
 * when no user is stored. onAttach insists on a MainActivity host, which the click handlers use to
 * close the menu and switch to the store page. onCreateView builds the views and wires each row to
 * onClick; onResume reloads the user from DataUtil and refreshes the display, including the
 * ivPrivate/ivTrunk toggle. It shares the defalutecarin preferences with LoginActivity: defalut
 * holds the default car id and rangType is 1 or 2, set both here and at login.
 */
package com.car.carhelp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.db.DataUtil;

import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.image.util.CircleImageView;
import com.car.carhelp.ui.demand.DemandOrderActivity;
import com.car.carhelp.util.ImageLoader;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp_relse.R;

/**
 * 侧滑菜单
 */
public class MenuFragment extends Fragment implements View.OnClickListener {
	/**
	 * Host set in onAttach; onClick calls its hideLeftMenu and sendToMyStore.
	 */
	MainActivity mActivity;
	TextView tvTel, tvMyCar;
	/**
	 * Current user from DataUtil, or null when nobody is logged in; reloaded on every onResume, so
	 * a login done elsewhere shows when the menu returns.
	 */
	User user;
	RelativeLayout rlUnlogin;
	LinearLayout lyContent;
	SharedPreferences sp;
	String defaultCar;
	ImageView ivPrivate, ivTrunk;
	CircleImageView circleImageView;
	ImageLoader imageLoader;

	/**
	 * Fails fast with ClassCastException under any other host, since the click handlers depend on
	 * MainActivity methods.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MainActivity) {
			mActivity = (MainActivity) activity;
		} else {
			throw new ClassCastException(
					"The attached Activity is not a instance of MainActivity");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stays null when no default car id is stored or no car with that id is found; the plate
		// text then keeps its layout value until onResume sets it.
		MyCar myCar = null;
		if (mActivity != null) {
			user = DataUtil.findCurrentUser(mActivity);
			imageLoader = new ImageLoader(mActivity);
		}
		sp = getActivity().getSharedPreferences("defalutecarin",
				getActivity().MODE_PRIVATE);
		if (sp != null) {
			defaultCar = sp.getString("defalut", "");
			if (!StringUtil.isEmpty(defaultCar)) {
				myCar = DataUtil.findCarByCarId(mActivity, defaultCar);
			}
		}

		View view = inflater.inflate(R.layout.right_menu_fragment, null);
		rlUnlogin = (RelativeLayout) view.findViewById(R.id.rl_unlogin);
		rlUnlogin.setOnClickListener(this);
		RelativeLayout rlayoutUser = (RelativeLayout) view
				.findViewById(R.id.rlayout_user);
		rlayoutUser.setOnClickListener(this);
		lyContent = (LinearLayout) view.findViewById(R.id.ly_content);
		tvTel = (TextView) view.findViewById(R.id.my_photo);

		RelativeLayout rlDefault = (RelativeLayout) view
				.findViewById(R.id.rlayout_default_car);
		tvMyCar = (TextView) view.findViewById(R.id.my_car_name);
		if (myCar != null) {
			if (!StringUtil.isEmpty(myCar.carlicence)) {
				tvMyCar.setText(myCar.carlicence.toUpperCase());
			} else {
				tvMyCar.setText("闽D 00000 ");
			}
		}

		RelativeLayout rlayout_about = (RelativeLayout) view
				.findViewById(R.id.rlayout_about);
		RelativeLayout rlayout_order = (RelativeLayout) view
				.findViewById(R.id.rlayout_order);

		RelativeLayout rlayoutStore = (RelativeLayout) view
				.findViewById(R.id.rlayout_store);
		RelativeLayout rlayout_ask = (RelativeLayout) view
				.findViewById(R.id.rlayout_ask);
		RelativeLayout rlayout_service = (RelativeLayout) view
				.findViewById(R.id.rlayout_service);
		RelativeLayout rlayout_evalute = (RelativeLayout) view
				.findViewById(R.id.rlayout_evalute);
		RelativeLayout rlayout_message = (RelativeLayout) view
				.findViewById(R.id.rlayout_message);
		circleImageView = (CircleImageView) view.findViewById(R.id.iv_my_head);

		ivPrivate = (ImageView) view.findViewById(R.id.iv_private);
		ivTrunk = (ImageView) view.findViewById(R.id.iv_trunk);
		LinearLayout layoutPrivate = (LinearLayout) view
				.findViewById(R.id.layout_private);
		LinearLayout layoutTrunk = (LinearLayout) view
				.findViewById(R.id.layout_trunk);
		rlayout_about.setOnClickListener(this);
		rlDefault.setOnClickListener(this);
		rlayout_order.setOnClickListener(this);
		rlayoutStore.setOnClickListener(this);
		rlayout_ask.setOnClickListener(this);
		rlayout_service.setOnClickListener(this);
		rlayout_evalute.setOnClickListener(this);
		rlayout_message.setOnClickListener(this);
		layoutPrivate.setOnClickListener(this);
		layoutTrunk.setOnClickListener(this);

		// Sets the initial visibility only; onResume, which runs after this, repeats the check and
		// also sets the toggle icons and plate.
		if (user != null) {
			showContent();

		} else {
			hideContent();
		}
		return view;
	}

	/**
	 * Shows the login prompt and hides the menu items.
	 */
	private void hideContent() {
		rlUnlogin.setVisibility(View.VISIBLE);
		rlUnlogin.setOnClickListener(this);
		lyContent.setVisibility(View.GONE);

	}

	/**
	 * Requires user to be non-null. The avatar comes from faceimgurl through ImageLoader when
	 * present, otherwise from a bundled drawable chosen by whether type equals Maintenace. The
	 * label shows the name, falling back to the mobile number when the name is empty.
	 */
	private void showContent() {
		rlUnlogin.setVisibility(View.GONE);
		lyContent.setVisibility(View.VISIBLE);
		Bitmap bm;
		if (!StringUtil.isEmpty(user.faceimgurl)) {
			imageLoader.DisplayImage(user.faceimgurl, circleImageView, false);
		} else {
			if (StringUtil.isSame("Maintenace", user.type)) {
				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.workers);
				circleImageView.setImageBitmap(bm);
			} else {
				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.user);
				circleImageView.setImageBitmap(bm);
			}

		}

		if (StringUtil.isEmpty(user.name)) {
			tvTel.setText(user.mobile);
		} else {
			tvTel.setText(user.name);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		user = DataUtil.findCurrentUser(mActivity);
		if (user == null) {
			rlUnlogin.setVisibility(View.VISIBLE);
			lyContent.setVisibility(View.GONE);
		} else {
			showContent();
			int rangType = 1;
			// getInt throws ClassCastException when the key holds another type, so the catch keeps
			// the default 1.
			try {
				rangType = sp.getInt("rangType", 1);
			} catch (Exception e) {
			}
			// Values other than 1 and 2 leave the icons unchanged.
			if (rangType == 1) {
				ivPrivate.setImageResource(R.drawable.newm_37);
				ivTrunk.setImageResource(R.drawable.newm_39);
			} else if (rangType == 2) {
				ivPrivate.setImageResource(R.drawable.newm_39);
				ivTrunk.setImageResource(R.drawable.newm_37);
			}
			// Unlike onCreateView, a missing car or empty licence shows the fixed plate text here.
			defaultCar = sp.getString("defalut", "");
			MyCar myCar = DataUtil.findCarByCarId(mActivity, defaultCar);
			if (myCar != null && !StringUtil.isEmpty(myCar.carlicence)) {
				tvMyCar.setText(myCar.carlicence.toUpperCase());
			} else {
				tvMyCar.setText("闽D 00000");
			}

		}

	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		// Opens login when no user is stored, otherwise the profile screen; the menu stays open in
		// both cases.
		case R.id.rlayout_user:
			if (user == null) {
				Intent logIntent = new Intent(getActivity(), LoginActivity.class);
				startActivity(logIntent);
			} else {
				Intent infoSet = new Intent(getActivity(), MyPhotoSetActivity.class);
				startActivity(infoSet);
			}

			break;
		case R.id.rlayout_default_car:
			mActivity.hideLeftMenu();
			Intent moreCarIntent = new Intent(getActivity(), MyMoreCarActivity.class);
			startActivity(moreCarIntent);
			break;
		case R.id.rlayout_about:
			mActivity.hideLeftMenu();
			Intent aboutActivity = new Intent(getActivity(), MoreActivity.class);
			startActivity(aboutActivity);
			break;

		case R.id.rlayout_order:
			mActivity.hideLeftMenu();
			Intent intent = new Intent(getActivity(), DemandOrderActivity.class);
			startActivity(intent);
			break;
		case R.id.rlayout_store:
			mActivity.hideLeftMenu();
			mActivity.sendToMyStore();
			break;

		case R.id.rlayout_ask:
			mActivity.hideLeftMenu();
			Intent userAnswer;
			// Picks the answers screen when the user's type matches the maintenace string
			// resource, otherwise the user question list; dereferences user without a null check.
			if (StringUtil.isSame(this.getResources().getString(R.string.maintenace), user.type)) {
				userAnswer = new Intent(getActivity(), MyWorkAnswer.class);
			} else {
				userAnswer = new Intent(getActivity(), MyUserQuestionActivity.class);
			}
			startActivity(userAnswer);

			break;
		case R.id.rlayout_service:
			mActivity.hideLeftMenu();
			Intent mServerintent = new Intent(getActivity(), MyServerActivity.class);
			startActivity(mServerintent);
			break;
		case R.id.rlayout_evalute:
			mActivity.hideLeftMenu();
			Intent myEvalute = new Intent(getActivity(), MyEvaluteActivity.class);
			startActivity(myEvalute);
			break;

		case R.id.rlayout_message:
			mActivity.hideLeftMenu();
			Intent msintent = new Intent(getActivity(), MyMessageActivity.class);
			startActivity(msintent);
			break;

		// Each option swaps which icon is highlighted and saves the choice; the next login
		// overwrites it from the server's rangtype.
		case R.id.layout_private:
			ivPrivate.setImageResource(R.drawable.newm_37);
			ivTrunk.setImageResource(R.drawable.newm_39);
			sp.edit().putInt("rangType", 1).commit();
			break;
		case R.id.layout_trunk:
			ivPrivate.setImageResource(R.drawable.newm_39);
			ivTrunk.setImageResource(R.drawable.newm_37);
			sp.edit().putInt("rangType", 2).commit();
			break;
		case R.id.rl_unlogin:
			mActivity.hideLeftMenu();
			Intent logIntent = new Intent(getActivity(), LoginActivity.class);
			startActivity(logIntent);
			break;
		default:
			break;
		}
	}

}
