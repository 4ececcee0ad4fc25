/*
 * Base fragment that sends dialogs, toasts, the progress dialog and the network-error notice to
 * its host activity by casting getActivity() to BaseFragmentActivity, so it must only be attached
 * to such an activity. Long toasts skip the activity and go straight through Utils with the
 * activity as context. The lifecycle and startActivity overrides only call super.
 */
package com.jalnebex.quanminkuaidi.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.jalnebex.quanminkuaidi.KuaiDiApp;
import com.jalnebex.quanminkuaidi.activity.BaseFragmentActivity;
import com.jalnebex.quanminkuaidi.common.Utils;
import com.jalnebex.quanminkuaidi.view.MyProgressDialog;

public class BaseFragment extends Fragment {

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Resolves the application object through the host activity, so it needs the fragment to be
	 * attached.
	 */
	public KuaiDiApp getApp() {
		return ((BaseFragmentActivity) getActivity()).getApp();
	}

	public void showDialog(String msg) {
		((BaseFragmentActivity) getActivity()).showDialog(msg);
	}

	public void showToast(String msg) {
		((BaseFragmentActivity) getActivity()).showToast(msg);
	}

	public void showToast(int msg) {
		((BaseFragmentActivity) getActivity()).showToast(msg);
	}

	public void showLongToast(String msg) {
		Utils.showLongThoast(getActivity(), msg);

	}

	/**
	 * The resource id is turned into text with getString here, because Utils.showLongThoast takes
	 * a string.
	 */
	public void showLongToast(int msg) {
		Utils.showLongThoast(getActivity(), getString(msg));
	}

	/**
	 * Returns the activity's dialog so a caller can keep it, though hideProgressDialog closes it
	 * through the activity.
	 */
	public MyProgressDialog showProcessDialog(String msg) {
		return ((BaseFragmentActivity) getActivity()).showProcessDialog(msg);
	}

	public void hideProgressDialog() {
		((BaseFragmentActivity) getActivity()).hideProgressDialog();
	}

	public void showNetError() {
		((BaseFragmentActivity) getActivity()).showNetError();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}
}
