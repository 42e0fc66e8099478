/*
 * Full-screen list activity that starts a rewards request. onCreate loads the rewards layout by
 * resource name, copies the svrId and mark extras into public static fields, creates an empty list
 * and calls CometPassport.model().snsRewards(this). Activity results go to CometIabHelper first.
 * The inner adapter builds a single row with a view holder, and clicks on its pay button pass
 * through a 15-second timestamp check.
 */
package com.soldevel.passport.model;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldevel.passport.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class SNSRewardsActivity extends ListActivity {
    /**
     * Public statics filled from the launching Intent in onCreate, so they hold the most recent
     * values across instances. totalfee and golds are not assigned in this class.
     */
    public static String svrID;
    public static String mark;
    public static Double totalfee;
    public static Integer golds;

    private ImageView mTopBtn;
    private ListView mChargeList;
    private TextView mTView;
    private View mRootView;

    private List<InventoryActivity.ChargeBean> mDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CometOptions.lang = PassportHelper.GetLang(PassportHelper.model(this).m_appid);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getIdentifier("activity_txwy_passport_rewards", "layout"));

        initView();

        Intent intent = this.getIntent();
        // The launching Intent must carry extras. getExtras returns null otherwise, and the next
        // line would then throw.
        Bundle bundle = intent.getExtras();
        svrID = bundle.getString("svrId");
        mark = bundle.getString("mark");

        mDataList = new ArrayList<>();

        CometPassport.model().snsRewards(this);
    }

    private void initView() {
        mTopBtn = (ImageView)findView("top_btn","id");
        mChargeList = (ListView)findView("center_list","id");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CometIabHelper helper = CometIabHelper.model();
        // CometIabHelper gets each result first, and super sees it only when the helper returns
        // false.
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CometOptions.appActivity = this;
    }

    @Override
    protected void onStart() {
        CometOptions.appActivity = this;
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A static separate from RegActivity's, in whole seconds, shared by all instances of this
     * activity.
     */
    static public long lastClick = 0;

    private class TextImageAdapter extends BaseAdapter {
        private Context mContext;

        public TextImageAdapter(Context c) {
            mContext = c;
        }

        /**
         * The list always shows exactly one row, and getItem and getItemId return fixed values.
         */
        public int getCount() {
            return 1;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * A recycled convertView brings its Holder back through the tag. The listener and position
         * tag are set on every call because a recycled row may have shown another position.
         * Inflating with a null parent means the row root's layout params are not applied.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView =  LayoutInflater.from(mContext).inflate(R.layout.layout_list_item, null);
                holder = new Holder();
                holder.mIcon = (ImageView)convertView.findViewById(getIdentifier("pay_icon_id", "id"));
                holder.mGetTv = (TextView)convertView.findViewById(getIdentifier("pay_get_id", "id"));
                holder.mPayTv = (TextView)convertView.findViewById(getIdentifier("pay_pay_id", "id"));
                holder.mPayBtn = (ImageView)convertView.findViewById(getIdentifier("pay_btn_id", "id"));
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.mPayBtn.setOnClickListener(mOnClickListener);
            holder.mPayBtn.setTag(Integer.valueOf(position));
            return convertView;
        }

        private View.OnClickListener mOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // If the last recorded click was at 1000 s, a click at 1014 leaves lastClick
                // unchanged and one at 1015 sets it to 1015.
                long nowTime = System.currentTimeMillis()/1000;
                // Only records the click time when 15 seconds have passed since the last one
                if ((nowTime - lastClick) >= 15) {
                    lastClick = nowTime;
                }
            }
        };
    }

    class Holder {
        public ImageView mIcon;
        public TextView mGetTv;
        public TextView mPayTv;
        public ImageView mPayBtn;
    }


    private static class ItemViewCache {
        public ImageView mImageView;
        public TextView mTextView;
    }

    private int getIdentifier(String name,String type){
        return getApplicationContext().getResources().getIdentifier(name, type, getPackageName());
    }

    private View findView(String name,String type){
        return findViewById(getIdentifier(name,type));
    }
}
