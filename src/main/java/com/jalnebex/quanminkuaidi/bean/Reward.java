/*
 * Describes one reward entry (an order serial with its arrival time and points) and fetches reward
 * pages from the server. getRewardList posts the session with a page number and a fixed page size
 * through ServerTask, and the reply's array is meant for decodeList.
 */
package com.jalnebex.quanminkuaidi.bean;

import android.content.Context;

import com.jalnebex.quanminkuaidi.KuaiDiApp;
import com.jalnebex.quanminkuaidi.common.ServerTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reward {
	// 每页显示订单数
	static final int COUNT_PER_PAGE = 30;
	
	public String mSn;
	public String mTime;
	public int mPoint;
	
	public Reward(String sn, String time, int point) {
		this.mSn = sn;
		this.mTime = time;
		this.mPoint = point;
	}
	
	public static void getRewardList(Context context, int page, ServerTask.ServerCallBack cb) {
		String url = "https://www.shop.example/ecmobile/?url=/express/express_order/get_reward_list";
		
		try {
			JSONObject json = new JSONObject();
			if (KuaiDiApp.getInstance().mMyInfo != null) {
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
				json.put("page", page);
				json.put("count_per_page", COUNT_PER_PAGE);
				ServerTask st = new ServerTask(context, url, cb);
				st.asyncJson(json);
			} else {
				// Without a logged-in user no request is sent. The callback synchronously receives
				// a failure status with error_code 100 and null cookies.
				JSONObject needLoginJson = new JSONObject("{\"status\":{\"succeed\":0,\"error_code\":100}}");
				cb.onServerSuccess(needLoginJson, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			cb.onServerError("参数生成出错");
		}
	}
	
	/**
	 * A failing decode returns null and that null is added, so the list may contain null entries.
	 */
	public static ArrayList<Reward> decodeList(JSONArray jsonArray) {
		ArrayList<Reward> list = new ArrayList<Reward>();
		
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				list.add(Reward.decode(jsonArray.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return list;
	}
	
	public static Reward decode(JSONObject json) {
		Reward reward = null;
		try {
			// All three keys are required; any missing one makes decode return null.
			String sn = json.getString("order_sn");
			String time = json.getString("express_arrivaltime");
			int point = json.getInt("express_points");
			
			reward = new Reward(sn, time, point);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return reward;
	}
	
}
