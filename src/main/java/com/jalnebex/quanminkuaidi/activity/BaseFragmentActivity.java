package com.jalnebex.quanminkuaidi.activity;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.jalnebex.quanminkuaidi.KuaiDiApp;
import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.view.MyProgressDialog;

public class BaseFragmentActivity extends FragmentActivity {

	MyProgressDialog mProgressDialog;

	public KuaiDiApp getApp() {
		return (KuaiDiApp) getApplication();
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int msg) {
		showToast(getString(msg));
	}

	public void showDialog(String msg) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("确定", null).create().show();
	}

	public MyProgressDialog showProcessDialog(String msg) {
		hideProgressDialog();
		mProgressDialog = new MyProgressDialog(this, msg);
		mProgressDialog.show();
		return mProgressDialog;
	}

	public void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	public void showNetError() {
		showToast(R.string.net_error);
	}
}
