/*
 * Feeds a ListView of orders, one row per Order, with a row layout that depends on the order's
 * status and on the app-wide mIsStore flag. Callers fill the list with setData or append batches
 * with addData. They read getLastId or getLastHistoryId to learn where the loaded data ends, and
 * change an order's status in place with updateStatus. None of these methods refresh the list, so
 * the caller must call notifyDataSetChanged afterwards. getView reuses rows through ViewHolder: it
 * first hides every optional view, then shows only the ones the status case fills.
 */
package com.jalnebex.quanminkuaidi.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.KuaiDiApp;
import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.bean.Order;
import com.jalnebex.quanminkuaidi.bean.OrderStatus;
import com.jalnebex.quanminkuaidi.common.Utils;

import java.util.ArrayList;

public class OrderListAdapter extends BaseAdapter {

    Context mContext;
    /**
     * Holds the caller's list object itself, so addData appends into that same list; null means no
     * data and yields a count of zero.
     */
    ArrayList<Order> mData;

    /**
     * Eleven drawables for the whole prices 2 through 12, in order, so the image for price p sits
     * at index p - 2.
     */
    public static final int[] PRICE_IMG_ID = new int[]{
            R.drawable.price_2, R.drawable.price_3, R.drawable.price_4, R.drawable.price_5,
            R.drawable.price_6, R.drawable.price_7, R.drawable.price_8, R.drawable.price_9,
            R.drawable.price_10, R.drawable.price_11, R.drawable.price_12
    };

    /**
     * Resolved once in the constructor so that getView can recolor text without a resource lookup
     * for each row.
     */
    int mRedColor, mBlueColor, mGrayColor, mBlackColor;

    public OrderListAdapter(Context context) {
        super();

        mContext = context;

        Resources res = mContext.getResources();
        mRedColor = res.getColor(R.color.red);
        mBlueColor = res.getColor(R.color.blue);
        mGrayColor = res.getColor(R.color.common_txt_color_666666);
        mBlackColor = res.getColor(R.color.common_txt_color_333333);
    }

    /**
     * Replaces the list outright; passing null empties the adapter.
     */
    public void setData(ArrayList<Order> data) {
        mData = data;
    }

    /**
     * Appends a further batch. A null batch is ignored, and the first batch after an empty state
     * creates a fresh list.
     */
    public void addData(ArrayList<Order> data) {
        if (data != null) {
            if (mData == null) {
                mData = new ArrayList<Order>();
            }
            mData.addAll(data);
        }
    }

    /**
     * Returns the mId of the last row, or -1 when there are no rows; it reads through getItem, so
     * a null list counts as empty.
     */
    public int getLastId() {
        int count = getCount();
        return count == 0 ? -1 : getItem(count - 1).mId;

    }

    /**
     * Same as getLastId, but reads the separate mHistoryId that each order carries.
     */
    public int getLastHistoryId() {
        int count = getCount();
        return count == 0 ? -1 : getItem(count - 1).mHistoryId;
    }

