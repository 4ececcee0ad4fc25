/*
 * Shows a paged, pull-to-refresh list of orders, filtered by a shop chosen from a bar of tabs and
 * by an order status taken from MainActivity. Choosing a shop or a new status resets paging and
 * calls loadMore. loadMore fetches a page with Order.getList, then either replaces the adapter's
 * data (first page) or appends to it. After the first page, the id of the last loaded order is the
 * paging cursor, and the server's paginated.more flag decides whether more pages are asked for.
 * When an order's detail screen returns a new status, that row is updated in place.
 */
package com.jalnebex.quanminkuaidi.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.activity.MainActivity;
import com.jalnebex.quanminkuaidi.activity.OrderDetailActivity;
import com.jalnebex.quanminkuaidi.activity.SearchActivity;
import com.jalnebex.quanminkuaidi.adapter.OrderListAdapter;
import com.jalnebex.quanminkuaidi.bean.Order;
import com.jalnebex.quanminkuaidi.bean.OrderStatus;
import com.jalnebex.quanminkuaidi.bean.Store;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.ServerTask.ServerCallBack;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderFragment extends BaseFragment implements OnClickListener {

	View mSearchBtn;
	PullToRefreshListView mOrderListView;
	OrderListAdapter mOrderListAdapter;
	/**
	 * Number of the next page to load; 1 means the next response replaces the list instead of
	 * extending it.
	 */
	int mCurPage = 1;
	boolean mHasMoreData = true;
	OrderStatus mCurOrderStatus;

	/**
	 * -1 means no tab chosen yet, so the first selectShopItem(0) call passes its same-index check
	 * and styles the bar.
	 */
	int mShopSelectIndex = -1;
	ArrayList<TextView> mShopListItemView;
	LinearLayout mShopLayout;

	int SELECT_COLOR, UNSELECT_COLOR, SELECT_SIZE, UNSELECT_SIZE;

	LinearLayout mTitleBtn;
	TextView mTitleTxtTv;

	/**
	 * Adapter index of the order last opened, kept so onActivityResult can patch that row.
	 */
	int mCurOptPosition = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_get_order, container, false);
		initView(view);
		initValue();
		initShop();
		// Order matters: initShop's selectShopItem(0) reaches loadMore while mCurOrderStatus is
		// still null, so that call does nothing, and the real first load comes from
		// initCurOrderStatus.
		initCurOrderStatus();
		return view;
	}
	
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden){
			// Both calls are cheap when shown again: initShop returns once the bar exists, and
			// setCurOrderStatus reloads only if MainActivity now returns a different status
			// object.
			initShop();
			initCurOrderStatus();
		}
	}

	public void initView(View view) {

		mTitleBtn = (LinearLayout) view.findViewById(R.id.title_btn);
		mTitleTxtTv = (TextView) view.findViewById(R.id.title_txt);

		mSearchBtn = view.findViewById(R.id.search_btn);

		mShopLayout = (LinearLayout) view.findViewById(R.id.shop_list);

		mOrderListView = (PullToRefreshListView) view.findViewById(R.id.order_list);
		mOrderListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshList();
			}
		});
		mOrderListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				loadMore();
			}
		});
		ListView actualListView = mOrderListView.getRefreshableView();
		mOrderListAdapter = new OrderListAdapter(getActivity());
		actualListView.setAdapter(mOrderListAdapter);

		mOrderListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list's refresh header takes position 0
				mCurOptPosition = position - 1;
				// The same offset index is later passed to updateStatus, so the header offset has
				// to be removed here.
				Order order = mOrderListAdapter.getItem(mCurOptPosition);
				Intent it = new Intent(getActivity(), OrderDetailActivity.class);
				it.putExtra("id", order.mId);
				startActivityForResult(it, REQUEST_ORDER_DETAIL);
			}
		});

		mTitleBtn.setOnClickListener(this);
		mSearchBtn.setOnClickListener(this);

	}

	public void initValue() {
		Resources res = getActivity().getResources();
		SELECT_COLOR = res.getColor(R.color.blue2);
		UNSELECT_COLOR = res.getColor(R.color.common_txt_color_000000);
		
		// Plain ints passed to setTextSize, which reads them as sp.
		SELECT_SIZE = 20;
		UNSELECT_SIZE = 17;
	}

	public void initShop() {
		// The bar is built only once; if the store list is null, nothing is built and the next
		// call tries again.
		if (mShopListItemView == null) {
			ArrayList<Store> shopList = getApp().getStoreList(getActivity());
			if (shopList != null) {
				mShopListItemView = new ArrayList<TextView>();
				int padding = getResources().getDimensionPixelOffset(R.dimen.get_order_frag_shop_bar_item_padding);

				// index 0 is the "all shops" item, the rest map to shopList
				for (int i = 0; i < shopList.size() + 1; i++) {
					TextView tv = new TextView(getActivity());
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					tv.setTag(i);
					tv.setPadding(padding, 0, padding, 0);
					if (i == 0) {
						tv.setText("全部");
					} else {
						Store shop = shopList.get(i - 1);
						tv.setText(shop.mName);
					}
					tv.setTextSize(15);
					tv.setTextColor(Color.BLACK);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					tv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int index = (Integer) v.getTag();
							selectShopItem(index);
						}
					});
					mShopListItemView.add(tv);
					
					mShopLayout.addView(tv, lp);
				}
				// Highlights "全部" and starts a reload, since mShopSelectIndex is still -1 at this
				// point.
				selectShopItem(0);
			}
		}
	}

	public void initCurOrderStatus() {
		MainActivity activity = (MainActivity) getActivity();
		OrderStatus status = activity.getCurOrderStatus();
		if (status != null) {
			setCurOrderStatus(status);
		}
	}

	public void loadMore() {
		// Does nothing until a status is known and while the server reports no further pages.
		if (mHasMoreData && mCurOrderStatus != null) {
			int shopId = -1;
			ArrayList<Store> shopList = getApp().getStoreList(getActivity());
			// Tab index k maps to shopList.get(k - 1), so tab 2 sends the second store's id; tab 0
			// leaves shopId at -1.
			if (mShopSelectIndex - 1 >= 0) {
				shopId = shopList.get(mShopSelectIndex - 1).mId;
			}
			int id = -1;
			// The first page sends id -1; later pages send the id of the adapter's last order as
			// the cursor.
			if (mCurPage > 1) {
				id = mOrderListAdapter.getLastId();
			}

			showProcessDialog("");
			Order.getList(getActivity(), shopId, mCurOrderStatus.mId,
					mCurOrderStatus.mName.equals("我抢到的") ? true : false, id, new ServerCallBack() {
						@Override
						public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
							// Ends the pull indicator and the dialog on every response, whether or
							// not it succeeds.
							mOrderListView.onRefreshComplete();
							hideProgressDialog();
							if (ServerTask.isTaskSucc(json)) {
								JSONArray data = ServerTask.getTaskJsonArrayData(json);
								try {
									JSONObject paginated = json.getJSONObject("paginated");
									mHasMoreData = paginated.getInt("more") == 1 ? true : false;
									ArrayList<Order> list = Order.decodeList(data);
									if (mCurPage == 1) {
										mOrderListAdapter.setData(list);
									} else {
										mOrderListAdapter.addData(list);
									}
									mOrderListAdapter.notifyDataSetChanged();
									// On a fresh first page, jumps back to the top of the list.
									if (mCurPage == 1) {
										mOrderListView.getRefreshableView().setSelection(0);
									}
									// Advances only after a parse succeeds, so a failed response
									// leaves the same page to be requested again.
									mCurPage++;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								String msg = ServerTask.getTaskErrMsg(json);
								showToast(msg);
							}
						}

						@Override
						public void onServerError(String errMsg) {
							mOrderListView.onRefreshComplete();
							hideProgressDialog();
							showToast(errMsg);
						}
					});
		}
	}

	/**
	 * Tapping the tab that is already selected neither restyles the bar nor reloads the list.
	 */
	public void selectShopItem(int selectIndex) {
		if (mShopSelectIndex != selectIndex) {
			mShopSelectIndex = selectIndex;
			for (int i = 0; i < mShopListItemView.size(); i++) {
				TextView tv = mShopListItemView.get(i);
				if (i == mShopSelectIndex) {
					tv.setTextColor(SELECT_COLOR);
					tv.setTextSize(SELECT_SIZE);
					tv.setBackgroundResource(R.drawable.shop_list_item_bg);
				} else {
					tv.setTextColor(UNSELECT_COLOR);
					tv.setTextSize(UNSELECT_SIZE);
					tv.setBackgroundDrawable(null);
				}
			}
			refreshList();
		}
	}

	public void showToastList() {
		MainActivity activity = (MainActivity) getActivity();
		activity.showToastList();
	}

	public void setCurOrderStatus(OrderStatus ot) {
		// Compares references, so a different object with the same status still triggers a reload.
		if (mCurOrderStatus != ot) {
			mCurOrderStatus = ot;
			mTitleTxtTv.setText(mCurOrderStatus.mName);
			refreshList();
		}
	}

	public void refreshList() {
		// Resetting both fields lets loadMore pass its guard and send cursor -1 for a fresh first
		// page.
		mHasMoreData = true;
		mCurPage = 1;
		loadMore();
	}
	
	public void goSearch(){
		Intent it = new Intent(getActivity(), SearchActivity.class);
		startActivity(it);
	}
	
	/**
	 * Request code checked in onActivityResult to recognise results from OrderDetailActivity.
	 */
	final int REQUEST_ORDER_DETAIL = 0;
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK){
			if (requestCode == REQUEST_ORDER_DETAIL){
				int id = data.getIntExtra("id", -1);
				int status = data.getIntExtra("status", -1);
				// The -1 defaults mark missing extras; the row changes only when both id and
				// status are present.
				if (id >= 0 && status >= 0){
					mOrderListAdapter.updateStatus(mCurOptPosition, id, status);
					mOrderListAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_btn:
			showToastList();
			break;
		case R.id.search_btn:
			goSearch();
			break;
		}
	}
}
