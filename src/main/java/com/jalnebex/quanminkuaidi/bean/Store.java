/*
 * Keeps the app-wide list of stores: initStoreList requests it from the server, decodeStoreList
 * turns the JSON into Store objects, and the result goes into KuaiDiApp's mStoreList. A successful
 * fetch is also written to the store_info file by saveToLocal, and loadFromLocal reads that file
 * back when the request errors or the server reports failure. After either path, MainActivity is
 * asked to refresh if the user is logged in as a store and a list is available. getStoreInfoById
 * then finds stores by id in the app's list.
 */
package com.jalnebex.quanminkuaidi.bean;

import android.content.Context;

import com.jalnebex.quanminkuaidi.KuaiDiApp;
import com.jalnebex.quanminkuaidi.activity.MainActivity;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store record, with province, city and district held both as region ids and as the region
 * names resolved when the record was decoded.
 */
public class Store {

    public int mId;
    public String mName;
    public String mAddress;
    public String mProvince;
    public String mCity;
    public String mDistrict;

    public int mProvinceId;
    public int mCityId;
    public int mDistrictId;

    // 是否总店
    public boolean mIsGeneralStore;

    public Store(int id, String name, String address,
                 String province, String city, String district,
                 int provinceId, int cityId, int districtId,
                 boolean isGeneralStore) {

        mId = id;
        mName = name;
        mAddress = address;
        mProvince = province;
        mCity = city;
        mDistrict = district;
        mProvinceId = provinceId;
        mCityId = cityId;
        mDistrictId = districtId;
        mIsGeneralStore = isGeneralStore;
    }

    /**
     * 从服务器获取门店列表，失败时使用本地缓存
     */
    public static void initStoreList(final Context context) {

        String url = "https://www.shop-server.example/ecmobile/?url=/goods/getAllShopsInfo";

        ServerTask st = new ServerTask(context, url, new ServerTask.ServerCallBack() {
            @Override
            public void onServerSuccess(JSONObject result, List<Cookie> cookies) {

                // isTaskSucc separates a failure reported by the server from a transport error;
                // the first falls back to the cache in the else branch below, the second in
                // onServerError.
                if (ServerTask.isTaskSucc(result)) {
                    JSONArray data = ServerTask.getTaskJsonArrayData(result);

                    // mStoreList is assigned before saving, so the cache file holds the same list
                    // the app now uses.
                    KuaiDiApp.getInstance().mStoreList = decodeStoreList(context, data);

                    // 保存到本地文件
                    saveToLocal(context, KuaiDiApp.getInstance().mStoreList);

                } else {
                    // 获取失败使用本地数据

                    KuaiDiApp.getInstance().mStoreList = loadFromLocal(context);
                }

                // 如果已经登陆了更新UI
                if (KuaiDiApp.getInstance().mIsStore && KuaiDiApp.getInstance().mStoreList != null
                        && MainActivity.mInstance != null) {
                    // Runs only when a list exists, which after a cache fallback means store_info
                    // was present and loadFromLocal did not return null.
                    MainActivity.mInstance.updateWhenLoginStatusChange();
                }
            }

            @Override
            public void onServerError(String errMsg) {

                // 获取失败使用本地数据
                KuaiDiApp.getInstance().mStoreList = loadFromLocal(context);

                // 如果已经登陆了更新UI
                if (KuaiDiApp.getInstance().mIsStore && KuaiDiApp.getInstance().mStoreList != null
                        && MainActivity.mInstance != null) {
                    MainActivity.mInstance.updateWhenLoginStatusChange();
                }
            }
        });
        st.asyncJson(null);
    }

