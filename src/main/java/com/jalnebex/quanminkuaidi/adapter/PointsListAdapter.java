package com.jalnebex.quanminkuaidi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.bean.Reward;

import java.util.ArrayList;

/**
 * Rows of the reward list: order number, arrival time and the points it earned.
 */
public class PointsListAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<Reward> mData;

    public PointsListAdapter(Context context) {
        super();

        mContext = context;
    }

    public void setData(ArrayList<Reward> data) {
        mData = data;
    }

    public void addData(ArrayList<Reward> data) {
        if (data != null) {
            if (mData == null) {
                mData = new ArrayList<Reward>();
            }
            mData.addAll(data);
        }
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Reward getItem(int position) {
        return mData != null && mData.size() > position ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.layout_points_item, null);
            holder = new ViewHolder();
            holder.mSnTv = (TextView) convertView.findViewById(R.id.order_sn);
            holder.mTimeTv = (TextView) convertView.findViewById(R.id.time);
            holder.mPointsTv = (TextView) convertView.findViewById(R.id.points);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Reward reward = getItem(position);
        holder.mSnTv.setText("订单号：" + reward.mSn);
        holder.mTimeTv.setText("送达时间：" + reward.mTime);
        holder.mPointsTv.setText("+" + reward.mPoint);

        return convertView;
    }

    class ViewHolder {
        TextView mSnTv;
        TextView mTimeTv;
        TextView mPointsTv;
    }

}