    /**
     * Sets the status of the order whose mId equals id. The row at index is checked first as a
     * shortcut. If that row holds a different order, the list is scanned from the top and only the
     * first match is changed. No match leaves everything untouched. index must be below
     * getCount(), because the order read there is dereferenced directly.
     */
    public void updateStatus(int index, int id, int status) {
        Order order = getItem(index);
        if (order.mId != id) {
            for (int i = 0; i < getCount(); i++) {
                Order tmp = getItem(i);
                if (tmp.mId == id) {
                    tmp.mStatus = status;
                    break;
                }
            }
        } else {
            order.mStatus = status;
        }
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Order getItem(int position) {
        // Returns null instead of throwing when no list is set or when position is at or past the
        // end of the list.
        return mData != null && mData.size() > position ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ListView item ids carry no meaning here.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Only a freshly inflated row looks up its child views. The holder is stored as the view's
        // tag and fetched back when ListView passes in a recycled row.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.layout_order_item, null);
            holder = new ViewHolder();
            holder.mStatusTv = (TextView) convertView.findViewById(R.id.status);
            holder.mStartLocationTv = (TextView) convertView.findViewById(R.id.start_location_txt);
            holder.mEndLocationTv = (TextView) convertView.findViewById(R.id.end_location_txt);
            holder.mDistanceTv = (TextView) convertView.findViewById(R.id.distance_txt);
            holder.mAlreadyTv1 = (TextView) convertView.findViewById(R.id.already_txt1);
            holder.mAlreadyTv2 = (TextView) convertView.findViewById(R.id.already_txt2);
            holder.mStartTimeTv = (TextView) convertView.findViewById(R.id.start_time);
            holder.mEndTimeTv = (TextView) convertView.findViewById(R.id.end_time);
            holder.mUseTimeTv = (TextView) convertView.findViewById(R.id.use_time);
            holder.mTipsTv = (TextView) convertView.findViewById(R.id.tips);
            holder.mBtnTxtTv = (TextView) convertView.findViewById(R.id.btn_txt);
            // Kept as a plain View because only its background image is ever set.
            holder.mPriceIv = convertView.findViewById(R.id.price_img);
            holder.mBtn = (LinearLayout) convertView.findViewById(R.id.btn);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Order order = getItem(position);

        // Prices outside (2, 12] fall back to the lowest price image
        int price = 2;
        if (order.mPrice > 2.0 && order.mPrice <= 12.0) {
            // The cast truncates, so 7.9 becomes 7 and picks PRICE_IMG_ID[5]. A price of 2.0 or 20
            // keeps the default 2 and picks index 0.
            price = (int) order.mPrice;
        }

        holder.mStartLocationTv.setText(order.mShopAddress);
        // Every branch starts from the full destination; one case below overwrites it with an
        // encoded form.
        holder.mEndLocationTv.setText(order.mDestination);
        holder.mDistanceTv.setText("配送距离：" + Utils.getFormatDistance(order.mDistance));

        holder.mPriceIv.setBackgroundResource(PRICE_IMG_ID[price - 2]);

        // Hide all optional views before the status switch, so that views shown for a previous
        // order on a reused row disappear. Each case then makes visible only what it fills, and a
        // status with no matching case leaves them all hidden.
        holder.mAlreadyTv1.setVisibility(View.GONE);
        holder.mAlreadyTv2.setVisibility(View.GONE);
        holder.mStartTimeTv.setVisibility(View.GONE);
        holder.mEndTimeTv.setVisibility(View.GONE);
        holder.mUseTimeTv.setVisibility(View.GONE);
        holder.mTipsTv.setVisibility(View.GONE);
        holder.mBtn.setVisibility(View.GONE);

        // mIsStore on the application singleton picks one of two sets of status cases. The second
        // set has no STATUS_WAIT_STOCK_UP or STATUS_RETURNING case and adds STATUS_ABANDON.
        if (KuaiDiApp.getInstance().mIsStore) {
            switch (order.mStatus) {
                case OrderStatus.STATUS_WAIT_STOCK_UP: {
                    holder.mAlreadyTv1.setVisibility(View.VISIBLE);
                    holder.mBtn.setVisibility(View.VISIBLE);

                    holder.mStatusTv.setText("待备货");
                    holder.mStatusTv.setBackgroundResource(R.drawable.order_status_red);
                    holder.mAlreadyTv1.setText("已下单：" + Utils.getFormatAlreadyTime(order.mPayToNowSecond));
                    // Beyond PAY_TO_NOW_OUTTIME seconds the elapsed time is recolored. The else
                    // branch must reset the text to black, or a recycled row would stay red.
                    if (order.mPayToNowSecond > Order.PAY_TO_NOW_OUTTIME) {
                        Utils.setTextColor(holder.mAlreadyTv1, mRedColor, 4);
                    } else {
                        holder.mAlreadyTv1.setTextColor(mBlackColor);
                    }

                    holder.mBtnTxtTv.setText("马上备货");
                    break;
                }
                case OrderStatus.STATUS_WAIT_GET_ORDER:
                    holder.mAlreadyTv1.setVisibility(View.VISIBLE);
                    holder.mTipsTv.setVisibility(View.VISIBLE);

                    holder.mStatusTv.setText("抢单中");
                    holder.mStatusTv.setBackgroundResource(R.drawable.order_status_green);
                    holder.mAlreadyTv1.setText("已发布：" + Utils.getFormatAlreadyTime(order.mStartToNowSecond));
                    // Past START_TO_NOW_OUTTIME seconds, both the elapsed time and the tip switch
                    // to red with an alert message. Otherwise both are reset, to black and to
                    // gray, with the normal tip, which also undoes any red left on a reused row.
                    if (order.mStartToNowSecond > Order.START_TO_NOW_OUTTIME) {
                        Utils.setTextColor(holder.mAlreadyTv1, mRedColor, 4);
                        holder.mTipsTv.setText("超过30分钟无人接单，请人工处理！");
                        holder.mTipsTv.setTextColor(mRedColor);
                    } else {
                        holder.mAlreadyTv1.setTextColor(mBlackColor);
                        holder.mTipsTv.setText("订单外放，时效30分钟");
                        holder.mTipsTv.setTextColor(mGrayColor);
                    }
                    break;
                // Shows two elapsed times, one since publishing and one since acceptance, plus the
                // action button.
                case OrderStatus.STATUS_WAIT_ENSURE_ORDER:
                    holder.mAlreadyTv1.setVisibility(View.VISIBLE);
                    holder.mAlreadyTv2.setVisibility(View.VISIBLE);
                    holder.mBtn.setVisibility(View.VISIBLE);

                    holder.mStatusTv.setText("待确认");
                    holder.mStatusTv.setBackgroundResource(R.drawable.order_status_yellow);
                    holder.mAlreadyTv1.setText("已发布：" + Utils.getFormatAlreadyTime(order.mStartToNowSecond));
                    holder.mAlreadyTv2.setText("已接收：" + Utils.getFormatAlreadyTime(order.mReceiveToNowSecond));

                    holder.mBtnTxtTv.setText("确认配送");
                    break;
                // The tip text here is fixed and gray, but it is still set on every bind because a
                // reused row may carry the red alert text and color.
                case OrderStatus.STATUS_SENDING:
                    holder.mAlreadyTv1.setVisibility(View.VISIBLE);
                    holder.mAlreadyTv2.setVisibility(View.VISIBLE);
                    holder.mTipsTv.setVisibility(View.VISIBLE);

                    holder.mStatusTv.setText("配送中");
                    holder.mStatusTv.setBackgroundResource(R.drawable.order_status_green);
                    holder.mAlreadyTv1.setText("已接收：" + Utils.getFormatAlreadyTime(order.mReceiveToNowSecond));
                    holder.mAlreadyTv2.setText("已配送：" + Utils.getFormatAlreadyTime(order.mDeliveryToNowSecond));

                    holder.mTipsTv.setText("订单配送中，时效3小时");
                    holder.mTipsTv.setTextColor(mGrayColor);
                    break;
                // Finished orders show the receive and arrival times as stored strings rather than
                // as an elapsed time.
                case OrderStatus.STATUS_ARRIVE:
                    holder.mStartTimeTv.setVisibility(View.VISIBLE);
                    holder.mEndTimeTv.setVisibility(View.VISIBLE);

                    holder.mStatusTv.setText("已送达");
                    holder.mStatusTv.setBackgroundResource(R.drawable.order_status_gray);
                    holder.mStartTimeTv.setText("接收时间：" + order.mReceiveTime);
                    holder.mEndTimeTv.setText("送达时间：" + order.mArrivalTime);
                    break;
                // mRejectTime is shown as given, not formatted through Utils.
                case OrderStatus.STATUS_RETURNING:
                    holder.mAlreadyTv1.setVisibility(View.VISIBLE);
                    holder.mBtn.setVisibility(View.VISIBLE);

                    holder.mStatusTv.setText("退货中");
                    holder.mStatusTv.setBackgroundResource(R.drawable.order_status_yellow);
                    holder.mAlreadyTv1.setText("申请退货时间：" + order.mRejectTime);

                    holder.mBtnTxtTv.setText("处理退货");
                    break;
            }
        } else {
            switch (order.mStatus) {
                case OrderStatus.STATUS_WAIT_GET_ORDER:
                    holder.mAlreadyTv1.setVisibility(View.VISIBLE);
                    holder.mBtn.setVisibility(View.VISIBLE);

                    holder.mStatusTv.setText("可抢单");
                    holder.mStatusTv.setBackgroundResource(R.drawable.order_status_red);
                    // Only this case replaces the destination set earlier with
                    // Utils.encodeAddressInfo, so rows in this state do not show the plain
                    // destination.
                    holder.mEndLocationTv.setText(Utils.encodeAddressInfo(order.mDestination));
                    holder.mAlreadyTv1.setText("已发布：" + Utils.getFormatAlreadyTime(order.mStartToNowSecond));

                    holder.mBtnTxtTv.setText("我要抢单");
                    break;
                case OrderStatus.STATUS_WAIT_ENSURE_ORDER:
                    holder.mAlreadyTv1.setVisibility(View.VISIBLE);
                    holder.mAlreadyTv2.setVisibility(View.VISIBLE);
                    holder.mTipsTv.setVisibility(View.VISIBLE);

                    holder.mStatusTv.setText("待取货");
                    holder.mStatusTv.setBackgroundResource(R.drawable.order_status_red);
                    holder.mAlreadyTv1.setText("已发布：" + Utils.getFormatAlreadyTime(order.mStartToNowSecond));
                    holder.mAlreadyTv2.setText("已接收：" + Utils.getFormatAlreadyTime(order.mReceiveToNowSecond));

                    holder.mTipsTv.setText("已接收任务，请前往起点门店取货配送。");
                    holder.mTipsTv.setTextColor(mBlueColor);

                    break;
                case OrderStatus.STATUS_SENDING:
                    holder.mAlreadyTv1.setVisibility(View.VISIBLE);
                    holder.mAlreadyTv2.setVisibility(View.VISIBLE);
                    holder.mBtn.setVisibility(View.VISIBLE);

                    holder.mStatusTv.setText("配送中");
                    holder.mStatusTv.setBackgroundResource(R.drawable.order_status_yellow);
                    holder.mAlreadyTv1.setText("已发布：" + Utils.getFormatAlreadyTime(order.mStartToNowSecond));
                    holder.mAlreadyTv2.setText("已配送：" + Utils.getFormatAlreadyTime(order.mDeliveryToNowSecond));

                    holder.mBtnTxtTv.setText("确认送达");
                    break;
                // Abandoned orders appear only in this set of cases; they show the publish and
                // abandon times as stored strings.
                case OrderStatus.STATUS_ABANDON:
                    holder.mStartTimeTv.setVisibility(View.VISIBLE);
                    holder.mEndTimeTv.setVisibility(View.VISIBLE);

                    holder.mStatusTv.setText("已放弃");
                    holder.mStatusTv.setBackgroundResource(R.drawable.order_status_gray);
                    holder.mStartTimeTv.setText("发布时间：" + order.mStartTime);
                    holder.mEndTimeTv.setText("放弃时间：" + order.mAbandonTime);
                    break;
                case OrderStatus.STATUS_ARRIVE:
                    holder.mStartTimeTv.setVisibility(View.VISIBLE);
                    holder.mEndTimeTv.setVisibility(View.VISIBLE);

                    holder.mStatusTv.setText("已完成");
                    holder.mStatusTv.setBackgroundResource(R.drawable.order_status_green);
                    holder.mStartTimeTv.setText("发布时间：" + order.mStartTime);
                    holder.mEndTimeTv.setText("完成时间：" + order.mArrivalTime);
                    break;
            }
        }

        return convertView;
    }

    /**
     * Caches the row's child views so that findViewById runs once per inflated row; attached with
     * setTag and read back on reuse.
     */
    class ViewHolder {
        public TextView mStatusTv;
        public TextView mStartLocationTv;
        public TextView mEndLocationTv;
        public TextView mDistanceTv;
        public TextView mAlreadyTv1;
        public TextView mAlreadyTv2;
        public TextView mStartTimeTv;
        public TextView mEndTimeTv;
        public TextView mUseTimeTv;
        public TextView mTipsTv;
        public TextView mBtnTxtTv;
        public View mPriceIv;
        public LinearLayout mBtn;
    }

}
