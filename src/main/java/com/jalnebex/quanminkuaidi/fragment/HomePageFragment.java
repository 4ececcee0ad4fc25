/*
 * Shows the home screen: a title bar, an auto-sliding ad carousel with one indicator dot per ad,
 * and six shortcut tiles whose icons, labels, badge counts and click targets depend on the app's
 * store and login flags. onCreateView inflates the layout, wires views in initView, then runs
 * initData, which checks for a required update and requests the ad list. When ads arrive, the
 * adapter gets the list and setAdViewPagerData builds the dots and starts a Handler loop that
 * moves the pager forward every five seconds until onDestroyView removes the pending message. Tile
 * labels and badges are set through the public initShortCutItem and updateShortCutNum, which
 * nothing in this class calls itself.
 */
package com.jalnebex.quanminkuaidi.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.activity.HistoryOrderActivity;
import com.jalnebex.quanminkuaidi.activity.MainActivity;
import com.jalnebex.quanminkuaidi.activity.ProtocolActivity;
import com.jalnebex.quanminkuaidi.bean.OrderStatus;
import com.jalnebex.quanminkuaidi.bean.TopAd;
import com.jalnebex.quanminkuaidi.bean.Version;
import com.jalnebex.quanminkuaidi.common.ActivityUtils;
import com.jalnebex.quanminkuaidi.common.BigImageManager;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.Utils;
import com.jalnebex.quanminkuaidi.view.MyViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the six tiles and the title's right button, so onClick
 * dispatches on the clicked view's id.
 */
public class HomePageFragment extends BaseFragment implements View.OnClickListener {
	TextView mTitleTxtTv;
	TextView mTitleRightBtn;
	
	MyViewPager mAdViewPager;
	LinearLayout mAdPointLayout;
	/**
	 * Pool of ad ImageViews that destroyItem returns and instantiateItem reuses, so scrolling
	 * through the endless pager does not keep creating views.
	 */
	ArrayList<ImageView> mAdViews = new ArrayList<ImageView>();
	/**
	 * One dot per real ad, rebuilt by setAdViewPagerData and recoloured by AdPageChangeListener.
	 */
	ArrayList<View> mAdPoints = new ArrayList<View>();
	AdPageAdapter mAdPageAdapter;
	
	/**
	 * Parallel arrays indexed 0 to 5 by tile position, filled in initView. Index i matches layout
	 * id shortcut_item(i+1).
	 */
	TextView[] mShortCutName;
	TextView[] mShortCutNum;
	View[] mShortCutImage;
	
	int mSelectedPointRes = R.drawable.home_page_ad_point_selected;
	int mUnselectedPointRes = R.drawable.home_page_ad_point_unselected;
	
	/**
	 * Message code for the auto-slide loop. The delay is in milliseconds, so pages change every 5
	 * seconds.
	 */
	final int MSG_SLIDE_PAGE = 0;
	final int SLIDE_PAGE_DELAY = 5000;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("kke", "HomePageFragment onCreateView");
		
		View view = inflater.inflate(R.layout.fragment_home_page, container,false);
		// initView must run before initData, because the ad callback writes into mAdPageAdapter
		// and mAdPointLayout, which initView creates.
		initView(view);
		initData();
		
