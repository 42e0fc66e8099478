/*
 * Builds a full-screen list of products to buy from PassportHelper's product string and starts a
 * Google Play purchase when a row's pay button is tapped. onCreate registers the activity in
 * CometOptions and reads svrId and mark from the launching intent. It then fills mDataList, which
 * the inner adapter reads for each row. The click handler throttles taps through the static
 * lastClick, then initializes CometIabHelper with the server id and calls pay with the sku and
 * mark. The buy screen's result comes back through onActivityResult, which hands it to
 * CometIabHelper first. Layouts and view ids are looked up by name at run time.
 */
package com.soldevel.passport.model;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play product list: one row per product id of PassportHelper's m_products (comma-separated);
 * the row's pay button starts the Google Play purchase of that product through CometIabHelper.
 */
public class InventoryActivity extends ListActivity {
	static final String TAG = "InventoryActivity";

	/** Throttle time in whole seconds; the pay helpers reset it to 0 when a pay fails. */
	public static long lastClick = 0;

	/**
	 * One row's data: sku is the product id bought on click, and getText and payText are the two
	 * labels the row shows; onCreate sets getText to the sku itself.
	 */
	public static class ChargeBean {
		public String sku;
		public String getText;
		public String payText;

		public ChargeBean(String sku, String getText, String payText) {
			this.sku = sku;
			this.getText = getText;
			this.payText = payText;
		}
	}

	/**
	 * Both come from the launching intent's extras and are null when the extra is absent; svrId
	 * goes to CometIabHelper.init and mark to pay on each click.
	 */
	private String m_svrId;
	private String m_mark;
	private List<ChargeBean> mDataList = new ArrayList<ChargeBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(getIdentifier("layout_charge", "layout"));
		// From here on, CometOptions.appActivity points at this list, so code that reads it, such
		// as DeviceHelper, works through this activity.
		CometOptions.appActivity = this;
		CometOptions.inventoryActivity = this;

		m_svrId = getIntent().getStringExtra("svrId");
		m_mark = getIntent().getStringExtra("mark");

		// Resolved once, so every row shows the same pay label.
		String payText = getString(getIdentifier("pay_list_header_pay", "string"));
		String products = PassportHelper.model(this).m_products;
		if (products != null) {
			// Splits on commas, trims, and skips empty pieces: "a, b,,c" gives the rows a, b and
			// c.
			for (String sku : products.split(",")) {
				sku = sku.trim();
				if (sku.length() > 0)
					mDataList.add(new ChargeBean(sku, sku, payText));
			}
		}
		setListAdapter(new ChargeAdapter(this));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Google Play's buy screen returns its result to this activity, so CometIabHelper sees it
		// first; only results it doesn't claim reach the default handling.
		if (!CometIabHelper.model().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private class ChargeAdapter extends BaseAdapter {
		private Context mContext;

		public ChargeAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return mDataList.size();
		}

		public Object getItem(int position) {
			return mDataList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled row is reused when given. The labels and the button's tag are set on every
		 * call because a reused view still holds another position's bean.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(mContext).inflate(getIdentifier("layout_list_item", "layout"), parent, false);
			ChargeBean bean = mDataList.get(position);
			((TextView)convertView.findViewById(getIdentifier("pay_get_id", "id"))).setText(bean.getText);
			((TextView)convertView.findViewById(getIdentifier("pay_pay_id", "id"))).setText(bean.payText);
			ImageView payBtn = (ImageView)convertView.findViewById(getIdentifier("pay_btn_id", "id"));
			payBtn.setTag(bean);
			payBtn.setOnClickListener(mOnClickListener);
			return convertView;
		}

		private View.OnClickListener mOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Whole seconds: with lastClick at 100, a tap at 107 is dropped and a tap at 108
				// goes on. lastClick is static, so the throttle spans every instance of the list.
				long nowTime = System.currentTimeMillis()/1000;
				// ignore repeated clicks within 8 seconds
				if ((nowTime - lastClick) < 8)
					return;
				lastClick = nowTime;
				ChargeBean bean = (ChargeBean)v.getTag();
				// init is called on every accepted tap, before pay, with this activity and the
				// server id.
				CometIabHelper.model().init(InventoryActivity.this, m_svrId);
				CometIabHelper.model().pay(bean.sku, m_mark);
			}
		};
	}

	/**
	 * The resource id is looked up by name in this app's package; it is 0 when no such resource
	 * exists.
	 */
	private int getIdentifier(String name, String type) {
		return getApplicationContext().getResources().getIdentifier(name, type, getPackageName());
	}
}
