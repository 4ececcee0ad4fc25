/*
 * Holds the Android version record from the server. getVersion sends an unauthenticated request
 * with no body, and decode turns its reply into a Version whose mMinVersion comes from mandatory_v
 * and mCurVersion from v.
 */
package com.jalnebex.quanminkuaidi.bean;

import android.content.Context;

import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.ServerTask.ServerCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class Version {

	public int mMinVersion;
	public int mCurVersion;
	public String mUrl;
	public String mUpdateContent;

	public Version(int minV, int curV, String url) {
		mMinVersion = minV;
		mCurVersion = curV;
		mUrl = url;
	}

	public static void getVersion(Context context, ServerCallBack callback) {
		String url = "https://www.courier-app.example/ecmobile/?url=/version/android";
		ServerTask st = new ServerTask(context, url, callback);
		st.asyncJson(null);
	}

	/**
	 * mandatory_v, v and url are required, and any missing one makes this return null; content is
	 * optional and stays null when absent.
	 */
	public static Version decode(JSONObject json) {
		Version version = null;

		try {
			int minV = json.getInt("mandatory_v");
			int curV = json.getInt("v");
			String url = json.getString("url");

			String content = null;
			if (json.has("content")) {
				content = json.getString("content");
			}

			version = new Version(minV, curV, url);
			version.mUpdateContent = content;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return version;
	}

}
