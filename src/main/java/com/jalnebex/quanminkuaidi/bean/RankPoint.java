/*
 * Keeps the table of rank ids and their point values in KuaiDiApp.mRankPointList.
 * initRankPointList requests it with no body or session. A successful reply is decoded and cached
 * to a file named rank_point_info, while a failed one loads that file instead. The server and the
 * file use different key names, so decodeList reads only server data and loadFromLocal reads only
 * what saveToLocal wrote.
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

public class RankPoint {
	public int mId;
	public int mPoint;
	
	public RankPoint(int id, int point) {
		this.mId = id;
		this.mPoint = point;
	}
	
	/**
	 * The list is assigned from a callback, so it is not ready when this method returns.
	 */
	public static void initRankPointList(final Context context) {
		String url = "https://www.shop.example/ecmobile/?url=/express/express_order/rank_point_referance";
		ServerTask st = new ServerTask(context, url, new ServerTask.ServerCallBack() {
			
			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				if (ServerTask.isTaskSucc(json)) {
					JSONArray data = ServerTask.getTaskJsonArrayData(json);
					KuaiDiApp.getInstance().mRankPointList = decodeList(context, data);
					saveToLocal(context, KuaiDiApp.getInstance().mRankPointList);
				} else {
					KuaiDiApp.getInstance().mRankPointList = loadFromLocal(context);
				}
			}
			
			@Override
			public void onServerError(String errMsg) {
				// If no file exists, loadFromLocal returns null and the shared list becomes null.
				KuaiDiApp.getInstance().mRankPointList = loadFromLocal(context);
			}
		});
		
		st.asyncJson(null);
	}
	
	/**
	 * Reads rank_id and rank_point; parsing stops at the first malformed entry and returns the
	 * ones already read.
	 */
	public static ArrayList<RankPoint> decodeList(Context context, JSONArray jsonArray) {
		ArrayList<RankPoint> rpList = new ArrayList<RankPoint>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				int id = json.getInt("rank_id");
				int point = json.getInt("rank_point");
				RankPoint rp = new RankPoint(id, point);
				rpList.add(rp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return rpList;
	}
	
	public static void saveToLocal(Context context, ArrayList<RankPoint> rankPoints) {
		JSONArray ja = new JSONArray();
		
		for (int i = 0; i < rankPoints.size(); i++) {
			RankPoint rp = rankPoints.get(i);
			JSONObject jo = new JSONObject();
			try {
				// The cache uses the short keys id and point, which loadFromLocal must match.
				jo.put("id", rp.mId);
				jo.put("point", rp.mPoint);
				ja.put(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		String content = ja.toString();
		File myFileDir = context.getFilesDir();
		File myFile = new File(myFileDir, "rank_point_info");
		Utils.writeFile(content, myFile.getAbsolutePath());
	}
	
	public static ArrayList<RankPoint> loadFromLocal(Context context) {
		File myFileDir = context.getFilesDir();
		File myFile = new File(myFileDir, "rank_point_info");
		if (!myFile.exists()) {
			return null;
		}
		
		// Unparseable content yields an empty list rather than null.
		String content = Utils.readFile(myFile.getAbsolutePath());
		ArrayList<RankPoint> rpList = new ArrayList<RankPoint>();
		
		try {
			JSONArray ja = new JSONArray(content);
			
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				int id = jo.getInt("id");
				int point = jo.getInt("point");
				RankPoint rp = new RankPoint(id, point);
				rpList.add(rp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rpList;
	}
}
