/*
 * Shows the user's points, VIP rank and progress toward the next rank, plus a paged list of point
 * rewards. initValue reads the user and rank thresholds from the app object and sizes the progress
 * bar. loadMore fetches one page at a time through Reward.getRewardList, and the list's scroll
 * listener calls it again whenever scrolling stops at the last row. The right-hand title button
 * opens the points rules page in ProtocolActivity.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.adapter.PointsListAdapter;
import com.jalnebex.quanminkuaidi.bean.RankPoint;
import com.jalnebex.quanminkuaidi.bean.Reward;
import com.jalnebex.quanminkuaidi.bean.User;
import com.jalnebex.quanminkuaidi.common.ServerTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLevelActivity extends BaseActivity implements View.OnClickListener{

	View mBackBtn;
	TextView mTitleTv;
	TextView mRightTxtBtnTv;
	
	TextView mPointsTv, mLevelTv;
	ProgressBar mProgressBar;
	
	ListView mPointsList;
	PointsListAdapter mPointsListAdapter;
	
	/**
	 * mCurPage is the next page to request. mHasMoreData follows the server's "more" flag, and
	 * mLastVisibleIndex is updated by onScroll for the idle check.
	 */
	int mCurPage=1;
	boolean mHasMoreData = true;
	int mLastVisibleIndex=-1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_level);
		
		initView();
		initValue();
		loadMore();
	}

	public void initView() {

		mBackBtn = findViewById(R.id.back_btn);
		mTitleTv = (TextView) findViewById(R.id.title_txt);

		mRightTxtBtnTv = (TextView) findViewById(R.id.right_txt_btn);
		
		mPointsTv=(TextView) findViewById(R.id.points);
		mLevelTv=(TextView) findViewById(R.id.level);
		mProgressBar =(ProgressBar) findViewById(R.id.progress_bar);
		
		mPointsList = (ListView) findViewById(R.id.points_list);
		mPointsListAdapter =new PointsListAdapter(this);
		mPointsList.setAdapter(mPointsListAdapter);
		mPointsList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Loads the next page only when scrolling stops with the last adapter row on
					// screen. For example, with 20 rows and rows 15 to 19 visible, the last
					// visible index is 19, which equals 19.
					int itemsLastIndex = mPointsListAdapter.getCount() - 1; 
					if(mLastVisibleIndex==itemsLastIndex)
						loadMore();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
				mLastVisibleIndex=firstVisibleItem+visibleItemCount-1;
			}
		});
		
		mBackBtn.setOnClickListener(this);
		mRightTxtBtnTv.setOnClickListener(this);
	}
	
	public void initValue(){
		mBackBtn.setVisibility(View.VISIBLE);
		mRightTxtBtnTv.setVisibility(View.VISIBLE);
		mTitleTv.setText("我的快递等级");
		mRightTxtBtnTv.setText("积分细则");
		
		// mMyInfo's fields are read directly, so it must be set before this screen opens.
		User user =getApp().mMyInfo;
		mPointsTv.setText("当前积分："+user.mExpressPoints+"分");
		mLevelTv.setText("会员等级：VIP"+user.mExpressRank);
		
		ArrayList<RankPoint> rpList = getApp().mRankPointList;
		if(rpList!=null){
			// Assumes rpList is sorted by ascending mPoint. startPoint becomes the highest
			// threshold not above the user's points, and endPoint the first threshold above them.
			// Example: thresholds 0, 100, 300 with 150 points give start 100, end 300, max 200,
			// progress 50.
			int startPoint=0, endPoint=0;
			for (int i=0; i< rpList.size(); i++) {
				RankPoint rp = rpList.get(i);
				if(user.mExpressPoints>=rp.mPoint){
					startPoint=rp.mPoint;
				}else{
					if(endPoint==0){
						endPoint=rp.mPoint;
						break;
					}
				}
			}
			// endPoint stays 0 when no threshold is above the user's points, and the bar then
			// shows no progress.
			if(endPoint>0){
				int totalPoint = endPoint-startPoint;
				int myPoint = user.mExpressPoints-startPoint;
				mProgressBar.setMax(totalPoint);
				mProgressBar.setProgress(myPoint);
			}else{
				//封顶了
				mProgressBar.setProgress(0);
			}
		}else{
			mProgressBar.setProgress(0);
		}
	}
	
	public void loadMore(){
		// Once the server reports no more pages, further calls send no request.
		if(mHasMoreData){
			showProcessDialog("");
			Reward.getRewardList(this, mCurPage, new ServerTask.ServerCallBack() {
				@Override
				public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
					hideProgressDialog();
					if (ServerTask.isTaskSucc(json)) {
						JSONArray data = ServerTask.getTaskJsonArrayData(json);
						try {
							// If "paginated" is missing, org.json throws here, so the list is not
							// updated and the page does not advance.
							JSONObject paginated = json.getJSONObject("paginated");
							mHasMoreData = paginated.getInt("more") == 1;

							ArrayList<Reward> list = Reward
									.decodeList(data);
							// Page 1 replaces the adapter data and scrolls to the top, while later
							// pages are appended.
							if(mCurPage==1){
								mPointsListAdapter.setData(list);
							}else{
								mPointsListAdapter.addData(list);
							}
							
							mPointsListAdapter.notifyDataSetChanged();
							if(mCurPage ==1){
								mPointsList.setSelection(0);
							}
							// Advances only after a page is parsed, so a failed or rejected
							// request is retried for the same page.
							mCurPage++;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					} else{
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
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.back_btn:
			finish();
			break;
		case R.id.right_txt_btn:
			Intent it = new Intent(this, ProtocolActivity.class);
			it.putExtra("protocol_type", ProtocolActivity.PROTOCOL_POINTS_DETAIL);
			startActivity(it);
			break;
		}
	}
	
}
