/*
 * Backs a list of order-status entries. Each row is a centered TextView built in code that shows
 * the status name and, for all but the first and last entries, its count. One entry is marked as
 * selected by mSelectIndex and drawn in the selected color. Counts are refreshed in place through
 * updateStatusCount or updateStatus, and no method here calls notifyDataSetChanged.
 */
package com.jalnebex.quanminkuaidi.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.bean.OrderStatus;

import java.util.ArrayList;

public class ToastListAdapter extends BaseAdapter {

    Context mContext;
    /**
     * Index into mData of the selected entry; it starts at 0 and goes back to 0 on setData.
     * setSelectIndex stores any value, and getCurItem then returns null for an index at or past
     * the end.
     */
    int mSelectIndex;
    int mItemHeight;
    int mItemColorSelected;
    int mItemColorUnselected;
    ArrayList<OrderStatus> mData;

    public ToastListAdapter(Context context) {
        super();

        mContext = context;
        mSelectIndex = 0;

        Resources res = mContext.getResources();
        mItemHeight = res.getDimensionPixelOffset(R.dimen.get_order_frag_toast_list_item_height);
        mItemColorSelected = res.getColor(R.color.toast_list_item_color_selected);
        mItemColorUnselected = res.getColor(R.color.toast_list_item_color_unselected);
    }

    public void setData(ArrayList<OrderStatus> data) {
        mData = data;
        mSelectIndex = 0;
    }

    /**
     * Copies mNum from each countList entry into the mData entry with the same mId. Entries
     * without a match keep their old count, and if countList repeats an id, the last one wins.
     * mData must already be set.
     */
    public void updateStatusCount(ArrayList<OrderStatus> countList) {
        for (int i = 0; i < mData.size(); i++) {
            OrderStatus os1 = mData.get(i);
            for (int j = 0; j < countList.size(); j++) {
                OrderStatus os2 = countList.get(j);
                if (os1.mId == os2.mId) {
                    os1.mNum = os2.mNum;
                }
            }
        }
    }

    /**
     * Overwrites the count of the currently selected entry only.
     */
    public void updateStatus(int num) {
        OrderStatus os = mData.get(mSelectIndex);
        os.mNum = num;
    }

    public void setSelectIndex(int selectIndex) {
        mSelectIndex = selectIndex;
    }

    public OrderStatus getCurItem() {
        return getItem(mSelectIndex);
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public OrderStatus getItem(int position) {
        return mData != null && mData.size() > position ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            TextView tv = new TextView(mContext);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
            // setTextSize(float) works in scaled pixels, so 23 follows the user's font scale.
            tv.setTextSize(23);
            tv.setGravity(Gravity.CENTER);
            tv.setLayoutParams(layoutParams);

            convertView = tv;
        }

        OrderStatus orderStatus = getItem(position);
        TextView tv = (TextView) convertView;

        // First and last entries show no count
        if (position == 0 || position == getCount() - 1) {
            tv.setText(orderStatus.mName);
        } else {
            tv.setText(orderStatus.mName + "（" + orderStatus.mNum + "）");
        }

        // Both branches set a color because a reused row may still carry the other one.
        if (position == mSelectIndex) {
            tv.setTextColor(mItemColorSelected);
        } else {
            tv.setTextColor(mItemColorUnselected);
        }

        return convertView;
    }

}
