package com.jalnebex.quanminkuaidi.common;

import android.util.Log;

import com.jalnebex.quanminkuaidi.BuildConfig;

public class Log4Trace {

	public static void d(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d("kke", msg);
		}
	}
}
