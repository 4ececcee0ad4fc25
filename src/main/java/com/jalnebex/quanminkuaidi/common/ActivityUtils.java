package com.jalnebex.quanminkuaidi.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnebex.quanminkuaidi.activity.LoginActivity;
import com.jalnebex.quanminkuaidi.activity.TransferRecordActivity;

public class ActivityUtils {

	public static void goTransferRecordAct(Activity activity) {
		activity.startActivity(new Intent(activity, TransferRecordActivity.class));
	}

	public static void goLoginAct(Context context) {
		context.startActivity(new Intent(context, LoginActivity.class));
	}
}
