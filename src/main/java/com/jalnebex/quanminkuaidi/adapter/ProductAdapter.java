/*
 * Lists the goods of one order; each row shows a thumbnail, a name and a quantity whose number is
 * drawn in red. The caller supplies the list with setData, and getView binds each row and asks the
 * goods item to fetch its image. The image callback may arrive after the row has been reused, so
 * the row's ImageView tag decides whether the result is still wanted.
 */
package com.jalnebex.quanminkuaidi.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.bean.OrderDetail;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.SmallImageManager;

import java.io.File;
import java.util.ArrayList;

public class ProductAdapter extends BaseAdapter {

    Context mContext;
    /**
     * Stored as passed in; null yields a count of zero.
     */
    ArrayList<OrderDetail.Goods> mProducts;
    int mRedColor;

    public ProductAdapter(Context context) {
        super();

        mContext = context;

        mRedColor = mContext.getResources().getColor(R.color.red);
    }

    public void setData(ArrayList<OrderDetail.Goods> products) {
        mProducts = products;
    }

    @Override
    public int getCount() {
        return mProducts != null ? mProducts.size() : 0;
    }

    @Override
    public OrderDetail.Goods getItem(int position) {
        return mProducts != null ? mProducts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.layout_product_list_item, null);
            holder = new ViewHolder();
            holder.mThumbIv = (ImageView) convertView.findViewById(R.id.thumb);
            holder.mNameTv = (TextView) convertView.findViewById(R.id.name);
            holder.mNumTv = (TextView) convertView.findViewById(R.id.num);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OrderDetail.Goods product = getItem(position);

        // The row's ImageView is tagged with its product, so a download that ends after the row was
        // reused for another product is dropped. A failed download leaves the default icon.
        ImageView iv = holder.mThumbIv;
        // Resetting to the default first keeps a reused row from showing the previous product's
        // picture while the new one loads.
        iv.setImageResource(R.drawable.default_icon);
        iv.setTag(product);
        product.getImage(mContext, new ServerTask.FileDownloadCallBack() {

            @Override
            public void onDownloadSuccess(File file, ServerTask.FileType fileType) {
                // This is an identity comparison: the tag must still be this exact Goods object,
                // not merely an equal one.
                if (iv.getTag() == product) {
                    iv.setImageDrawable(SmallImageManager.getInstance().loadImage(file.getAbsolutePath()));
                }
            }

            @Override
            public void onDownloadFail(File file, ServerTask.FileType fileType) {
            }
        });
        holder.mNameTv.setText(product.mName);
        holder.mNumTv.setText("数量：" + product.mNum);

        // Highlight the quantity after the 3-character label
        String tips = holder.mNumTv.getText().toString();
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(tips);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mRedColor);
        // For a quantity of 12 the text is five characters long, and the span runs from index 3 to
        // 5, covering just the two digits. The exclusive flags keep the color from spreading to
        // text inserted at either edge.
        stringBuilder.setSpan(foregroundColorSpan, 3, tips.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.mNumTv.setText(stringBuilder);

        return convertView;
    }

    /**
     * Holds the three child views, found once per inflated row.
     */
    class ViewHolder {
        ImageView mThumbIv;
        TextView mNameTv;
        TextView mNumTv;
    }

}
