/*
 * Holds the order status catalogue: numeric ids with display names, plus a per-status count field.
 * initStatusList fetches the catalogue and stores it in the app-wide KuaiDiApp.mOrderStatusList.
 * On success it also writes a copy to a file in the app's files directory, and it falls back to
 * that copy when the server fails or reports failure. getEachStatusCount only sends the request,
 * leaving the reply to the caller's callback. The file format written by saveToLocal is the one
 * loadFromLocal reads back.
 */
package com.jalnebex.quanminkuaidi.bean;

import android.content.Context;

import com.jalnebex.quanminkuaidi.KuaiDiApp;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatus {
	/**
	 * Fixed status ids for comparing with mId; STATUS_ALL is -1, outside the 0 to 6 range the
	 * other codes use.
	 */
	public static final int STATUS_WAIT_STOCK_UP = 0;
	public static final int STATUS_WAIT_GET_ORDER = 1;
	public static final int STATUS_WAIT_ENSURE_ORDER = 2;
	public static final int STATUS_SENDING = 3;
	public static final int STATUS_ARRIVE = 4;
	public static final int STATUS_ABANDON = 5;
	public static final int STATUS_RETURNING = 6;
	
	public static final int STATUS_ALL = -1;
	
	public int mId;
	public String mName;
	public int mNum;
	
	public OrderStatus(int id, String name, int num) {
		this.mId = id;
		this.mName = name;
		this.mNum = num;
	}
	
	/**
	 * Runs asynchronously, so mOrderStatusList is set only once a callback fires; until then it
	 * keeps its earlier value.
	 */
	public static void initStatusList(final Context context) {
		String url = "https://www.shop.example/ecmobile/?url=/express/express_order/get_status_list";
		try {
			JSONObject json = new JSONObject();
			if (KuaiDiApp.getInstance().mMyInfo != null) {
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
			}
			
			ServerTask st = new ServerTask(context, url, new ServerTask.ServerCallBack() {
				
				@Override
				public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
					if (ServerTask.isTaskSucc(json)) {
						JSONArray data = ServerTask.getTaskJsonArrayData(json);
						KuaiDiApp.getInstance().mOrderStatusList = decodeStatusList(context, data);
						saveToLocal(context, KuaiDiApp.getInstance().mOrderStatusList);
					} else {
						// loadFromLocal returns null when no file was ever saved, so a failure
						// before any successful fetch leaves the shared list null.
						KuaiDiApp.getInstance().mOrderStatusList = loadFromLocal(context);
					}
				}
				
				@Override
				public void onServerError(String errMsg) {
					KuaiDiApp.getInstance().mOrderStatusList = loadFromLocal(context);
				}
			});
			
			st.asyncJson(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void getEachStatusCount(Context context, ServerTask.ServerCallBack cb) {
		String url = "https://www.shop.example/ecmobile/?url=/express/express_order/get_each_status_count";
		
		try {
			JSONObject json = new JSONObject();
			if (KuaiDiApp.getInstance().mMyInfo != null) {
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
			}
			
			ServerTask st = new ServerTask(context, url, cb);
			st.asyncJson(json);
		} catch (JSONException e) {
			e.printStackTrace();
			cb.onServerError("参数生成出错");
		}
	}
	
	/**
	 * One try wraps the whole loop, so a malformed entry ends parsing and the entries before it
	 * are returned; e.g. with the third of five bad, two come back. Counts always start at 0 here.
	 */
	public static ArrayList<OrderStatus> decodeStatusList(Context context, JSONArray jsonArray) {
		ArrayList<OrderStatus> statusList = new ArrayList<OrderStatus>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				int id = json.getInt("id");
				String name = json.getString("name");
				OrderStatus status = new OrderStatus(id, name, 0);
				statusList.add(status);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return statusList;
	}
	
	/**
	 * Only id and name are written, so mNum is not kept across a reload.
	 */
	public static void saveToLocal(Context context, ArrayList<OrderStatus> status) {
		JSONArray ja = new JSONArray();
		
		for (int i = 0; i < status.size(); i++) {
			OrderStatus s = status.get(i);
			JSONObject jo = new JSONObject();
			try {
				jo.put("id", s.mId);
				jo.put("name", s.mName);
				ja.put(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		String content = ja.toString();
		File myFileDir = context.getFilesDir();
		File myFile = new File(myFileDir, "order_status_info");
		Utils.writeFile(content, myFile.getAbsolutePath());
	}
	
	public static ArrayList<OrderStatus> loadFromLocal(Context context) {
		File myFileDir = context.getFilesDir();
		File myFile = new File(myFileDir, "order_status_info");
		if (!myFile.exists()) {
			return null;
		}
		
		// Content that is not a JSON array yields an empty list, and a bad entry stops reading
		// with the earlier entries kept.
		String content = Utils.readFile(myFile.getAbsolutePath());
		ArrayList<OrderStatus> status = new ArrayList<OrderStatus>();
		
		try {
			JSONArray ja = new JSONArray(content);
			
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				int id = jo.getInt("id");
				String name = jo.getString("name");
				
				OrderStatus s = new OrderStatus(id, name, 0);
				status.add(s);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return status;
	}
	
}
