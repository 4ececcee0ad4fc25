/*
 * Models the signed-in courier account and groups the account-related server calls as static
 * methods. The session identity, uid and sid, is saved to shared preferences by saveToSp. At
 * startup initFromSp restores it into the app singleton's mMyInfo, and clearFromSp wipes it. Most
 * request methods read that singleton to put a session object into a JSON body, which they hand to
 * an asynchronous ServerTask whose callback receives the reply. decode builds a User from a
 * sign-in style reply, and updateUserInfo refreshes an existing one from a user-info reply.
 */
package com.jalnebex.quanminkuaidi.bean;

import android.content.Context;
import android.text.TextUtils;

import com.jalnebex.huilinwj.HuiLinCore;
import com.jalnebex.quanminkuaidi.KuaiDiApp;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.ServerTask.ServerCallBack;
import com.jalnebex.quanminkuaidi.common.Utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Serializable, but the preference round trip keeps only uid, sid, express points,
 * express rank, the store flag and the shop name, so every other field is empty after initFromSp.
 */
public class User implements Serializable {

	/**
	 * Role-check status codes 0 to 3; no code in this class assigns them to a field.
	 */
	public static final int CHECK_ROLE_STATUS_UNCHECK = 0;
	public static final int CHECK_ROLE_STATUS_CHECKING = 1;
	public static final int CHECK_ROLE_STATUS_OK = 2;
	public static final int CHECK_ROLE_STATUS_ERROR = 3;

	/**
	 * mId and mSid together form the session sent in every authenticated request, and they are the
	 * only two values initFromSp requires to be non-empty.
	 */
	public String mId;
	public String mSid;
	public String mName;
	public String mRankName;
	public int mRankId;
	public String mPhone;
	public int mPoints;
	public int mExpressPoints;
	public String mExpressRank;
	public int mExpressValidated;
	public String mExpressDescription;
	public double mExpressMoney;
    public double mMoney;
    public boolean mIsStore = false;
    public String mShopName;

	/**
	 * Sets only the fields that decode and initFromSp both supply; name, phone, rank id, money and
	 * the rest keep their Java defaults until assigned.
	 */
	public User(String uid, String sid, int expressPoints, String expressRank, boolean isStore) {
		mId = uid;
		mSid = sid;
		mExpressPoints = expressPoints;
		mExpressRank = expressRank;
        mIsStore = isStore;
	}

