/*
 * Backs a grid with an array of image locations, one cell per entry, each shown through the app's
 * ImageLoader. A null array gives an empty grid.
 */
package com.car.carhelp.imgswitch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.car.carhelp.util.ImageLoader;
import com.car.carhelp_relse.R;

/**
 * 问答中的图片九宫格
 */
public class MyGridAdapter extends BaseAdapter {
	private String[] files;
	private LayoutInflater mLayoutInflater;
	private ImageLoader mImageLoader;

	public MyGridAdapter(String[] files, Context context) {
		this.files = files;
		mLayoutInflater = LayoutInflater.from(context);
		mImageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return files == null ? 0 : files.length;
	}

	@Override
	public String getItem(int position) {
		return files[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against the parent without attaching, so the cell keeps the layout params
			// from its XML.
			convertView = mLayoutInflater.inflate(R.layout.gridview_item, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.album_image);
		// Called on every bind, including recycled cells, so each cell is pointed at its current
		// entry.
		mImageLoader.DisplayImage(getItem(position), imageView, false);
		return convertView;
	}
}
