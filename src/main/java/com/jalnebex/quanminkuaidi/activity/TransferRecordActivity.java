/*
 * Paged list of withdrawal records, with the balance, account phone and service phone shown above
 * it. onCreate binds the views, fills the header from getApp() and requests page 1. When scrolling
 * stops on the last row, the list's scroll listener asks for the next page. The listener and the
 * server callback in loadMore share mCurPage, mHasMoreData and mLastVisibleIndex; the callback
 * replaces or appends adapter data and then moves to the next page.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.adapter.TransferRecordListAdapter;
import com.jalnebex.quanminkuaidi.bean.Balance;
import com.jalnebex.quanminkuaidi.bean.Config;
import com.jalnebex.quanminkuaidi.common.ServerTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现记录Activity
 *
 */
public class TransferRecordActivity extends BaseActivity implements View.OnClickListener{

	/** 返回按钮 **/
	View mBackBtn;
	
	/** 标题文本 **/
	TextView mTitleTv;
	
	/** 余额 **/
	TextView mBalanceTv;
	/** 账户 **/
	TextView mUserTv;
	/** 客服电话 **/
	TextView mCsPhoneTv;
	
	/** 提现记录列表 **/
	ListView mTransferRecordList;
	/**
	 * Holds every loaded page in order: page 1 replaces its data and later pages are appended to
	 * it.
	 */
	TransferRecordListAdapter mTransferRecordListAdapter;
	
	/** 当前页 **/
	int mCurPage = 1;
	/** 是否有更多的数据 **/
	boolean mHasMoreData = true;
	/** 曾经可见的最后一项索引  **/
	int mLastVisibleIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer_record);
		
		initView();
		initValue();
		
		loadMore();
	}
	
	public void initView(){
	
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTv = (TextView) findViewById(R.id.title_txt);
		mBalanceTv = (TextView) findViewById(R.id.balance);
		mUserTv = (TextView) findViewById(R.id.user);
		mCsPhoneTv = (TextView) findViewById(R.id.cs_phone);
		
		/** 提现记录列表 **/
		mTransferRecordList = (ListView) findViewById(R.id.transfer_record_list);
		mTransferRecordListAdapter = new TransferRecordListAdapter(this);
		mTransferRecordList.setAdapter(mTransferRecordListAdapter);
		mTransferRecordList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ){
					// Example: with 20 rows loaded the last index is 19, so a load starts only if
					// the last visible row recorded in onScroll was 19.
					int itemsLastIndex = mTransferRecordListAdapter.getCount() - 1;
					if( mLastVisibleIndex == itemsLastIndex ){
						loadMore();
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Index of the bottom visible row; for example, first row 10 with 5 rows visible
				// gives 14.
				mLastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
		
		mBackBtn.setOnClickListener(this);
	}
	
	public void initValue(){
		mBackBtn.setVisibility(View.VISIBLE);
		mTitleTv.setText("提现记录");
		
		// Reads getApp().mMyInfo directly, so the user info must already be loaded when this
		// screen opens.
		mBalanceTv.setText("余额：￥" + getApp().mMyInfo.mExpressMoney);
		mUserTv.setText("账户：" + getApp().mMyInfo.mPhone);
		
		Config config = getApp().getConfig(this);
		// With no config or an empty phone, the service-phone row keeps its layout text.
		if (config != null && !TextUtils.isEmpty(config.mServicePhone)) {
			mCsPhoneTv.setText("客服电话：" + config.mServicePhone);
		}
	}
	
	public void loadMore(){
		// Once the server reports no more pages, later calls do nothing and show no dialog.
		if( mHasMoreData ){
			showProcessDialog("");
			Balance.getTransferRecord(this, mCurPage, new ServerTask.ServerCallBack() {
				
				@Override
				public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
					hideProgressDialog();
					if( ServerTask.isTaskSucc(json) ){
						JSONArray data = ServerTask.getTaskJsonArrayData(json);
						try {
							JSONObject paginated = json.getJSONObject("paginated");
							// The server's paginated.more flag decides whether later scrolls fetch
							// again; any value other than 1 stops paging.
							mHasMoreData = paginated.getInt("more") == 1;
							
							ArrayList<Balance.TransferRecord> list = Balance.TransferRecord.decodeList(data);
							
							if( mCurPage == 1 ){
								mTransferRecordListAdapter.setData(list);
							}else{
								mTransferRecordListAdapter.addData(list);
							}
							mTransferRecordListAdapter.notifyDataSetChanged();
							
							if( mCurPage == 1 ){
								mTransferRecordList.setSelection(0);
							}
							
							// Advanced only after a page is parsed, so a JSON error leaves the
							// same page to be requested on the next scroll.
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
					hideProgressDialog();
					showToast(errMsg);
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn :
			finish();
			break;
		default:
			break;
		}
	}
	
}