    /**
     * Each entry needs shop_id, shop_name, shop_address, the three region ids and
     * shop_general_store. Any nonzero shop_general_store, e.g. 1 or -1, marks a general store, and
     * such stores are dropped, so the returned list holds only branch stores.
     */
    public static ArrayList<Store> decodeStoreList(Context context, JSONArray data) {
        ArrayList<Store> stores = new ArrayList<Store>();
        // An entry that fails to parse is skipped, and the rest are kept.
        for (int i=0; i<data.length(); i++) {
            try {
                JSONObject jo = data.getJSONObject(i);

                int id = jo.getInt("shop_id");
                String name = jo.getString("shop_name");
                String address = jo.getString("shop_address");

                int provinceId = jo.getInt("province");
                int cityId = jo.getInt("city");
                int districtId = jo.getInt("district");

                int isGenInt = jo.getInt("shop_general_store");
                boolean isGeneralStore;
                if (isGenInt == 0) {
                    isGeneralStore = false;
                } else {
                    isGeneralStore = true;
                }

                // A zero or negative id is looked up as region 0, so a districtId of -3 takes its
                // name from region 0 while the raw -3 is still stored in mDistrictId.
                Region province = Region.getRegionById(provinceId > 0 ? provinceId : 0);
                Region city = Region.getRegionById(cityId > 0 ? cityId : 0);
                Region district = Region.getRegionById(districtId > 0 ? districtId : 0);
                Store s = new Store(id, name, address,
                        province.mName, city.mName, district.mName,
                        provinceId, cityId, districtId, isGeneralStore);

                if (s.mIsGeneralStore == false)
                    stores.add(s);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return stores;
    }

    /**
     * Writes a JSON array to store_info in the app's files directory, using its own keys (id,
     * name, province_id and so on) rather than the server's, the already resolved region names,
     * and the flag as a boolean; loadFromLocal reads exactly these keys. A record whose put fails
     * is left out.
     */
    public static void saveToLocal(Context context, ArrayList<Store> stores) {
        JSONArray ja = new JSONArray();

        for (int i=0; i<stores.size(); i++) {
            Store s = stores.get(i);
            JSONObject jo = new JSONObject();
            try {

                jo.put("id", s.mId);
                jo.put("name", s.mName);
                jo.put("address", s.mAddress);
                jo.put("province", s.mProvince);
                jo.put("city", s.mCity);
                jo.put("district", s.mDistrict);

                jo.put("province_id", s.mProvinceId);
                jo.put("city_id", s.mCityId);
                jo.put("district_id", s.mDistrictId);
                jo.put("shop_general_store", s.mIsGeneralStore);

                ja.put(jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String content = ja.toString();
        File myFileDir = context.getFilesDir();
        File myFile = new File(myFileDir, "store_info");
        Utils.writeFile(content, myFile.getAbsolutePath());

    }

    /**
     * Returns null when store_info does not exist, and initStoreList stores that null in
     * mStoreList. A malformed record stops parsing, so the list keeps only the records before it,
     * possibly none. Unlike decodeStoreList, general stores are not filtered out here.
     */
    public static ArrayList<Store> loadFromLocal(Context context) {

        ArrayList<Store> stores = null;

        File myFileDir = context.getFilesDir();
        File myFile = new File(myFileDir, "store_info");

        if (!myFile.exists())
            return null;

        String content = Utils.readFile(myFile.getAbsolutePath());

        stores = new ArrayList<Store>();
        try {

            JSONArray ja = new JSONArray(content);

            for (int i=0; i<ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                int id = jo.getInt("id");
                int provinceId = jo.getInt("province_id");
                int cityId = jo.getInt("city_id");
                int districtId = jo.getInt("district_id");
                String name = jo.getString("name");
                String address = jo.getString("address");
                String province = jo.getString("province");
                String city = jo.getString("city");
                String district = jo.getString("district");
                boolean shopGeneralStore = jo.getBoolean("shop_general_store");

                Store s = new Store(id, name, address,
                        province, city, district,
                        provinceId, cityId, districtId, shopGeneralStore);
                stores.add(s);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stores;
    }

    /**
     * Scans the app's list and returns the first store whose mId matches, or null when nothing
     * matches or the list is null. A list decoded from the server has no general stores, so a
     * general store's id finds nothing there.
     */
    public static Store getStoreInfoById(Context context, int id) {

        Store store = null;

        ArrayList<Store> stores = KuaiDiApp.getInstance().getStoreList(context);
        if (stores != null) {
            for (int i=0; i<stores.size(); i++) {
                Store s = stores.get(i);
                if (s.mId == id) {
                    store = s;
                    break;
                }
            }
        }

        return store;
    }

}