	/**
	 * Restores a login from shared preferences. If either uid or sid is empty, which is what
	 * clearFromSp leaves behind, the app singleton is not touched and the user stays logged out.
	 */
	public static void initFromSp(Context context) {
		String uid = Utils.spLoadString(context, "uid");
		String sid = Utils.spLoadString(context, "sid");
		int expressPoints = Utils.spLoadInt(context, "express_points");
		String expressRank = Utils.spLoadString(context, "express_rank");
        boolean isStore = Utils.spLoadBoolean(context, "is_store");
        String shopName = Utils.spLoadString(context,"shop_name");

		if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(sid)) {
			// The store flag is copied both onto the User and onto the app singleton, and the
			// login flag is set before initSetting runs.
			KuaiDiApp.getInstance().mMyInfo = new User(uid, sid, expressPoints, expressRank, isStore);
            KuaiDiApp.getInstance().mMyInfo.mShopName = shopName;
			KuaiDiApp.getInstance().mIsLogin = true;
            KuaiDiApp.getInstance().mIsStore = isStore;
            KuaiDiApp.getInstance().initSetting();
		}
	}

	/**
	 * Persists the session plus the few fields initFromSp reads back; name, phone, money and the
	 * other values are not saved and must be fetched again, for example with getUserInfo.
	 */
	public void saveToSp(Context context) {
		Utils.spSaveString(context, "uid", mId);
		Utils.spSaveString(context, "sid", mSid);
		Utils.spSaveInt(context, "express_points", mExpressPoints);
		Utils.spSaveString(context, "express_rank", mExpressRank);
        Utils.spSaveBoolean(context,"is_store",mIsStore);
        Utils.spSaveString(context,"shop_name",mShopName);
	}

	/**
	 * Overwrites the keys rather than removing them; the empty uid and sid are what make a later
	 * initFromSp skip restoring. The per-user sound setting is left in place.
	 */
	public void clearFromSp(Context context) {
		Utils.spSaveString(context, "uid", "");
		Utils.spSaveString(context, "sid", "");
		Utils.spSaveInt(context, "express_points", 0);
		Utils.spSaveString(context, "express_rank", "");
        Utils.spSaveBoolean(context,"is_store",false);
        Utils.spSaveString(context,"shop_name","");
	}

	/**
	 * The key includes the user id, so each account keeps its own setting, e.g. is_sound_on_42 for
	 * mId 42; it defaults to true when nothing was stored.
	 */
	public boolean getIsSoundOn(Context context) {
		return Utils.spLoadBoolean(context, "is_sound_on_" + mId, true);
	}

	public void setIsSoundOn(Context context, boolean isSoundOn) {
		Utils.spSaveBoolean(context, "is_sound_on_" + mId, isSoundOn);
	}

	public static void getUserInfo(Context context, ServerCallBack callback) {
		String url = "https://www.courier-app.example/ecmobile/?url=/user/info";
		try {
			JSONObject json = new JSONObject();
			// With no mMyInfo, no request is sent. Instead the callback is called synchronously
			// through onServerSuccess with a local reply whose status has succeed 0 and error_code
			// 100, and with null cookies, so callers handle it on the same path as a server
			// answer.
			if (KuaiDiApp.getInstance().mMyInfo != null) {
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);

				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			} else {
				JSONObject needLoginJson = new JSONObject("{\"status\":{\"succeed\":0,\"error_code\":100}}");
				callback.onServerSuccess(needLoginJson, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSONException while building the body is reported through onServerError with a
			// fixed message, so the caller gets a callback instead of the exception.
			callback.onServerError("参数生成出错");
		}
	}

	/**
	 * Sign-in needs no session; the password goes through HuiLinCore.encodePassword before being
	 * put in the body.
	 */
	public static void login(Context context, String phone, String password, ServerCallBack callback) {
		String url = "https://www.courier-app.example/ecmobile/?url=/user/signin";
		try {
			JSONObject json = new JSONObject();
			json.put("name", phone);
			json.put("password", HuiLinCore.encodePassword(password));

			ServerTask st = new ServerTask(context, url, callback);
			st.asyncJson(json);
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}

	public static void register(Context context, String phone, String password, String verifyCode, String inviteCode,
			HashMap<String, String> cookie, ServerCallBack callback) {
		String url = "https://www.courier-app.example/ecmobile/?url=/user/signup";

		// Unlike login, the encoded password is also URL-encoded as UTF-8; if that step throws,
		// the value is sent only encodePassword-encoded.
		String encodePassword = HuiLinCore.encodePassword(password);
		try {
			encodePassword = URLEncoder.encode(encodePassword, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {
			JSONObject json = new JSONObject();
			json.put("name", phone);
			json.put("password", encodePassword);
			json.put("mobile_code", verifyCode);
			// The invite code is sent as up_id only when it is non-empty; null or an empty string
			// omits the field.
			if (!TextUtils.isEmpty(inviteCode)) {
				json.put("up_id", inviteCode);
			}

			ServerTask st = new ServerTask(context, url, callback);
			// The caller's cookie map goes with this request.
			st.asyncJson(json, cookie);
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}

	/**
	 * Shares the resetkey endpoint with modifyPassword. act forgetKey selects this mode, which
	 * identifies the account by phone and SMS code instead of a session.
	 */
	public static void forgetPassword(Context context, String phone, String newPassword, String receicer,
			String verifyCode, HashMap<String, String> cookie, ServerCallBack callback) {
		String url = "https://www.courier-app.example/ecmobile/?url=/user/resetkey";
		try {
			JSONObject json = new JSONObject();
			json.put("act", "forgetKey");
			json.put("name", phone);
			json.put("password", HuiLinCore.encodePassword(newPassword));
			// consignee is added only for a non-null receicer; an empty string is still sent.
			if (receicer != null) {
				json.put("consignee", receicer);
			}
			json.put("mobile_code", verifyCode);

			ServerTask st = new ServerTask(context, url, callback);
			st.asyncJson(json, cookie);
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}

	/**
	 * Same endpoint as forgetPassword but with act changeKey. Both passwords are encoded the same
	 * way, and a session is required, with the same local error reply when it is absent.
	 */
	public static void modifyPassword(Context context, String newPassword, String oldPassword,
			ServerCallBack callback) {
		String url = "https://www.courier-app.example/ecmobile/?url=/user/resetkey";
		try {
			JSONObject json = new JSONObject();
			if (KuaiDiApp.getInstance().mMyInfo != null) {
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);
				json.put("act", "changeKey");
				json.put("old_password", HuiLinCore.encodePassword(oldPassword));
				json.put("password", HuiLinCore.encodePassword(newPassword));

				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			} else {
				JSONObject needLoginJson = new JSONObject("{\"status\":{\"succeed\":0,\"error_code\":100}}");
				callback.onServerSuccess(needLoginJson, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}

	/**
	 * Posts to the sign-in endpoint with extra binding fields, so name and password authenticate
	 * the account in the same request that carries the new phone and its code.
	 */
	public static void bindPhone(Context context, String user, String password, String phone, String verifyCode,
			HashMap<String, String> cookie, ServerCallBack callback) {
		String url = "https://www.courier-app.example/ecmobile/?url=/user/signin";
		try {
			JSONObject json = new JSONObject();
			json.put("name", user);
			json.put("password", HuiLinCore.encodePassword(password));
			json.put("binding_mobile", phone);
			json.put("binding_mobile_code", verifyCode);

			ServerTask st = new ServerTask(context, url, callback);
			st.asyncJson(json, cookie);
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}

	/**
	 * Chains two requests. The first fetches an sms_code value and cookies. Only if it succeeds
	 * does the second request send the code to the phone, carrying those cookies. The caller's
	 * callback sees only the second reply, or an error from either step.
	 */
	public static void getRegisterVerifyCode(final Context context, final String phone, final ServerCallBack callback) {
		String url = "https://www.courier-app.example/sms/sms.php?act=getSmsCode";

		ServerCallBack smsCallBack = new ServerCallBack() {

			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				try {
					String secUrl = "https://www.courier-app.example/sms/sms.php?act=send";
					String smsCode = json.getString("sms_code");
					// Phone and code are appended as-is to the query string; this variant uses the
					// mobile parameter and getkeyback=0.
					secUrl += "&mobile=" + phone + "&smscode=" + smsCode + "&getkeyback=0&app=1";

					ServerTask secTask = new ServerTask(context, secUrl, callback);
					secTask.asyncJson(null, Utils.getCookieMap(cookies));
				} catch (JSONException e) {
					e.printStackTrace();
					// A first reply without sms_code ends the chain here with a fixed error
					// message, and no second request is sent.
					callback.onServerError("验证码获取失败");
				}
			}

			@Override
			public void onServerError(String errMsg) {
				// Errors from the first request are passed straight to the caller.
				callback.onServerError(errMsg);
			}

		};

		ServerTask st = new ServerTask(context, url, smsCallBack);
		st.asyncJson(null);
	}

	/**
	 * Same two-step flow as getRegisterVerifyCode, but the phone goes in the username parameter
	 * and getkeyback is 1.
	 */
	public static void getForgetPasswordVerifyCode(final Context context, final String phone, final ServerCallBack callback) {
		String url = "https://www.courier-app.example/sms/sms.php?act=getSmsCode";

		ServerCallBack smsCallBack = new ServerCallBack() {

			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				try {
					String secUrl = "https://www.courier-app.example/sms/sms.php?act=send";
					String smsCode = json.getString("sms_code");
					secUrl += "&username=" + phone + "&smscode=" + smsCode + "&getkeyback=1&app=1";

					ServerTask secTask = new ServerTask(context, secUrl, callback);
					secTask.asyncJson(null, Utils.getCookieMap(cookies));
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onServerError("验证码获取失败");
				}
			}

			@Override
			public void onServerError(String errMsg) {
				callback.onServerError(errMsg);
			}

		};

		ServerTask st = new ServerTask(context, url, smsCallBack);
		st.asyncJson(null);
	}

	/**
	 * Same two-step flow again, with username and getkeyback=2; the three verify-code methods
	 * differ only in these query parameters.
	 */
	public static void getBindPhoneVerifyCode(final Context context, final String phone, final ServerCallBack callback) {
		String url = "https://www.courier-app.example/sms/sms.php?act=getSmsCode";

		ServerCallBack smsCallBack = new ServerCallBack() {

			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				try {
					String secUrl = "https://www.courier-app.example/sms/sms.php?act=send";
					String smsCode = json.getString("sms_code");
					secUrl += "&username=" + phone + "&smscode=" + smsCode + "&getkeyback=2&app=1";

					ServerTask secTask = new ServerTask(context, secUrl, callback);
					secTask.asyncJson(null, Utils.getCookieMap(cookies));
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onServerError("验证码获取失败");
				}
			}

			@Override
			public void onServerError(String errMsg) {
				callback.onServerError(errMsg);
			}

		};

		ServerTask st = new ServerTask(context, url, smsCallBack);
		st.asyncJson(null);
	}

	/**
	 * Session-only request with the same logged-out fallback as getUserInfo, aimed at the balance
	 * and points endpoint.
	 */
	public static void getBalanceAndPoints(Context context, ServerCallBack callback) {
		String url = "https://www.courier-app.example/ecmobile/?url=/flow/vipintegralandblack";
		try {
			JSONObject json = new JSONObject();
			if (KuaiDiApp.getInstance().mMyInfo != null) {
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);

				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			} else {
				JSONObject needLoginJson = new JSONObject("{\"status\":{\"succeed\":0,\"error_code\":100}}");
				callback.onServerSuccess(needLoginJson, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}

	/**
	 * Session-only request like getUserInfo, with the same local error reply when no one is logged
	 * in.
	 */
	public static void getInviteCode(Context context, ServerCallBack callback) {
		String url = "https://www.courier-app.example/ecmobile/?url=/user/invite";
		try {
			JSONObject json = new JSONObject();
			if (KuaiDiApp.getInstance().mMyInfo != null) {
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);

				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			} else {
				JSONObject needLoginJson = new JSONObject("{\"status\":{\"succeed\":0,\"error_code\":100}}");
				callback.onServerSuccess(needLoginJson, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}

	/**
	 * Daily sign-in, session-only, with the same logged-out fallback as getUserInfo.
	 */
	public static void singIn(Context context, ServerCallBack callback) {
		String url = "https://www.courier-app.example/ecmobile/?url=/signin_everyday";
		try {
			JSONObject json = new JSONObject();
			if (KuaiDiApp.getInstance().mMyInfo != null) {
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);

				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			} else {
				JSONObject needLoginJson = new JSONObject("{\"status\":{\"succeed\":0,\"error_code\":100}}");
				callback.onServerSuccess(needLoginJson, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}

	/**
	 * money is sent as the caller's string unchanged, and paymentId as a JSON integer.
	 */
	public static void reCharge(Context context, String money, String content, int paymentId, ServerCallBack callback) {
		String url = "https://www.courier-app.example/ecmobile/?url=/flow/cardadd";
		try {
			JSONObject json = new JSONObject();
			if (KuaiDiApp.getInstance().mMyInfo != null) {
				JSONObject session = new JSONObject();
				session.put("uid", KuaiDiApp.getInstance().mMyInfo.mId);
				session.put("sid", KuaiDiApp.getInstance().mMyInfo.mSid);
				json.put("session", session);

				json.put("amount", money);
				json.put("user_note", content);
				json.put("payment_id", paymentId);

				ServerTask st = new ServerTask(context, url, callback);
				st.asyncJson(json);
			} else {
				JSONObject needLoginJson = new JSONObject("{\"status\":{\"succeed\":0,\"error_code\":100}}");
				callback.onServerSuccess(needLoginJson, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}

	/**
	 * Takes its session from the passed user, not from the app singleton, so it can run for a User
	 * that is not stored in mMyInfo; it has no logged-out branch.
	 */
	public static void checkRole(Context context, User user, String name, String idCard, String handImgPath,
			String faceImgPath, String backImgPath, ServerCallBack callback) {
		String url = "https://www.courier-app.example/ecmobile/?url=/express/express_validate/commit";
		try {
			JSONObject json = new JSONObject();
			JSONObject session = new JSONObject();
			session.put("uid", user.mId);
			session.put("sid", user.mSid);
			json.put("session", session);

			json.put("name", name);
			json.put("identity_card", idCard);
			// Each image path is read and Base64-encoded by Utils.getBase64Data inside the body,
			// so all three images travel in one JSON request.
			json.put("img_with_owner", Utils.getBase64Data(context, handImgPath));
			json.put("img_obverse", Utils.getBase64Data(context, faceImgPath));
			json.put("img_reverse", Utils.getBase64Data(context, backImgPath));

			ServerTask st = new ServerTask(context, url, callback);
			st.asyncJson(json);
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onServerError("参数生成出错");
		}
	}

	/**
	 * Reads every field before assigning any, so a reply missing one key leaves the object
	 * unchanged rather than half updated. Rank name, validation state and store fields are not
	 * refreshed here.
	 */
	public void updateUserInfo(JSONObject json) {
		try {
			String name = json.getString("name");
			String phone = json.getString("mobile_phone");
			int expressPoints = json.getInt("express_points");
			String expressRank = json.getString("express_rank");
			double expressMoney = json.getDouble("express_money");

			this.mName = name;
			this.mPhone = phone;
			this.mExpressPoints = expressPoints;
			this.mExpressRank = expressRank;
			this.mExpressMoney = expressMoney;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects a session object holding uid and sid plus a user object. Every key read is required,
	 * and any missing or mistyped one makes the method return null.
	 */
	public static User decode(JSONObject json) {
		User user = null;

		try {
			String uid;
			String sid;
			String name;
			String phone;
			int expressPoints;
			String expressRank;
			String rankName;
			int rankId;
			int expressValidated;
			String expressDescription;
			double expressMoney;
            boolean isStore;
            String shopName;

			JSONObject session = json.getJSONObject("session");
			uid = session.getString("uid");
			sid = session.getString("sid");

			JSONObject userJson = json.getJSONObject("user");
			name = userJson.getString("name");
			rankName = userJson.getString("rank_name");
			rankId = userJson.getInt("rank_id");
			phone = userJson.getString("mobile_phone");
			expressValidated = userJson.getInt("express_validated");
			expressDescription = userJson.getString("description");
			expressPoints = userJson.getInt("express_points");
			expressRank = userJson.getString("express_rank");
			expressMoney = userJson.getDouble("express_money");
            // Only the integer 1 marks a store user; 0 or any other value gives false.
            int isStoreInt = userJson.getInt("express_shop_user");
            if (isStoreInt == 1){
                isStore = true;
            } else {
                isStore = false;
            }

            shopName = userJson.getString("shop_name");

			user = new User(uid, sid, expressPoints, expressRank, isStore);
			user.mName = name;
			user.mRankName = rankName;
			user.mRankId = rankId;
			user.mPhone = phone;
			user.mExpressValidated = expressValidated;
			user.mExpressDescription = expressDescription;
			user.mExpressMoney = expressMoney;
            user.mShopName = shopName;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Null signals a malformed reply, so callers must check before use.
		return user;
	}
}
