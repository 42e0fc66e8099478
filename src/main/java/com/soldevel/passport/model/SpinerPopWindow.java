/*
 * Shows saved user names in a focusable popup with a transparent background, sized to its content.
 * The constructor inflates the layout by resource name and connects a ListView to an
 * AbstractSpinerAdapter of strings. refreshData replaces the adapter's items. Tapping a row
 * dismisses the popup, then passes the row's position to the listener set with setItemListener.
 * The listener must map that position back to the list it passed in.
 */
package com.soldevel.passport.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.soldevel.passport.model.AbstractSpinerAdapter.IOnItemSelectListener;

import java.util.List;

/**
 * The drop-down under the user name field: a list of saved names; a pick is handed to the
 * listener and closes the window.
 */
public class SpinerPopWindow extends PopupWindow implements OnItemClickListener {
	private Context mContext;
	private ListView mListView;
	private AbstractSpinerAdapter<String> mAdapter;
	private IOnItemSelectListener mItemSelectListener;

	public SpinerPopWindow(Context context) {
		super(context);
		mContext = context;
		View view = LayoutInflater.from(mContext).inflate(mContext.getResources().getIdentifier(
				"spiner_window_layout", "layout", mContext.getPackageName()), null);
		setContentView(view);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable, so the popup's list takes touches and key events while it is shown.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mListView = (ListView) view.findViewById(mContext.getResources().getIdentifier(
				"listview", "id", mContext.getPackageName()));
		// The empty body makes a concrete instance of the adapter; its items come only from
		// refreshData.
		mAdapter = new AbstractSpinerAdapter<String>(mContext) {};
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	public void setItemListener(IOnItemSelectListener listener) {
		mItemSelectListener = listener;
	}

	public void refreshData(List<String> list, int selIndex) {
		mAdapter.refreshData(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Dismissed before the listener runs, so the listener acts with the popup already closed;
		// when no listener is set, a tap only closes the popup.
		dismiss();
		if (mItemSelectListener != null) {
			mItemSelectListener.onItemClick(pos);
		}
	}
}
