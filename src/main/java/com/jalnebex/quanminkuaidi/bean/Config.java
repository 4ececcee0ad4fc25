/*
 * Fetches app-wide settings from the config endpoint and keeps the decoded result in KuaiDiApp's
 * shared mConfig. initConfig wraps getConfig with a callback that decodes the data object on
 * success and ignores errors, so mConfig keeps its earlier value whenever the request fails.
 */
package com.jalnebex.quanminkuaidi.bean;

import android.content.Context;

import com.jalnebex.quanminkuaidi.KuaiDiApp;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.ServerTask.ServerCallBack;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class Config
{
	public String mServicePhone;
	public int mFreshCatId;

	public Config(String phone, int freshCatId)
	{
		mServicePhone = phone;
		mFreshCatId = freshCatId;
	}
	
	public static void initConfig(Context context)
	{
		getConfig(context, new ServerCallBack(){

			@Override
			public void onServerSuccess(JSONObject respJson, List<Cookie> cookies)
			{
				// mConfig changes only when the response reports success, and then it takes
				// whatever decode returns for the data object.
				if(ServerTask.isTaskSucc(respJson))
				{
					JSONObject data = ServerTask.getTaskJsonObjectData(respJson);
					KuaiDiApp.getInstance().mConfig = Config.decode(data);
				}
				
			}

			@Override
			public void onServerError(String errMsg)
			{}});
	}

	public static void getConfig(Context context, ServerCallBack callback)
	{
		String url = "https://www.delivery.example/ecmobile/?url=/config";
		// No session is attached, and the body argument is null.
		new ServerTask(context, url, callback).asyncJson(null);
	}

	public static Config decode(JSONObject json)
	{
		Config config = null;
		try
		{
			String phone = json.getString("service_phone");
			// Both keys are required, and if either is missing decode returns null.
			int freshCatId = json.getInt("fresh");
			config = new Config(phone, freshCatId);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return config;
	}
}
