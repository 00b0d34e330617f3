/*
 * Shows a String array as a list of rows. Each new row inflates R.layout.view_place_add once,
 * keeps its tv_name TextView in a ViewHolder set as the view's tag, and a recycled row only has
 * its text reset. Count, item and id all come straight from the array index.
 */
package com.car.carhelp.adapt;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.car.carhelp_relse.R;

public class PlaceAdapt extends BaseAdapter {

	Activity activity;
	String[] places;

	public PlaceAdapt(Activity activity, String[] places) {
		this.activity = activity;
		this.places = places;
	}

	@Override
	public int getCount() {
		return places.length;
	}

	@Override
	public Object getItem(int position) {
		return places[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflating with a null root means the layout's root layout parameters are not applied
			// relative to parent.
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.view_place_add, null);
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tvName.setText(places[position]);
		return convertView;
	}

	class ViewHolder {
		TextView tvName;
	}
}
