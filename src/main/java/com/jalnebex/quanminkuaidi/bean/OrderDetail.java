/*
 * Models an order's detail: the base order, its serial number, contacts, note, goods and an
 * optional courier. getOrderDetail posts a JSON body with the session and an id through
 * ServerTask, and the reply object is turned into an instance by decode. decode reuses
 * Order.decode on the same object and hands the goods_list array to Goods.decodeList. Parsing
 * failures are printed and swallowed, so callers must handle null results and null list entries.
 */
package com.jalnebex.quanminkuaidi.bean;

import android.content.Context;
import android.text.TextUtils;

import com.jalnebex.quanminkuaidi.KuaiDiApp;
import com.jalnebex.quanminkuaidi.common.ServerTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetail {
	public Order mOrder;
	public String mSn;
	public String mShopTel;
	public String mConsignee;
	public String mMobile;
	public String mPostscript;
	public ArrayList<Goods> mGoodsList;
	/**
	 * Courier name and phone; they stay null unless the response carries express_deliverymobile.
	 */
	public String mGetOrderPersonName;
	public String mGetOrderPersonPhone;
	
	public OrderDetail(Order order, String sn, String shopTel, String consignee,
					   String mobile, String postScript, ArrayList<Goods> goodsArray) {
		this.mOrder = order;
		this.mSn = sn;
		this.mShopTel = shopTel;
		this.mConsignee = consignee;
		this.mMobile = mobile;
		this.mPostscript = postScript;
		this.mGoodsList = goodsArray;
	}
	
	public static class Goods {
		public int mId;
		public String mName;
		public int mNum;
		public String mImgPath;
		
		public Goods(int id, String name,
					 int num, String img) {
			this.mId = id;
			this.mName = name;
			this.mNum = num;
			this.mImgPath = img;
		}
		
		/**
		 * Each call starts a new download of mImgPath as a product file; the result arrives
		 * through cb, not as a return value.
		 */
		public void getImage(Context context, ServerTask.FileDownloadCallBack cb) {
			ServerTask st = new ServerTask(context, cb, ServerTask.FileType.product);
			st.downloadByUrl(this.mImgPath);
		}
		
		/**
		 * An entry is skipped only when getJSONObject fails. When decode itself fails it returns
		 * null and that null is still added, so the list can hold null items.
		 */
		public static ArrayList<Goods> decodeList(JSONArray jsonArray) {
			ArrayList<Goods> list = new ArrayList<Goods>();
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					list.add(Goods.decode(jsonArray.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return list;
		}

		public static Goods decode(JSONObject json) {
			Goods goods = null;
			try {
				int id = json.getInt("goods_id");
				String name = json.getString("goods_name");
				int num = json.getInt("goods_number");
				String imgPath = json.getString("goods_img");
				// Relative image paths get a fixed host prefix; an empty path stays empty, so no
				// address is formed from the host alone.
				if (!TextUtils.isEmpty(imgPath)) {
					imgPath = "http://www.shop.example/" + imgPath;
				}
				goods = new Goods(id, name, num, imgPath);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return goods;
		}
	}
	
	public static void getOrderDetail(Context context, int id,
			boolean isHistory, ServerTask.ServerCallBack cb) {
		try {
			String url = "https://www.shop.example/ecmobile/?url=/express/express_order/order_detail";
			JSONObject json = new JSONObject();
			if (KuaiDiApp.getInstance().mMyInfo != null) {
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
			}
			
			// The same id is sent under history_id for an archived order and under order_id
			// otherwise, e.g. (42, true) sends history_id 42.
			if (isHistory) {
				json.put("history_id", id);
			} else {
				json.put("order_id", id);
			}
			
			ServerTask st = new ServerTask(context, url, cb);
			st.asyncJson(json);
		} catch (JSONException e) {
			e.printStackTrace();
			cb.onServerError("参数生成出错");
		}
	}
	
	public static OrderDetail decode(JSONObject json) {
		OrderDetail orderDetail = null;
		try {
			Order order = Order.decode(json);
			String sn = json.getString("order_sn");
			String shopTel = json.getString("shop_tel");
			String consignee = json.getString("consignee");
			String mobile = json.getString("mobile");
			String postScript = json.getString("postscript");
			JSONArray goodsArray = json.getJSONArray("goods_list");
			ArrayList<Goods> goodsList = Goods.decodeList(goodsArray);
			
			orderDetail = new OrderDetail(order, sn, shopTel, consignee,
					mobile, postScript, goodsList);
			
			// Only the mobile key is checked. If it exists but express_deliveryname is missing,
			// the exception leaves the courier fields null, yet the already built object is still
			// returned.
			if (json.has("express_deliverymobile")) {
				String getOrderPersonName = json.getString("express_deliveryname");
				String getOrderPersonPhone = json.getString("express_deliverymobile");
				
				orderDetail.mGetOrderPersonName = getOrderPersonName;
				orderDetail.mGetOrderPersonPhone = getOrderPersonPhone;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return orderDetail;
	}
}
