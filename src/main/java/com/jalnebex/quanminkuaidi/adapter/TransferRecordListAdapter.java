package com.jalnebex.quanminkuaidi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.bean.Balance.TransferRecord;

import java.util.ArrayList;

/**
 * Rows of the transfer records: method, time, money and status.
 */
public class TransferRecordListAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<TransferRecord> mData;

    public TransferRecordListAdapter(Context context) {
        super();

        mContext = context;
    }

    public void setData(ArrayList<TransferRecord> data) {
        mData = data;
    }

    public void addData(ArrayList<TransferRecord> data) {
        if (data != null) {
            if (mData == null) {
                mData = new ArrayList<TransferRecord>();
            }
            mData.addAll(data);
        }
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public TransferRecord getItem(int position) {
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
            convertView = View.inflate(mContext, R.layout.layout_transfer_record_item, null);
            holder = new ViewHolder();
            holder.mMethodTv = (TextView) convertView.findViewById(R.id.txt1);
            holder.mTimeTv = (TextView) convertView.findViewById(R.id.time);
            holder.mMoneyTv = (TextView) convertView.findViewById(R.id.money);
            holder.mStatusTv = (TextView) convertView.findViewById(R.id.status);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TransferRecord record = getItem(position);
        holder.mMethodTv.setText(record.mMethod == TransferRecord.METHOD_BANK ? "转到银行卡" : "转到余额");
        holder.mTimeTv.setText(record.mTime);
        holder.mMoneyTv.setText("￥" + record.mMoney);
        switch (record.mStatus) {
            case TransferRecord.STATUS_SUCC:
                holder.mStatusTv.setText("成功");
                break;
            case TransferRecord.STATUS_FIAL:
                holder.mStatusTv.setText("失败");
                break;
            default:
                holder.mStatusTv.setText("处理中");
                break;
        }

        return convertView;
    }

    class ViewHolder {
        TextView mMethodTv;
        TextView mTimeTv;
        TextView mMoneyTv;
        TextView mStatusTv;
    }

}
