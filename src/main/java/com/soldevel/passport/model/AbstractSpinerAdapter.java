/*
 * Feeds a drop-down list: refreshData hands in the items, and getView renders each one as a row
 * inflated from spiner_item_layout, writing the item's toString into that row's textView. Both
 * resources are looked up by name in the app's package at run time, so they must exist there.
 */
package com.soldevel.passport.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the name-history drop-down: one spiner_item_layout row a item, showing its text.
 */
public abstract class AbstractSpinerAdapter<T> extends BaseAdapter {

	public interface IOnItemSelectListener {
		public void onItemClick(int pos);
	}

	private Context mContext;
	private List<T> mObjects = new ArrayList<T>();

	public AbstractSpinerAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Keeps the given list itself, not a copy, and makes attached list views ask for their rows
	 * again.
	 */
	public void refreshData(List<T> objects) {
		mObjects = objects;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public Object getItem(int pos) {
		return mObjects.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when no recycled view is offered.
			convertView = LayoutInflater.from(mContext).inflate(getIdentifier("spiner_item_layout", "layout"), null);
		}
		TextView text = (TextView) convertView.findViewById(getIdentifier("textView", "id"));
		text.setText(getItem(pos).toString());
		return convertView;
	}

	private int getIdentifier(String name, String defType) {
		return mContext.getResources().getIdentifier(name, defType, mContext.getPackageName());
	}
}
