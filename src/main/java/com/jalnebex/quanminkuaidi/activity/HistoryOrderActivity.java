/*
 * Shows past orders in a pull-to-refresh list, paged by cursor. onCreate loads the first page,
 * reaching the last visible item loads the next, and pulling down calls refreshList, which resets
 * the paging state before loading again. loadMore sends -1 for the first page and otherwise the
 * last history id held by the adapter, then replaces or appends the decoded orders depending on
 * mCurPage. mHasMoreData, set from the response's paginated.more flag, blocks further requests
 * once it is not 1. Tapping an order opens OrderDetailActivity with its history id.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.adapter.OrderListAdapter;
import com.jalnebex.quanminkuaidi.bean.Order;
import com.jalnebex.quanminkuaidi.common.ServerTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryOrderActivity extends BaseActivity implements View.OnClickListener {
	
	View mBackBtn;
	TextView mTitleTv;
	
	PullToRefreshListView mOrderList;
	
	OrderListAdapter mOrderListAdapter;
	
	/**
	 * 1 means the next response replaces the list; it grows by one after each parsed page, so
	 * anything above 1 means append.
	 */
	int mCurPage = 1;

	/**
	 * Cleared when the response's more flag is not 1; only refreshList sets it back.
	 */
	boolean mHasMoreData = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_order);
		
		initView();
		initValue();
		
		loadMore();
		
	}
	
	public void initView(){
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTv = (TextView) findViewById(R.id.title_txt);
		mOrderList = (PullToRefreshListView) findViewById(R.id.order_list);
		
		mOrderList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshList();
			}
		});
		
		mOrderList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				loadMore();
			}
		});
		
		ListView actualListView = mOrderList.getRefreshableView();
		
		mOrderListAdapter = new OrderListAdapter(this);
		actualListView.setAdapter(mOrderListAdapter);
		
		mOrderListAdapter = new OrderListAdapter(this);
		mOrderList.setAdapter(mOrderListAdapter);
		
		mOrderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts one because list positions count a leading header row: position 1 is
				// adapter item 0.
				Order order = mOrderListAdapter.getItem(position - 1);
				
				Intent it = new Intent(HistoryOrderActivity.this ,OrderDetailActivity.class);
				// The history id is sent, with is_history set to true.
				it.putExtra("id", order.mHistoryId);
				it.putExtra("is_history", true);
				startActivity(it);
				
			}
		});
		
		mBackBtn.setOnClickListener(this);
		
	}
	
	public void initValue(){
		mBackBtn.setVisibility(View.VISIBLE);
		mTitleTv.setText("历史订单");
	}
	
	public void refreshList(){
		mHasMoreData = true;
		mCurPage = 1;
		loadMore();
	}
	
	public void loadMore(){
		// After the last page, scroll-to-end triggers do nothing until a refresh.
		if(!mHasMoreData){
			return;
		}
		
		// First page sends -1; later pages send the last loaded entry's history id as the cursor,
		// e.g. entries ending at id 57 send 57 for page 2.
		int id = -1;
		if(mCurPage > 1){
			id = mOrderListAdapter.getLastHistoryId();
		}
		
		showProcessDialog("");
		Order.getHistory(this, id, new ServerTask.ServerCallBack() {
			
			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				// Called in both callbacks so the pull indicator stops whether the request
				// succeeds or fails.
				mOrderList.onRefreshComplete();
				hideProgressDialog();
				if(ServerTask.isTaskSucc(json)){
					JSONArray data = ServerTask.getTaskJsonArrayData(json);
					
					try {
						JSONObject paginated = json.getJSONObject("paginated");
						mHasMoreData = paginated.getInt("more") == 1;
						
						ArrayList<Order> list = Order.decodeList(data);
						if(mCurPage == 1){
							mOrderListAdapter.setData(list);
						}else{
							mOrderListAdapter.addData(list);
						}
						mOrderListAdapter.notifyDataSetChanged();
						
						// Incremented only after a page is parsed, so a failed or unparsable
						// response leaves the next call asking for the same page.
						mCurPage++;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else{
					String msg = ServerTask.getTaskErrMsg(json);
					showToast(msg);
				}
				
			}
			
			@Override
			public void onServerError(String errMsg) {
				mOrderList.onRefreshComplete();
				hideProgressDialog();
				showToast(errMsg);
				
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_btn:
			finish();
			break;

		default:
			break;
		}
		
	}

}
