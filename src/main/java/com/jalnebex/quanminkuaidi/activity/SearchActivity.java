package com.jalnebex.quanminkuaidi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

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

/**
 * Searches the orders by keyword, paged with the last order id as the cursor.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {

	View mBackBtn;
	EditText mKeywordEt;
	View mSearchBtn;
	PullToRefreshListView mOrderList;
	OrderListAdapter mOrderListAdapter;

	String mKeyword;
	int mCurPage = 1;
	boolean mHasMoreData = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		mBackBtn = findViewById(R.id.back_btn);
		mKeywordEt = (EditText) findViewById(R.id.keyword_et);
		mSearchBtn = findViewById(R.id.search_btn);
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
		mOrderListAdapter = new OrderListAdapter(this);
		mOrderList.getRefreshableView().setAdapter(mOrderListAdapter);
		mOrderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list's refresh header takes position 0
				Order order = mOrderListAdapter.getItem(position - 1);
				Intent it = new Intent(SearchActivity.this, OrderDetailActivity.class);
				it.putExtra("id", order.mId);
				startActivity(it);
			}
		});

		mBackBtn.setOnClickListener(this);
		mSearchBtn.setOnClickListener(this);
	}

	public void search() {
		String keyword = mKeywordEt.getText().toString().trim();
		if (TextUtils.isEmpty(keyword)) {
			showToast("请输入搜索关键字");
			return;
		}
		mKeyword = keyword;
		refreshList();
	}

	public void refreshList() {
		mHasMoreData = true;
		mCurPage = 1;
		loadMore();
	}

	public void loadMore() {
		if (!mHasMoreData || mKeyword == null) {
			mOrderList.onRefreshComplete();
			return;
		}
		int id = -1;
		if (mCurPage > 1) {
			id = mOrderListAdapter.getLastId();
		}

		showProcessDialog("");
		Order.search(this, mKeyword, id, new ServerTask.ServerCallBack() {

			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				mOrderList.onRefreshComplete();
				hideProgressDialog();
				if (ServerTask.isTaskSucc(json)) {
					JSONArray data = ServerTask.getTaskJsonArrayData(json);
					try {
						JSONObject paginated = json.getJSONObject("paginated");
						mHasMoreData = paginated.getInt("more") == 1;
						ArrayList<Order> list = Order.decodeList(data);
						if (mCurPage == 1) {
							mOrderListAdapter.setData(list);
						} else {
							mOrderListAdapter.addData(list);
						}
						mOrderListAdapter.notifyDataSetChanged();
						if (list.size() == 0 && mCurPage == 1) {
							showToast("没有找到相关订单");
						}
						mCurPage++;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					showToast(ServerTask.getTaskErrMsg(json));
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
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.search_btn:
			search();
			break;
		}
	}
}
