/*
 * Shows the user's profile screen and sends taps on its rows to other screens. Drawing is split in
 * two: updateUIInfo paints whatever user the app has cached in getApp().mMyInfo, and
 * updateUserInfo asks the server for fresh data, merges it into that cached user and paints again.
 * Whether mMyInfo is null decides between the logged-in and logged-out layouts. Login runs
 * LoginActivity for a result, and onActivityResult redraws and tells MainActivity. Each time the
 * fragment becomes visible again, the user data is fetched again.
 */
package com.jalnebex.quanminkuaidi.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.activity.AboutActivity;
import com.jalnebex.quanminkuaidi.activity.BalanceActivity;
import com.jalnebex.quanminkuaidi.activity.HistoryOrderActivity;
import com.jalnebex.quanminkuaidi.activity.LoginActivity;
import com.jalnebex.quanminkuaidi.activity.MainActivity;
import com.jalnebex.quanminkuaidi.activity.MyLevelActivity;
import com.jalnebex.quanminkuaidi.activity.SettingActivity;
import com.jalnebex.quanminkuaidi.bean.Config;
import com.jalnebex.quanminkuaidi.bean.User;
import com.jalnebex.quanminkuaidi.bean.Version;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.Utils;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class MyInfoFragment extends BaseFragment implements View.OnClickListener {

	RelativeLayout mLoginBtn, mLevelBtn, mHistoryOrderBtn, mAboutBtn,
			mBalanceBtn, mCsBtn, mSettingBtn;

	TextView mTitleTxtTv, mUsernameTv, mLevelTv, mLevelBtnTxtTv,
			mHistoryOrderBtnTxtTv, mBalanceBtnTxtTv, mCsPhoneTv;

	Button mLogoutBtn;

	LinearLayout mUserInfoLayout, mLoginTxtLayout;

	View mLogoutBtnDivider, mLoginIconV;

	/**
	 * Tags the LoginActivity launch in goLogin so that onActivityResult can tell its result apart
	 * from any other.
	 */
	final static int REQUEST_CODE_LOGIN = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("kke", "MyInfoFragment onCreateView");
		View view = inflater.inflate(R.layout.fragment_my_info, container,
				false);
		// initView must run first because the later calls write into the fields it fills; the
		// cached user is drawn right away, and the server refresh arrives later through its
		// callback.
		initView(view);
		initViewValue();
		updateUIInfo();
		updateUserInfo();
		return view;
	}

	public void initView(View view) {
		mTitleTxtTv = (TextView) view.findViewById(R.id.title_txt);
		mLoginBtn = (RelativeLayout) view.findViewById(R.id.login_btn);
		mUserInfoLayout = (LinearLayout) view.findViewById(R.id.user_info_layout);
		mLoginTxtLayout = (LinearLayout) view.findViewById(R.id.login_txt);
		mLogoutBtnDivider = view.findViewById(R.id.logout_btn_divider);
		mLoginIconV = view.findViewById(R.id.login_icon);
		mLogoutBtn = (Button) view.findViewById(R.id.logout_btn);
		mLevelBtn = (RelativeLayout) view.findViewById(R.id.level_btn);
		mHistoryOrderBtn = (RelativeLayout) view
				.findViewById(R.id.history_order_btn);
		mAboutBtn = (RelativeLayout) view.findViewById(R.id.about_btn);
		mBalanceBtn = (RelativeLayout) view.findViewById(R.id.balance_btn);
		mCsBtn = (RelativeLayout) view.findViewById(R.id.official_cs_btn);
		mSettingBtn = (RelativeLayout) view.findViewById(R.id.setting_btn);
		mLevelBtnTxtTv = (TextView) view.findViewById(R.id.level_btn_txt);
		mHistoryOrderBtnTxtTv = (TextView) view
				.findViewById(R.id.history_order_btn_txt);
		mBalanceBtnTxtTv = (TextView) view.findViewById(R.id.balance_btn_txt);
		mUsernameTv = (TextView) view.findViewById(R.id.username);
		mLevelTv = (TextView) view.findViewById(R.id.level);
		mCsPhoneTv = (TextView) view.findViewById(R.id.official_cs_phone);
		mLoginBtn.setOnClickListener(this);
		mLogoutBtn.setOnClickListener(this);
		mLevelBtn.setOnClickListener(this);
		mHistoryOrderBtn.setOnClickListener(this);
		mAboutBtn.setOnClickListener(this);
		mBalanceBtn.setOnClickListener(this);
		mCsBtn.setOnClickListener(this);
		mSettingBtn.setOnClickListener(this);
	}

	public void initViewValue() {
		mTitleTxtTv.setText(R.string.my_info);
	}

	/**
	 * Redraws from cached state only and never calls the server, so it is cheap to call again
	 * after any change in login state.
	 */
	public void updateUIInfo() {
		if (getApp().mMyInfo != null) {
			User user = getApp().mMyInfo;
			mUsernameTv.setText(user.mPhone);
			if (user.mIsStore) {
				// A store user sees the shop name; any other user sees rank and points, e.g. rank
				// 3 with 120 points gives "VIP3(120积分)".
				mLevelTv.setText("所属门店：" + user.mShopName);
			} else {
				mLevelTv.setText("VIP" + user.mExpressRank + "("
						+ user.mExpressPoints + "积分" + ")");
			}
			mLevelBtnTxtTv.setText("VIP" + user.mExpressRank);
			mHistoryOrderBtnTxtTv.setText("0");
			mBalanceBtnTxtTv.setText("￥" + user.mExpressMoney);
			mUserInfoLayout.setVisibility(View.VISIBLE);
			mLevelBtnTxtTv.setVisibility(View.VISIBLE);
			mHistoryOrderBtnTxtTv.setVisibility(View.VISIBLE);
			mBalanceBtnTxtTv.setVisibility(View.VISIBLE);
			mLogoutBtn.setVisibility(View.VISIBLE);
			mLogoutBtnDivider.setVisibility(View.VISIBLE);
			// While logged in, the header row has no listener, so tapping it does nothing; the
			// logged-out branch puts the listener back.
			mLoginBtn.setOnClickListener(null);
			
			mLoginTxtLayout.setVisibility(View.GONE);
			mLoginIconV.setVisibility(View.VISIBLE);
		} else {
			
			mUserInfoLayout.setVisibility(View.GONE);
			mLevelBtnTxtTv.setVisibility(View.GONE);
			mHistoryOrderBtnTxtTv.setVisibility(View.GONE);
			mBalanceBtnTxtTv.setVisibility(View.GONE);
			mLogoutBtn.setVisibility(View.GONE);
			mLogoutBtnDivider.setVisibility(View.GONE);
			mLoginBtn.setOnClickListener(this);
			
			mLoginTxtLayout.setVisibility(View.VISIBLE);
			mLoginIconV.setVisibility(View.GONE);
		}
		
		// This reads the app-wide mIsStore flag, not the user's own flag, so the three rows stay
		// hidden even when nobody is logged in.
		if(getApp().mIsStore)
		{
			mLevelBtn.setVisibility(View.GONE);
			mHistoryOrderBtn.setVisibility(View.GONE);
			mBalanceBtn.setVisibility(View.GONE);
		}
		else
		{
			mLevelBtn.setVisibility(View.VISIBLE);
			mHistoryOrderBtn.setVisibility(View.VISIBLE);
			mBalanceBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With show/hide fragment switching, onCreateView does not run again, so this is where the
	 * data is refreshed when the screen comes back into view.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			updateUserInfo();
		}
	}

	/**
	 * The request is asynchronous and returns at once; the service phone below is set from local
	 * config without waiting for the server.
	 */
	public void updateUserInfo() {
		User.getUserInfo(getActivity(), new ServerTask.ServerCallBack() {

			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				if (ServerTask.isTaskSucc(json)) {
					JSONObject data = ServerTask.getTaskJsonObjectData(json);
					// Updates the cached user in place, unless the user logged out meanwhile, and then
					// redraws.
					if (getApp().mMyInfo != null) {
						getApp().mMyInfo.updateUserInfo(data);
					}
					updateUIInfo();
				} else {
					// A login-required reply triggers a redraw before the server's message is
					// shown.
					if (ServerTask.isNeedLogin(json)) {
						updateUIInfo();
					}
					String msg = ServerTask.getTaskErrMsg(json);
					showToast(msg);
				}
			}

			// Transport errors leave the screen as it was and show no message, whereas checkUpdate
			// shows them as a toast.
			@Override
			public void onServerError(String errMsg) {
			}

		});

		Config config = getApp().getConfig(getActivity());
		// With no config, the phone text keeps whatever the layout set.
		if (config != null) {
			mCsPhoneTv.setText(config.mServicePhone);
		}
	}

	/**
	 * Fetches the server's version record and passes it, together with the installed package info,
	 * to Utils.showVersionDialog; failures of either kind are shown as a toast.
	 */
	public void checkUpdate() {
		Version.getVersion(getActivity(), new ServerTask.ServerCallBack() {

			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				if (ServerTask.isTaskSucc(json)) {
					JSONObject data = ServerTask.getTaskJsonObjectData(json);
					Version version = Version.decode(data);
					PackageInfo nowPkgInfo = Utils
							.getPackageInfo(getActivity());
					Utils.showVersionDialog(getActivity(), version,
							nowPkgInfo, true);
				} else {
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

	public void about() {
		startActivity(new Intent(getActivity(), AboutActivity.class));
	}

	public void logout() {
		// onLogout runs first so that updateUIInfo draws whatever state it leaves behind.
		getApp().onLogout();
		updateUIInfo();
	}

	/**
	 * Only the positive button logs out; the negative button has no listener and just closes the
	 * dialog.
	 */
	public void showLogoutDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle("提示");
		dialog.setMessage("是否退出登录");
		dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				logout();
			}
		});
		dialog.setNegativeButton("否", null);
		dialog.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both checks must pass, so a cancelled login or any other request code leaves the screen
		// unchanged.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_LOGIN) {
			updateUIInfo();
			((MainActivity) getActivity()).updateWhenLoginStatusChange();
			// The intent may carry no extras at all; a missing go_home_page flag defaults to
			// false.
			if (data != null) {
				boolean goHomePage = data.getBooleanExtra("go_home_page",
						false);
				if (goHomePage) {
					((MainActivity) getActivity()).goHomePage();
				}
 			}
		}
	}

	public void goLogin() {
		Intent it = new Intent(getActivity(), LoginActivity.class);
		startActivityForResult(it, REQUEST_CODE_LOGIN);
	}

	@Override
	public void onClick(View view) {
		// The level, history order, balance and setting rows need a cached user and otherwise open
		// login; the about, service, login and logout rows act directly.
		switch (view.getId()) {
		case R.id.login_btn:
			goLogin();
			break;
		case R.id.level_btn:
			if (getApp().mMyInfo != null) {
				Intent it = new Intent(getActivity(), MyLevelActivity.class);
				startActivity(it);
			} else {
				goLogin();
			}
			break;
		case R.id.history_order_btn:
			if (getApp().mMyInfo != null) {
				Intent it = new Intent(getActivity(),
						HistoryOrderActivity.class);
				startActivity(it);
			} else {
				goLogin();
			}
			break;
		case R.id.about_btn:
			about();
			break;
		case R.id.balance_btn:
			if (getApp().mMyInfo != null) {
				Intent it = new Intent(getActivity(), BalanceActivity.class);
				startActivity(it);
			} else {
				goLogin();
			}
			break;
		case R.id.official_cs_btn:
			Utils.callCs(getActivity());
			break;
		case R.id.setting_btn:
			if (getApp().mMyInfo != null) {
				Intent it = new Intent(getActivity(), SettingActivity.class);
				startActivity(it);
			} else {
				goLogin();
			}
			break;
		case R.id.logout_btn:
			showLogoutDialog();
			break;
		}
	}
}
