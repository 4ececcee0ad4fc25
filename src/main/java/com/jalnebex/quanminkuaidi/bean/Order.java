/*
 * Sends courier order requests through ServerTask (listing, history, search and the per-order
 * actions) and turns order JSON into Order objects. Each request copies uid and sid from
 * KuaiDiApp's shared mMyInfo into a session object. With no logged-in user, the list, history and
 * search calls still send, just without a session. The per-order actions instead hand the callback
 * a built failure response through onServerSuccess. Callers decode the returned array with
 * decodeList, which passes each element to decode.
 */
package com.jalnebex.quanminkuaidi.bean;

import android.content.Context;

import com.jalnebex.quanminkuaidi.KuaiDiApp;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.ServerTask.ServerCallBack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order
{
	public static final int START_TO_NOW_OUTTIME = 1800;
	public static final int PAY_TO_NOW_OUTTIME = 1800;
	/**
	 * Page size sent with every list, history and search request.
	 */
	final static int COUNT_PER_PAGE = 30;

	public int mId;
	/**
	 * Set only when the order JSON carries an id key; otherwise it stays 0.
	 */
	public int mHistoryId;
	public int mStatus;
	public int mDistance;
	/**
	 * Elapsed-second counters copied from the express_*ton_time keys; the time strings below are
	 * stored exactly as received.
	 */
	public int mPayToNowSecond;
	public int mStartToNowSecond;
	public int mReceiveToNowSecond;
	public int mDeliveryToNowSecond;
	public String mShopAddress;
	public String mDestination;
    public double mPrice;
    public String mPayTime;
    public String mStartTime;
    public String mReceiveTime;
    public String mDeliveryTime;
    public String mAbandonTime;
    public String mArrivalTime;
    public String mRejectTime;

	/**
	 * Sets only the core fields, and decode fills the time strings, counters and history id
	 * afterwards.
	 */
	public Order(int id, int status, int dis, String shopAddress, String desAddress, double price)
	{
		mId = id;
		mStatus = status;
		mDistance = dis;
		mShopAddress = shopAddress;
		mDestination = desAddress;
		mPrice = price;
	}

	/**
	 * Builds the paged order-list query, in which each optional filter is left out when its
	 * argument is negative.
	 */
	public static void getList(Context context, int shopID, int status, boolean isMyOrder, int lastId, ServerCallBack callback)
	{
		try
		{
			String url = "https://www.delivery.example/ecmobile/?url=/express/express_order/get_list";
			
			JSONObject json = new JSONObject();
			if(KuaiDiApp.getInstance().mMyInfo != null)
			{
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
			}
			if(shopID >= 0)
			{
				json.put("shop_id", shopID);
			}
			// When isMyOrder is true, the status argument is ignored and the fixed array "2","3"
			// is sent; these codes go out as strings, unlike the single int in the else branch.
			if(isMyOrder)
			{
				JSONArray array = new JSONArray();
				array.put("2");
				array.put("3");
				json.put("status", array);
			}
			else
			{
				// A non-negative status is sent as one int, while a negative one such as -1 sends
				// the string array 0, 1, 2, 3, 4, 6, which leaves out 5.
				if(status >= 0)
					json.put("status", status);
				else
				{
					JSONArray array = new JSONArray();
					array.put("0");
					array.put("1");
					array.put("2");
					array.put("3");
					array.put("4");
					array.put("6");
					json.put("status", array);
				}
			}
			// lastId is sent as id only when non-negative, so -1 sends no id.
			if(lastId >= 0)
				json.put("id", lastId);
			
			// my_order goes out as 1 or 0, in addition to the status choice above.
			json.put("my_order", isMyOrder ? 1 : 0);
			json.put("count_per_page", COUNT_PER_PAGE);
			
			ServerTask st = new ServerTask(context, url, callback);
			st.asyncJson(json);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}
	
	public static void getHistory(Context context, int lastId, ServerCallBack callback)
	{
		String url = "https://www.delivery.example/ecmobile/?url=/express/express_order/get_list";
		try
		{
			JSONObject json = new JSONObject();
			if(KuaiDiApp.getInstance().mMyInfo != null)
			{
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
			}
			// Uses the same endpoint as getList and differs only by is_history set to 1 and by
			// sending no status, shop_id or my_order.
			json.put("is_history", 1);
			if(lastId >= 0)
				json.put("id", lastId);
			
			json.put("count_per_page", COUNT_PER_PAGE);
			
			ServerTask st = new ServerTask(context, url, callback);
			st.asyncJson(json);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}
	
	public static void search(Context context, String key, int lastId, ServerCallBack callback)
	{
		String url = "https://www.delivery.example/ecmobile/?url=/express/express_search";
		try
		{
			JSONObject json = new JSONObject();
			if(KuaiDiApp.getInstance().mMyInfo != null)
			{
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
			}
			// If key is null, JSONObject.put removes the entry, so keywords is left out of the
			// body.
			json.put("keywords", key);
			if(lastId >= 0)
				json.put("id", lastId);
			
			json.put("count_per_page", COUNT_PER_PAGE);
			
			ServerTask st = new ServerTask(context, url, callback);
			st.asyncJson(json);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}

	public static void stockUp(Context context, int orderId, ServerCallBack callback)
	{
		String url = "https://www.delivery.example/ecmobile/?url=/express/express_order/stockup";
		try
		{
			JSONObject json = new JSONObject();
			if(KuaiDiApp.getInstance().mMyInfo != null)
			{
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
				json.put("order_id", orderId);
				
				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			}
			else
			{
				// With no logged-in user, no request is made. The callback instead gets,
				// synchronously, a response whose status holds succeed 0 and error_code 100, with
				// null cookies. It reaches the same handler as a real reply, so that handler must
				// accept null cookies.
				JSONObject needLoginJson = new JSONObject("{\"status\":{\"succeed\":0,\"error_code\":100}}");
				callback.onServerSuccess(needLoginJson, null);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}
	
	public static void getOrder(Context context, int orderId, ServerCallBack callback)
	{
		String url = "https://www.delivery.example/ecmobile/?url=/express/express_order/order_commit";
		try
		{
			JSONObject json = new JSONObject();
			if(KuaiDiApp.getInstance().mMyInfo != null)
			{
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
				// order_id takes the int id, as in Order.mId, whereas abandon and handleReturn
				// identify the order by an order_sn string.
				json.put("order_id", orderId);
				
				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			}
			else
			{
				// Same built not-logged-in reply as in stockUp.
				JSONObject needLoginJson = new JSONObject("{\"status\":{\"succeed\":0,\"error_code\":100}}");
				callback.onServerSuccess(needLoginJson, null);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}

	public static void ensureOrder(Context context, int orderId, ServerCallBack callback)
	{
		String url = "https://www.delivery.example/ecmobile/?url=/express/express_order/shipping";
		try
		{
			JSONObject json = new JSONObject();
			if(KuaiDiApp.getInstance().mMyInfo != null)
			{
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
				json.put("order_id", orderId);
				
				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			}
			else
			{
				// Same built not-logged-in reply as in stockUp.
				JSONObject needLoginJson = new JSONObject("{\"status\":{\"succeed\":0,\"error_code\":100}}");
				callback.onServerSuccess(needLoginJson, null);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}

	public static void arrive(Context context, int orderId, String code, ServerCallBack callback)
	{
		String url = "https://www.delivery.example/ecmobile/?url=/express/express_order/arrival";
		try
		{
			JSONObject json = new JSONObject();
			if(KuaiDiApp.getInstance().mMyInfo != null)
			{
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
				json.put("order_id", orderId);
				// code is sent as express_code alongside the order id and is not checked here.
				json.put("express_code", code);
				
				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			}
			else
			{
				JSONObject needLoginJson = new JSONObject("{\"status\":{\"succeed\":0,\"error_code\":100}}");
				callback.onServerSuccess(needLoginJson, null);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}

	public static void abandon(Context context, String ordersn, ServerCallBack callback)
	{
		String url = "https://www.delivery.example/ecmobile/?url=/express/express_order/abandon";
		try
		{
			JSONObject json = new JSONObject();
			if(KuaiDiApp.getInstance().mMyInfo != null)
			{
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
				// The order is identified by order_sn, a string that Order does not store, so
				// callers must get it from another source.
				json.put("order_sn", ordersn);
				
				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			}
			else
			{
				JSONObject needLoginJson = new JSONObject("{\"status\":{\"succeed\":0,\"error_code\":100}}");
				callback.onServerSuccess(needLoginJson, null);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}
	
	public static void handleReturn(Context context, String ordersn, ServerCallBack callback)
	{
		String url = "https://www.delivery.example/ecmobile/?url=/express/express_order/wait_return_money";
		try
		{
			JSONObject json = new JSONObject();
			if(KuaiDiApp.getInstance().mMyInfo != null)
			{
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
				json.put("order_sn", ordersn);
				
				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			}
			else
			{
				// Same built not-logged-in reply as in stockUp.
				JSONObject needLoginJson = new JSONObject("{\"status\":{\"succeed\":0,\"error_code\":100}}");
				callback.onServerSuccess(needLoginJson, null);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}

	public static ArrayList<Order> decodeList(JSONArray array)
	{
		ArrayList<Order> list = new ArrayList<Order>();
		// An element that is not a JSON object is skipped after its stack trace is printed.
		for(int i = 0; i < array.length(); i++)
		{
			try
			{
				list.add(decode(array.getJSONObject(i)));
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		return list;
	}

	public static Order decode(JSONObject json)
	{
		Order order = null;
		try
		{
			// All seventeen required keys are read before the Order is built, so any one missing
			// or mistyped makes decode return null instead of a partly filled order.
			int id = json.getInt("order_id");
			int status = json.getInt("express_status");
			int dis = json.getInt("express_distance");
			String shopAddress = json.getString("shop_address");
			String address = json.getString("distination");
			// commission becomes mPrice. getInt on the distance and counters also accepts numeric
			// strings and truncates doubles, so 12.7 becomes 12.
			double price = json.getDouble("commission");
			String pay_time = json.getString("pay_time");
			String start_time = json.getString("express_starttime");
			String receive_time = json.getString("express_receivedtime");
			String delivery_time = json.getString("express_deliverytime");
			String abandon_time = json.getString("express_abandontime");
			String arrival_time = json.getString("express_arrivaltime");
			String reject_time = json.getString("express_rejecttime");
			int payToNow = json.getInt("express_pton_time");
			int startToNow = json.getInt("express_ston_time");
			int receiveToNow = json.getInt("express_rton_time");
			int deliveryToNow = json.getInt("express_dton_time");
			order = new Order(id, status, dis, shopAddress, address, price);
			order.mPayTime = pay_time;
			order.mStartTime = start_time;
			order.mReceiveTime = receive_time;
			order.mDeliveryTime = delivery_time;
			order.mAbandonTime = abandon_time;
			order.mArrivalTime = arrival_time;
			order.mRejectTime = reject_time;
			order.mPayToNowSecond = payToNow;
			order.mStartToNowSecond = startToNow;
			order.mReceiveToNowSecond = receiveToNow;
			order.mDeliveryToNowSecond = deliveryToNow;
			// id is optional. If it is present but not an int, the exception is caught after the
			// order is built, so the order is still returned with mHistoryId left at 0.
			if(json.has("id"))
			{
				int historyId = json.getInt("id");
				order.mHistoryId = historyId;
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return order;
	}
}
