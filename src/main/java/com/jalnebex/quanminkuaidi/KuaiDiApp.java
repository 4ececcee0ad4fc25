/*
 * Holds app-wide state in one Application instance that getInstance returns: the logged-in user,
 * role and login flags, the sound setting, and cached store, rank point, order status and config
 * data. Startup starts the status polling service, restores the user from stored preferences and
 * asks each data class to initialise its data. The list getters check the in-memory field, then
 * local storage, and only then start a fresh load, so callers must handle a null return on first
 * use.
 */
package com.jalnebex.quanminkuaidi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.jalnebex.quanminkuaidi.activity.MainActivity;
import com.jalnebex.quanminkuaidi.bean.Config;
import com.jalnebex.quanminkuaidi.bean.OrderStatus;
import com.jalnebex.quanminkuaidi.bean.RankPoint;
import com.jalnebex.quanminkuaidi.bean.Store;
import com.jalnebex.quanminkuaidi.bean.User;

import java.util.ArrayList;

public class KuaiDiApp extends Application{
	
	private static KuaiDiApp mInstance = null;
	
	public ArrayList<Store> mStoreList;
	public ArrayList<RankPoint> mRankPointList;
	public ArrayList<OrderStatus> mOrderStatusList;
	public User mMyInfo;
	
	public long mPreRegistCodeGetTime = 0;//用于注册页面记录上一次获取验证码的时间
	public long mPreFindPswCodeGetTime = 0;//用于忘记密码页面记录上一次获取验证码的时间
	/**
	 * 1000 * 60 * 2 = 120000 ms, which is two minutes.
	 */
	public long GET_CODE_BLANK = 1000 * 60 * 2;//两次获取验证码的时间间隔
	public String mPreferentialPolicy;
	boolean mIsGetBaseData = false;
	boolean mIsGetPreferentialPolicy = false;
	public int mCartNum;
	
	public static final int UTILS_REQUEST_CODE_MASK = 1000;
	public static final int PHOTO_UTILS_REQUEST_CODE_MASK = 2000;
	
	
	/**
	 * The cached list first; when there is none, the server is asked and the result arrives later.
	 */
	public ArrayList<RankPoint> getRankPointList(Context context){
		if(mRankPointList == null){
			mRankPointList = RankPoint.loadFromLocal(context);
		}
		if(mRankPointList == null){
			RankPoint.initRankPointList(context);
		}
		return mRankPointList;
	}
	
	public Config mConfig;
	
	
	/**
	 * Returns mConfig as it stands right after asking Config to initialise, so the result can be
	 * null; BalanceActivity checks for that.
	 */
	public Config getConfig(Context context){
		if(mConfig == null){
			Config.initConfig(context);
		}
		return mConfig;
	}
	
	public Drawable mDefaultIcon;
	/**
	 * Loaded once and then reused, so every caller gets the same Drawable object.
	 */
	public Drawable getDefaultIcon(){
		if(mDefaultIcon == null){
			mDefaultIcon = getResources().getDrawable(R.drawable.default_icon);
		}
		return mDefaultIcon;
	}
	
	public boolean mIsStore = false;
	public boolean mIsLogin = false;
	public boolean mIsSoundOn = true;
	
	public static KuaiDiApp getInstance(){
		return mInstance;
	}
	
	/**
	 * Needs mMyInfo to be set. Copies the stored sound preference into mIsSoundOn, which the
	 * polling service checks before adding a sound to a notification.
	 */
	public void initSetting(){
		mIsSoundOn = mMyInfo.getIsSoundOn(getApplicationContext());
	}
	
	/**
	 * Flips the in-memory flag and writes the new value through mMyInfo so it persists; needs a
	 * logged-in user.
	 */
	public void toggleSoundOn(){
		mIsSoundOn = !mIsSoundOn;
		mMyInfo.setIsSoundOn(getApplicationContext(), mIsSoundOn);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		stopService(new Intent(this, UpdateStatusNumService.class));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the service starts and the data is initialised, so getInstance returns
		// this object for the rest of startup.
		mInstance = this;
		startService(new Intent(this, UpdateStatusNumService.class));
		Log.e("kke", "app vonCreate");
		Context context = getApplicationContext();
		User.initFromSp(context);
		Log.e("kke", "app init user end isStore = " + mIsStore);
		Store.initStoreList(context);
		OrderStatus.initStatusList(context);
		Config.initConfig(context);
		RankPoint.initRankPointList(context);
	}
	
	
	/**
	 * Needs a non-null mMyInfo. Stored user data is cleared before the
	 * reference is dropped, and sound is turned off after logout.
	 */
	public void onLogout(){
		mMyInfo.clearFromSp(this);
		mMyInfo = null;
		mIsLogin = false;
		mIsStore = false;
		mIsSoundOn = false;
		// MainActivity is refreshed only when its static instance exists.
		if (MainActivity.mInstance != null) {
			MainActivity.mInstance.updateWhenLoginStatusChange();
		}
	}
	
	/**
	 * Follows the same lookup as getRankPointList: when nothing is cached or stored, it returns
	 * null after starting Store.initStoreList.
	 */
	public ArrayList<Store> getStoreList(Context context){
		if(mStoreList == null){
			mStoreList = Store.loadFromLocal(context);
		}
		if(mStoreList == null){
			Store.initStoreList(context);
		}
		return mStoreList;
	}
	
	/**
	 * Follows the same pattern for order statuses; a null result means nothing was cached or
	 * stored yet.
	 */
	public ArrayList<OrderStatus> getOrderStatusList(Context context){
		if(mOrderStatusList == null){
			mOrderStatusList = OrderStatus.loadFromLocal(context);
		}
		if(mOrderStatusList == null){
			OrderStatus.initStatusList(context);
		}
		return mOrderStatusList;
	}
	
}
