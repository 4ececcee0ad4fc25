/*
 * Hosts three bottom tabs, the home page, the order list and my info, as fragments in one
 * container, and a drop-down list of order statuses that picks what the order-list fragment shows.
 * clickBottomBtn hides the current tab's fragment and shows the chosen one, creating each fragment
 * on first use. initToastList builds the status entries from the app's login and store flags, and
 * clickToastPosition or goTargetOrderStatus choose one and pass it to the order fragment. A bound
 * UpdateStatusNumService reports per-status counts through OnUpdateListener, and those counts go
 * to both the status list and the home fragment.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.UpdateStatusNumService;
import com.jalnebex.quanminkuaidi.adapter.ToastListAdapter;
import com.jalnebex.quanminkuaidi.bean.OrderStatus;
import com.jalnebex.quanminkuaidi.fragment.GetOrderFragment;
import com.jalnebex.quanminkuaidi.fragment.HomePageFragment;
import com.jalnebex.quanminkuaidi.fragment.MyInfoFragment;

import java.util.ArrayList;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener{
	/**
	 * Holds the most recently created instance, assigned in onCreate and cleared in onDestroy.
	 */
	public static MainActivity mInstance = null;
	
	ImageView mHomePageBtn, mMyInfoBtn;
	RelativeLayout mGetOrderListBtn;
	ListView mToastListView;
	ToastListAdapter mToastListAdapter;
	RelativeLayout mToastLayout;
	
	HomePageFragment mHomePageFragment;
	GetOrderFragment mGetOrderListFragment;
	MyInfoFragment mMyInfoFragment;
	FragmentManager mFragmentManager;
	
	final int BTN_HOME_PAGE = 0;
	final int BTN_MY_INFO = 1;
	final int BTN_GET_ORDER_LIST = 2;
	/**
	 * Starts at -1, which matches no tab constant, so the first clickBottomBtn call hides nothing
	 * and always runs.
	 */
	int mCurSelectedBtn = -1;
	
	ArrayList<OrderStatus> mOrderStatusList;

	boolean mIsBind = false;
	UpdateStatusNumService mUpdateService = null;
	/**
	 * bindService connects asynchronously, so mUpdateService stays null until onServiceConnected
	 * runs, and every use of it checks for null.
	 */
	public ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			mUpdateService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mUpdateService = ((UpdateStatusNumService.SimpleBinder) service)
					.getService();
			// Each count update goes to the status-list adapter and to the home fragment's
			// shortcut numbers, and either target is skipped while it is still null.
			mUpdateService.setOnUpdateListener(new OnUpdateListener() {
				@Override
				public void onStatusUpdate(
						ArrayList<OrderStatus> orderStatusList) {
					if (mToastListAdapter!=null) {
						mToastListAdapter.updateStatusCount(orderStatusList);
						mToastListAdapter.notifyDataSetChanged();
					}
					
					if(mHomePageFragment!=null){
						mHomePageFragment.updateShortCutNum(orderStatusList);
					}
					
				}
			});
		}

	};
	public static interface OnUpdateListener {
		public void onStatusUpdate(
				ArrayList<OrderStatus> orderStatusList);
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		mInstance = this;

		initView();
		
		mFragmentManager = getSupportFragmentManager();
		
		// Runs before the service is bound, so the count refresh at the end of clickBottomBtn is
		// skipped on this first call.
		clickBottomBtn(BTN_HOME_PAGE);
		
		bindService(new Intent(this, UpdateStatusNumService.class),
				mServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Set right after the request so onDestroy pairs this bind with exactly one unbindService.
		mIsBind = true;
	}
	
	public void initView(){
		mHomePageBtn = (ImageView) findViewById(R.id.btn1);
		mMyInfoBtn = (ImageView) findViewById(R.id.btn2);
		mGetOrderListBtn =(RelativeLayout) findViewById(R.id.mid_btn);
		
		mToastLayout =(RelativeLayout) findViewById(R.id.toast_layout);
		mToastListView=(ListView) findViewById(R.id.toast_list);
		mToastListAdapter=new ToastListAdapter(this);
		mToastListView.setAdapter(mToastListAdapter);
		mToastListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				clickToastPosition(position);
			}
		});
		
		mHomePageBtn.setOnClickListener(this);
		mMyInfoBtn.setOnClickListener(this);
		mGetOrderListBtn.setOnClickListener(this);
		mToastLayout.setOnClickListener(this);
	}
	
	/**
	 * Rebuilds the home shortcuts and the status list, because which entries exist depends on
	 * mIsLogin and mIsStore.
	 */
	public void updateWhenLoginStatusChange(){
		if(mHomePageFragment!=null){
			mHomePageFragment.initShortCutItem();
		}
		
		initToastList();
	}
	
	public void goHomePage(){
		clickBottomBtn(BTN_HOME_PAGE);
	}
	
	public void initToastList(){
		Log.e("kke", "initToastList");
		// A fresh list each time, so entries from an earlier login state are dropped. Index 0 is
		// the STATUS_WAIT_GET_ORDER entry for users who are logged out or not stores, and the
		// STATUS_ALL entry for stores.
		mOrderStatusList =new ArrayList<OrderStatus>();
		if(!getApp().mIsLogin){
			mOrderStatusList.add(new OrderStatus(OrderStatus.STATUS_WAIT_GET_ORDER, "抢单大厅", 0));
		}else if(!getApp().mIsStore){
			mOrderStatusList.add(new OrderStatus(OrderStatus.STATUS_WAIT_GET_ORDER, "抢单大厅", 0));
			mOrderStatusList.add(new OrderStatus(OrderStatus.STATUS_ALL, "我抢到的", 0));
		}else{
			mOrderStatusList.add(new OrderStatus(OrderStatus.STATUS_ALL, "全部", 0));

			ArrayList<OrderStatus> list=getApp().getOrderStatusList(this);
			Log.e("kke", "list = "+list);
			if(list!=null){
				mOrderStatusList.addAll(list);
				
				// drop status 5 and move status 4 to the end
				OrderStatus arriveOrderStatus=null;
				// Walks backward so removing an item does not shift the indices still to be
				// visited. For example, with ids [all, 1, 4, 5], index 3 (5) is removed, then
				// index 2 (4) is taken out and appended, which gives [all, 1, 4].
				for (int i=mOrderStatusList.size()-1; i>=0; i--) {
					if(mOrderStatusList.get(i).mId == OrderStatus.STATUS_ABANDON){
						mOrderStatusList.remove(i);
					}else if(mOrderStatusList.get(i).mId == OrderStatus.STATUS_ARRIVE){
						arriveOrderStatus = mOrderStatusList.remove(i);
					}
				}
				if(arriveOrderStatus!=null){
					mOrderStatusList.add(arriveOrderStatus);
				}
			}
		}
		
		mToastListAdapter.setData(mOrderStatusList);
		mToastListAdapter.notifyDataSetChanged();
		// Pushes the adapter's current item to the order fragment so it follows the rebuilt list.
		setCurOrderStatus();
	}
	
	public void updateStatusCount(int curStatusId){
		mToastListAdapter.updateStatus(curStatusId);
		mToastListAdapter.notifyDataSetChanged();
	}
	
	public void showToastList(){	
		mToastLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Selects the entry, tells the order fragment about it, then hides the drop-down.
	 */
	public void clickToastPosition(int position){
		mToastListAdapter.setSelectIndex(position);
		mToastListAdapter.notifyDataSetChanged();
		setCurOrderStatus();
		mToastLayout.setVisibility(View.GONE);
	}
	
	/**
	 * The positions are indices into the list built by initToastList. For non-store users, 0 is
	 * the STATUS_WAIT_GET_ORDER entry and 1 is the STATUS_ALL entry. After selecting, this
	 * switches to the order-list tab.
	 */
	public void goTargetOrderStatus(int status){
		if(getApp().mIsStore){
			switch (status) {
			case OrderStatus.STATUS_WAIT_STOCK_UP:
				clickToastPosition(1);
		       break;
			case OrderStatus.STATUS_WAIT_GET_ORDER:
				clickToastPosition(2);
		       break;
			case OrderStatus.STATUS_WAIT_ENSURE_ORDER:
				clickToastPosition(3);
		       break;
			case OrderStatus.STATUS_SENDING:
				clickToastPosition(4);
		       break;
			default:
				break;
			}
		}else{
			if(status==OrderStatus.STATUS_WAIT_GET_ORDER){
				clickToastPosition(0);
			}else{
				clickToastPosition(1);
			}
		}
		
		clickBottomBtn(BTN_GET_ORDER_LIST);
	}
	
	public OrderStatus getCurOrderStatus(){
		return mToastListAdapter.getCurItem();
	}
	
	public void setCurOrderStatus(){
		// The order fragment is created only when its tab is first shown, so before that the
		// selection lives only in the adapter.
		if(mGetOrderListFragment!=null)
			mGetOrderListFragment.setCurOrderStatus(mToastListAdapter.getCurItem());
	}
	
	/**
	 * Fragments are added once and then only hidden or shown, so each tab keeps its state across
	 * switches. Choosing the tab that is already selected does nothing.
	 */
	public void clickBottomBtn(int btnIndex){
		if(mCurSelectedBtn != btnIndex){
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			
			switch(mCurSelectedBtn)
			{
			case BTN_HOME_PAGE:
				if( mHomePageFragment!= null ){
					ft.hide( mHomePageFragment);
				}
				mHomePageBtn.setImageResource(R.drawable.home_page_tab_unselector);
				break;
			case BTN_MY_INFO:
				if( mMyInfoFragment!= null ){
					ft.hide( mMyInfoFragment);
				}
				mMyInfoBtn.setImageResource(R.drawable.my_info_tab_unselector);
				break;
			case BTN_GET_ORDER_LIST:
				if( mGetOrderListFragment!= null ){
					ft.hide( mGetOrderListFragment);
				}
				
				break;
			}
	
			mCurSelectedBtn = btnIndex;
			switch(mCurSelectedBtn)
			{
			case BTN_HOME_PAGE:
				if( mHomePageFragment == null ){
					mHomePageFragment = new HomePageFragment();
					ft.add(R.id.content,  mHomePageFragment);
				}
				ft.show( mHomePageFragment );
				mHomePageBtn.setImageResource(R.drawable.home_page_tab_selector);
				break;
			case BTN_MY_INFO:
				if( mMyInfoFragment == null ){
					mMyInfoFragment = new MyInfoFragment();
					ft.add(R.id.content, mMyInfoFragment);
				}
				
				ft.show( mMyInfoFragment  );
				mMyInfoBtn.setImageResource(R.drawable.my_info_tab_selector);
				break;
			case BTN_GET_ORDER_LIST:
				if( mGetOrderListFragment == null ){
					mGetOrderListFragment = new GetOrderFragment();
					ft.add(R.id.content,  mGetOrderListFragment);
				}
				ft.show( mGetOrderListFragment );
				
				break;
			}
	
			ft.commit(); 	
			
			// Returning to the home tab asks the service to refresh the counts, and the refresh
			// arrives through the listener set in onServiceConnected.
			if(mCurSelectedBtn == BTN_HOME_PAGE && mUpdateService!=null){
				mUpdateService.updateStatusCount(false);
			}
		}
	}
	long preKeyBackTime=0;
	long FINISH_TIME_SPACE=1000;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			long cur=System.currentTimeMillis();
			// Two back presses less than FINISH_TIME_SPACE apart close the activity. For example,
			// presses at 5000 ms and 5600 ms differ by 600 ms, so the second one finishes. The
			// first press ever compares against 0, so it only shows the toast.
			if(cur-preKeyBackTime<FINISH_TIME_SPACE){
				finish();
			}else{
				showToast("再按一次退出程序");
			}
			preKeyBackTime=cur;
			// The back key is always consumed here, so the default back handling never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn1:
			
			clickBottomBtn(BTN_HOME_PAGE);
			break;
		case R.id.btn2:
			clickBottomBtn(BTN_MY_INFO);		
			break;
		case R.id.mid_btn:			
			clickBottomBtn(BTN_GET_ORDER_LIST);
			break;
		case R.id.toast_layout:
			mToastLayout.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mInstance == this) {
			mInstance = null;
		}
		if (mIsBind) {
			unbindService(mServiceConnection);
			mIsBind = false;
		}
	}

}
