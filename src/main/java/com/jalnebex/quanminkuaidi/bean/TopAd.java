/*
 * Fetches and parses the top ads: getTopAdList sends the request and hands the raw result to the
 * caller's callback, decodeList turns a data array into TopAd objects, and getImage downloads one
 * ad's picture through ServerTask as an ad file.
 */
package com.jalnebex.quanminkuaidi.bean;

import android.content.Context;

import com.jalnebex.quanminkuaidi.common.ServerTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopAd {

    public String mImgUrl;
    public String mTargetUrl;

    public static void getTopAdList(Context context, ServerTask.ServerCallBack callback) {

        String url = "https://www.shop-server.example/ecmobile/?url=/express/express_ad_index_flash";

        ServerTask st = new ServerTask(context, url, callback);
        st.asyncJson(null);
    }

    public void getImage(Context context, ServerTask.FileDownloadCallBack callback) {

        ServerTask st = new ServerTask(context, callback, ServerTask.FileType.ad);
        st.downloadByUrl(mImgUrl);
    }

    /**
     * Unlike Store.decodeStoreList, the try wraps the whole loop, so the first entry missing src
     * or url ends parsing; if the third of five entries is bad, two ads are returned.
     */
    public static ArrayList<TopAd> decodeList(JSONArray data) {
        ArrayList<TopAd> list = new ArrayList<TopAd>();
        try {
            for (int i=0; i < data.length(); i++) {
                JSONObject jo = data.getJSONObject(i);
                String imgUrl = jo.getString("src");
                String targetUrl = jo.getString("url");

                TopAd ad = new TopAd();
                ad.mImgUrl = imgUrl;
                ad.mTargetUrl = targetUrl;
                list.add(ad);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