		((MainActivity)getActivity()).updateWhenLoginStatusChange();
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The slide loop belongs to this view; onCreateView starts it again with the ads.
		mHandler.removeMessages(MSG_SLIDE_PAGE);
	}
	
	public void initView(View view) {
		mTitleTxtTv = (TextView) view.findViewById(R.id.title_txt);
		mTitleRightBtn = (TextView) view.findViewById(R.id.right_btn);
		
		mAdViewPager = (MyViewPager) view.findViewById(R.id.ad_pager);
		mAdPointLayout = (LinearLayout) view.findViewById(R.id.ad_point_layout);
		
		// Six tiles. onClick switches on the same shortcut_item1 to shortcut_item6 ids, and
		// initShortCutItem fills indices 0 to 5.
		final int SHORT_CUT_ITEM_NUM = 6;
		RelativeLayout[] shortCutItem = new RelativeLayout[SHORT_CUT_ITEM_NUM];
		mShortCutName = new TextView[shortCutItem.length];
		mShortCutNum = new TextView[shortCutItem.length];
		mShortCutImage = new View[shortCutItem.length];
		
		shortCutItem[0] = (RelativeLayout) view.findViewById(R.id.shortcut_item1);
		shortCutItem[1] = (RelativeLayout) view.findViewById(R.id.shortcut_item2);
		shortCutItem[2] = (RelativeLayout) view.findViewById(R.id.shortcut_item3);
		shortCutItem[3] = (RelativeLayout) view.findViewById(R.id.shortcut_item4);
		shortCutItem[4] = (RelativeLayout) view.findViewById(R.id.shortcut_item5);
		shortCutItem[5] = (RelativeLayout) view.findViewById(R.id.shortcut_item6);
		
		// Every tile uses the same child ids, so each lookup is scoped to its own tile view.
		for(int i = 0; i < shortCutItem.length; i++) {
			mShortCutName[i] = (TextView) shortCutItem[i].findViewById(R.id.shortcut_name);
			mShortCutNum[i] = (TextView) shortCutItem[i].findViewById(R.id.shortcut_num);
			mShortCutImage[i] = shortCutItem[i].findViewById(R.id.shortcut_image);
		}
		
		// 广告
		mAdPageAdapter = new AdPageAdapter();
		mAdViewPager.setAdapter(mAdPageAdapter);
		// The page-change listener only recolours the indicator dots.
		mAdViewPager.addOnPageChangeListener(new AdPageChangeListener());
		
		mTitleTxtTv.getPaint().setFakeBoldText(true);
		
		for(int i = 0; i < shortCutItem.length; i++) {
			shortCutItem[i].setOnClickListener(this);
		}

		mTitleRightBtn.setOnClickListener(this);
		
		
		
	}
	
	public void initData() {
		// A stored need_update flag means a required minimum version was recorded earlier. If the
		// installed versionCode is 12 and min_version is 12 or less, the flag is cleared and no
		// server check runs this time. If min_version is 13, the dialog is built from stored
		// values with no network call.
		boolean needUpdate = Utils.spLoadBoolean(getActivity(), "need_update");
		if(needUpdate) {
			int minVersion = Utils.spLoadInt(getActivity(), "min_version");
			PackageInfo curVersionInfo = Utils.getPackageInfo(getActivity());
			if(curVersionInfo.versionCode >= minVersion) {
				Utils.spSaveBoolean(getActivity(), "need_update", false);
			}
			else {
				String url = Utils.spLoadString(getActivity(), "update_url");
				Version versionInfo = new Version(minVersion, minVersion+1, url);
				Utils.showVersionDialog(getActivity(), versionInfo, curVersionInfo, false);
			}
		}
		else {
			// No stored flag, so the server is asked for version information.
			getUpdate();
		}
		
		
		// Ads are requested whichever update branch ran.
		getTopAd();
	}
	
	public void getTopAd() {
		TopAd.getTopAdList(getActivity(), new ServerTask.ServerCallBack() {
			
			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				// An empty ad list changes nothing. The adapter's data stays null, so getCount
				// stays 0 and no dots appear.
				if(ServerTask.isTaskSucc(json)) {
					JSONArray data = ServerTask.getTaskJsonArrayData(json);
					ArrayList<TopAd> list = TopAd.decodeList(data);
					if(list.size() > 0) {
						// The order matters: the data must be set before notifyDataSetChanged and
						// before setAdViewPagerData, which sizes the dots from getRealCount and
						// moves the pager.
						mAdPageAdapter.setData(list);
						mAdPageAdapter.notifyDataSetChanged();
						setAdViewPagerData();
					}
				}
				else {
					String msg = ServerTask.getTaskErrMsg(json);
					showToast(msg);
				}
			}
			
			@Override
			public void onServerError(String errMsg) {
				showToast(errMsg);
			}
		});
	}
	
	public void setAdViewPagerData() {
		// Dot size and side margins, converted to pixels.
		int pointerLen = getResources().getDimensionPixelOffset(R.dimen.home_page_frag_ad_point_len);
		int pointerMargin = getResources().getDimensionPixelOffset(R.dimen.home_page_frag_ad_point_margin);
		
		mAdPoints = new ArrayList<View>();
		for(int i = 0; i < mAdPageAdapter.getRealCount(); i++) {
			View v = new View(getActivity());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pointerLen, pointerLen);
			lp.leftMargin = pointerMargin;
			lp.rightMargin = pointerMargin;
			v.setLayoutParams(lp);
			
			mAdPoints.add(v);
			// Dot 0 starts selected because the starting item maps to ad 0. With 3 ads the pager
			// starts at 300000, and 300000 % 3 = 0.
			if(i == 0) {
				v.setBackgroundResource(mSelectedPointRes);
			}
			else{
				v.setBackgroundResource(mUnselectedPointRes);
			}
			mAdPointLayout.addView(v);
		}
		
		// With several ads, the pager starts deep inside the Integer.MAX_VALUE range so the user
		// can also swipe backwards, and the slide loop is started. A single ad never slides.
		if(mAdPageAdapter.getRealCount() > 1) {
			mAdViewPager.setCurrentItem(mAdPageAdapter.getRealCount()*100000);
			mHandler.sendEmptyMessageDelayed(MSG_SLIDE_PAGE, SLIDE_PAGE_DELAY);
		}
		else {
			// With one ad getCount is 1, so ViewPager clamps this item to index 0.
			mAdViewPager.setCurrentItem(1);
		}
	}
	
	/**
	 * Store mode shows four order-status tiles. Otherwise the tiles are three order-status tiles
	 * and the order history. Tiles 4 and 5 are the same in both modes. Every badge is then reset
	 * to 0, which hides it.
	 */
	public void initShortCutItem() {
		if(getApp().mIsStore) {
			mShortCutImage[0].setBackgroundResource(R.drawable.home_page_wait_for_stock_selector);
			mShortCutImage[1].setBackgroundResource(R.drawable.home_page_get_order_selector);
			mShortCutImage[2].setBackgroundResource(R.drawable.home_page_wait_ensure_send_selector);
			mShortCutImage[3].setBackgroundResource(R.drawable.home_page_sending_selector);
			mShortCutImage[4].setBackgroundResource(R.drawable.home_page_protocol_selector);
			mShortCutImage[5].setBackgroundResource(R.drawable.home_page_ask_cs_selector);
			
			mShortCutName[0].setText("待备货");
			mShortCutName[1].setText("未被抢单");
			mShortCutName[2].setText("待确认配送");
			mShortCutName[3].setText("配送中");
			mShortCutName[4].setText("新手必读");
			mShortCutName[5].setText("询问客服");
		}
		else {
			mShortCutImage[0].setBackgroundResource(R.drawable.home_page_get_order_selector);
			mShortCutImage[1].setBackgroundResource(R.drawable.home_page_wait_ensure_send_selector);
			mShortCutImage[2].setBackgroundResource(R.drawable.home_page_sending_selector);
			mShortCutImage[3].setBackgroundResource(R.drawable.home_page_history_order_selector);
			mShortCutImage[4].setBackgroundResource(R.drawable.home_page_protocol_selector);
			mShortCutImage[5].setBackgroundResource(R.drawable.home_page_ask_cs_selector);
			
			mShortCutName[0].setText("可抢单");
			mShortCutName[1].setText("待确认配送");
			mShortCutName[2].setText("配送中");
			mShortCutName[3].setText("历史订单");
			mShortCutName[4].setText("新手必读");
			mShortCutName[5].setText("询问客服");
		}
		updateShortCutNum(0, 0);
		updateShortCutNum(1, 0);
		updateShortCutNum(2, 0);
		updateShortCutNum(3, 0);
		updateShortCutNum(4, 0);
		updateShortCutNum(5, 0);
		
	}
	
	/**
	 * Maps each status id to a tile index for the current mode. In store mode, four statuses fill
	 * tiles 0 to 3. When logged in, three statuses fill tiles 0 to 2. When logged out, only
	 * wait-get-order fills tile 0. Other ids are ignored. Tiles that get no entry keep their
	 * previous badge, and an empty list changes nothing.
	 */
	public void updateShortCutNum(ArrayList<OrderStatus> list) {
		if(getApp().mIsStore) {
			for(int i = 0; i < list.size(); i++) {
				OrderStatus os = list.get(i);
				switch(os.mId) {
				case OrderStatus.STATUS_WAIT_STOCK_UP:
					updateShortCutNum(0, os.mNum);
					break;
				case OrderStatus.STATUS_WAIT_GET_ORDER:
					updateShortCutNum(1, os.mNum);
					break;
				case OrderStatus.STATUS_WAIT_ENSURE_ORDER:
					updateShortCutNum(2, os.mNum);
					break;
				case OrderStatus.STATUS_SENDING:
					updateShortCutNum(3, os.mNum);
					break;
				default:
					break;
				}
			}
		}
		else {
			if(getApp().mIsLogin) {
				for(int i = 0; i < list.size(); i++) {
					OrderStatus os = list.get(i);
					switch(os.mId) {
					case OrderStatus.STATUS_WAIT_GET_ORDER:
						updateShortCutNum(0, os.mNum);
						break;
					case OrderStatus.STATUS_WAIT_ENSURE_ORDER:
						updateShortCutNum(1, os.mNum);
						break;
					case OrderStatus.STATUS_SENDING:
						updateShortCutNum(2, os.mNum);
						break;
					default:
						break;
					}
				}	
			}
			else {
				for(int i = 0; i < list.size(); i++) {
					OrderStatus os = list.get(i);
					switch(os.mId) {
					case OrderStatus.STATUS_WAIT_GET_ORDER:
						updateShortCutNum(0, os.mNum);
						break;
					default:
						break;
					}
				}	
			}
		}
	}
	
	/**
	 * Badge rules: a count of 0 or less hides it. 1 to 9 uses the narrow background, and 10 to 99
	 * uses the wider one. 100 or more shows "99+" on the widest, so 150 appears as "99+". i must
	 * be 0 to 5.
	 */
	public void updateShortCutNum(int i, int num) {
		if(num > 0) {
			mShortCutNum[i].setVisibility(View.VISIBLE);
			// The badge sits inside a RelativeLayout tile, so its params are
			// RelativeLayout.LayoutParams. They are changed in place and set again to apply the
			// new width.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mShortCutNum[i].getLayoutParams();
			if(num < 10) {
		    	mShortCutNum[i].setText("" + num);
		    	mShortCutNum[i].setBackgroundResource(R.drawable.home_page_shortcut_num);
		    	lp.width = getResources().getDimensionPixelOffset(R.dimen.home_page_frag_shortcut_num_width);
		    }
		    else if(num < 100) {
		    	mShortCutNum[i].setText("" + num);
		    	mShortCutNum[i].setBackgroundResource(R.drawable.home_page_shortcut_num2);
		    	lp.width = getResources().getDimensionPixelOffset(R.dimen.home_page_frag_shortcut_num_width2);
		    }
		    else {
		    	mShortCutNum[i].setText("99+");
		    	mShortCutNum[i].setBackgroundResource(R.drawable.home_page_shortcut_num3);
		    	lp.width = getResources().getDimensionPixelOffset(R.dimen.home_page_frag_shortcut_num_width3);
		    }
			mShortCutNum[i].setLayoutParams(lp);
		}
		else {
			mShortCutNum[i].setVisibility(View.GONE);
		}
			
		
	}
	
	/**
	 * Fakes an endless carousel: pager positions run up to Integer.MAX_VALUE, and each position
	 * maps to an ad by position modulo the list size.
	 */
	private class AdPageAdapter extends PagerAdapter implements View.OnClickListener {
		List<TopAd> mData;
		
		public void setData(List<TopAd> data) {
			mData = data;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			// The page object is the ImageView itself. Removing it from the pager and pooling it
			// lets instantiateItem reuse it.
			final ImageView view = (ImageView) object;
			((ViewPager)container).removeView(view);
			mAdViews.add(view);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ImageView view;
			// Reuses the most recently pooled view. A reused view keeps its old image until the
			// new download arrives.
			if(mAdViews.size() > 0) {
				view = mAdViews.remove(mAdViews.size()-1);
			}
			else {
				view = new ImageView(getActivity());
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// With 3 ads, position 300001 gives 300001 % 3 = 1, the second ad.
			int realPosition = position % mData.size();
			TopAd ad = mData.get(realPosition);
			// The tag holds the index into mData, not the pager position, so onClick can look up
			// the ad directly, and a download that ends after the view was reused is dropped.
			view.setTag(realPosition);
			// The image loads asynchronously. The callback checks the tag so the image only lands
			// on a view that still shows this ad.
			ad.getImage(getActivity(), new ServerTask.FileDownloadCallBack() {
				
				@Override
				public void onDownloadSuccess(File file, ServerTask.FileType fileType) {
					if((Integer) view.getTag() == realPosition) {
						view.setImageDrawable(BigImageManager.getInstance().loadImage(file.getAbsolutePath()));
					}
				}
				
				@Override
				public void onDownloadFail(File file, ServerTask.FileType fileType) {
				}
			});
			
			// The adapter itself handles ad clicks, using the tag set above.
			view.setOnClickListener(this);
			((ViewPager)container).addView(view);
			
			return view;
		}

		@Override
		public int getCount() {
			// No data means no pages. One ad gives a single page, so no swiping. Otherwise the
			// count is effectively endless for looping.
			if(mData != null) {
				if(mData.size() == 1) {
					return 1;
				}
				return Integer.MAX_VALUE;
			}
			return 0;
		}
		
		/**
		 * The actual number of ads, used for dots and the start offset, unlike getCount.
		 */
		public int getRealCount() {
			if(mData != null) {
				return mData.size();
			}
			return 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's object is its own view, so identity comparison is enough.
			return view == object;
		}

		@Override
		public void onClick(View v) {
			
			// The tag holds the index into mData. The ad's target URL is opened with ACTION_VIEW,
			// so any app that handles that URI can respond.
			int position = (Integer) v.getTag();
			String targetUrl = mData.get(position).mTargetUrl;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
		}
	}
	
	private class AdPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// The dot count equals the ad count, so this modulo matches the adapter's mapping from
			// position to ad.
			int realPosition = position % mAdPoints.size();
			for(int i = 0; i < mAdPoints.size(); i++) {
				if(realPosition == i) {
					mAdPoints.get(i).setBackgroundResource(mSelectedPointRes);
				}
				else {
					mAdPoints.get(i).setBackgroundResource(mUnselectedPointRes);
				}
			}
		}
	}
	
	/**
	 * 需要更新的时候弹出提示
	 */
	public void getUpdate() {
		// Asks the server for version data and passes it, with the installed package info, to
		// showVersionDialog. The false flag matches the stored-flag path in initData.
		Version.getVersion(getActivity(), new ServerTask.ServerCallBack() {
			
			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				if(ServerTask.isTaskSucc(json)) {
					JSONObject data = ServerTask.getTaskJsonObjectData(json);
					Version version = Version.decode(data);
					PackageInfo versionInfo = Utils.getPackageInfo(getActivity());
					Utils.showVersionDialog(getActivity(), version, versionInfo, false);
				}
				else {
					String msg = ServerTask.getTaskErrMsg(json);
					showToast(msg);
				}
			}
			
			@Override
			public void onServerError(String errMsg) {
				showToast(errMsg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// In store mode, tiles 1 to 4 open the order list for a status directly. In the other
		// mode, tile 1 is open to everyone, and tiles 2 to 4 send logged-out users to the login
		// screen.
		switch(v.getId()) {
		case R.id.shortcut_item1:
			if(getApp().mIsStore) {
				((MainActivity)getActivity()).goTargetOrderStatus(OrderStatus.STATUS_WAIT_STOCK_UP);
			}
			else {
				((MainActivity)getActivity()).goTargetOrderStatus(OrderStatus.STATUS_WAIT_GET_ORDER);
			}
			break;
		case R.id.shortcut_item2:
			if(getApp().mIsStore) {
				((MainActivity)getActivity()).goTargetOrderStatus(OrderStatus.STATUS_WAIT_GET_ORDER);
			}
			else {
				if(getApp().mIsLogin) {
					((MainActivity)getActivity()).goTargetOrderStatus(OrderStatus.STATUS_WAIT_ENSURE_ORDER);
				}
				else {

					ActivityUtils.goLoginAct(getActivity());
				}
			}
			break;
		case R.id.shortcut_item3:
			if(getApp().mIsStore) {
				((MainActivity)getActivity()).goTargetOrderStatus(OrderStatus.STATUS_WAIT_ENSURE_ORDER);
			}
			else {
				if(getApp().mIsLogin) {
					((MainActivity)getActivity()).goTargetOrderStatus(OrderStatus.STATUS_SENDING);
				}
				else {

					ActivityUtils.goLoginAct(getActivity());
				}
			}
			break;
		case R.id.shortcut_item4:
			if(getApp().mIsStore) {
				((MainActivity)getActivity()).goTargetOrderStatus(OrderStatus.STATUS_SENDING);
			}
			else {
				if(getApp().mIsLogin) {
					// Order history has its own activity rather than a status page in
					// MainActivity.
					Intent it = new Intent(getActivity(), HistoryOrderActivity.class);
					startActivity(it);
				}
				else {

					ActivityUtils.goLoginAct(getActivity());
				}
				
			}
			break;
		case R.id.shortcut_item5:
			Intent it = new Intent(getActivity(), ProtocolActivity.class);
			// The extra tells ProtocolActivity which protocol text to show.
			it.putExtra("protocol_type", ProtocolActivity.PROTOCOL_NEW_USER);
			startActivity(it);
			break;
		case R.id.shortcut_item6:
			// Tile 6 contacts customer service, and the title's right button goes through
			// Utils.goHuilin.
			Utils.callCs(getActivity());
			break;
		case R.id.right_btn:
			Utils.goHuilin(getActivity());
			break;
		}
	}

	/**
	 * Created without a Looper, so it runs on the thread that built the fragment. Each slide
	 * message re-posts itself, making this loop run until onDestroyView removes the pending
	 * message.
	 */
	public Handler mHandler = new Handler() { 
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			// 每隔5s切换到下一页广告
			case MSG_SLIDE_PAGE:
				// Advances one page. Starting at realCount*100000 leaves far more room than the
				// loop can use before Integer.MAX_VALUE.
				mAdViewPager.setCurrentItem(mAdViewPager.getCurrentItem()+1);
				// Schedules the next slide 5 seconds later.
				sendEmptyMessageDelayed(MSG_SLIDE_PAGE, SLIDE_PAGE_DELAY);
				break;
			default:
				break;
			}
		}
	};
	
}
