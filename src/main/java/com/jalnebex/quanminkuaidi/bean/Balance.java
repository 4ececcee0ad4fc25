/*
 * Builds JSON request bodies for the courier's money endpoints, sends each one through a
 * ServerTask, and decodes the balance and transfer-record replies. Every request method copies uid
 * and sid from KuaiDiApp's shared mMyInfo into a nested session object. When mMyInfo is null,
 * nothing is sent and the callback is never called. Replies arrive later on the given
 * ServerCallBack, and the caller passes their JSON to decodeMoney or TransferRecord.decodeList.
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

public class Balance
{
	/**
	 * Page size sent as count_per_page by getTransferRecord; decodeList does not cap the number of
	 * records it returns.
	 */
	final static int COUNT_PER_PAGE = 30;
	
	public static void getMoney(Context context, ServerCallBack callback)
	{
		String url = "https://www.delivery.example/ecmobile/?url=/express/express_money/show_money";
		try
		{
			JSONObject json = new JSONObject();
			// With no logged-in user the method returns quietly, with no request and no callback.
			if(KuaiDiApp.getInstance().mMyInfo != null)
			{
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
				
				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			// Only a JSONException while the body is built lands here, and onServerError then runs
			// on the calling thread before this method returns.
			callback.onServerError("参数生成出错");
		}
	}
	
	public static void transferToHuilin(Context context, double money, ServerCallBack callback)
	{
		String url = "https://www.delivery.example/ecmobile/?url=/express/express_money/refund_surplus";
		try
		{
			JSONObject json = new JSONObject();
			if(KuaiDiApp.getInstance().mMyInfo != null)
			{
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
				// put(String, double) rejects NaN and infinite amounts with a JSONException, so
				// such a value ends in onServerError instead of a request.
				json.put("money", money);
				
				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}
	
	public static void transferToBank(Context context, double money, String name, String cardId, String bankName, String bankCardId, ServerCallBack callback)
	{
		String url = "https://www.delivery.example/ecmobile/?url=/express/express_money/refund_bank";
		try
		{
			JSONObject json = new JSONObject();
			if(KuaiDiApp.getInstance().mMyInfo != null)
			{
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
				json.put("money", money);
				json.put("name", name);
				// cardId is sent as identity_card and bankCardId as bank_number, and all four of
				// these parameters are Strings, so callers must keep the order name, cardId,
				// bankName, bankCardId.
				json.put("identity_card", cardId);
				json.put("bank_name", bankName);
				json.put("bank_number", bankCardId);
				
				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}
	
	public static void getTransferRecord(Context context, int page, ServerCallBack callback)
	{
		String url = "https://www.delivery.example/ecmobile/?url=/express/express_money/refund_record";
		try
		{
			JSONObject json = new JSONObject();
			if(KuaiDiApp.getInstance().mMyInfo != null)
			{
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
				// The page value goes out unchanged; its range is not checked here.
				json.put("page", page);
				json.put("count_per_page", COUNT_PER_PAGE);
				
				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}
	
	public static void getTransferRecordCount(Context context, ServerCallBack callback)
	{
		String url = "https://www.delivery.example/ecmobile/?url=/express/express_money/rest_count";
		try
		{
			JSONObject json = new JSONObject();
			if(KuaiDiApp.getInstance().mMyInfo != null)
			{
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
				
				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}
	
	/**
	 * Returns 0 when express_money is missing or not numeric; getDouble also accepts a numeric
	 * string such as "12.5".
	 */
	public static double decodeMoney(JSONObject json)
	{
		double money = 0;
		try
		{
			money = json.getDouble("express_money");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return money;
	}
	
	/**
	 * One transfer entry from the record list, with public fields set by the constructor.
	 */
	public static class TransferRecord
	{
		/**
		 * decode stores the server's method and refund_status values as given, without checking
		 * them against these codes.
		 */
		public static final int METHOD_BALANCE = 1;
		public static final int METHOD_BANK = 2;
		public static final int STATUS_ING = 0;
		public static final int STATUS_SUCC = 1;
		public static final int STATUS_FIAL = 2;
		
		public int mMethod;
		public String mTime;
		public int	mStatus;
		public double mMoney;
		
		public TransferRecord(int method, String time, int status, double money)
		{
			mMethod = method;
			mTime = time;
			mStatus = status;
			mMoney = money;
		}
		
		public static ArrayList<TransferRecord> decodeList(JSONArray jsonArray)
		{
			ArrayList<TransferRecord> list = new ArrayList<TransferRecord>();
			// A non-object element or a record missing a field is dropped, so three elements with
			// one lacking money give a list of two.
			for(int i = 0; i < jsonArray.length(); i++)
			{
				try
				{
					TransferRecord record = decode(jsonArray.getJSONObject(i));
					if(record != null)
					{
						list.add(record);
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			return list;
		}
		
		public static TransferRecord decode(JSONObject json)
		{
			TransferRecord record = null;
			try
			{
				// All four keys are required, and if any is missing or mistyped decode returns
				// null instead of a partial record.
				int method = json.getInt("method");
				String time = json.getString("create_time");
				int status = json.getInt("refund_status");
				double money = json.getDouble("money");
				record = new TransferRecord(method, time, status, money);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			return record;
		}
	}
}
