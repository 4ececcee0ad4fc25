/*
 * Sends form-encoded POST requests through AQuery and hands the parsed JSON reply to a
 * ServerCallBack, or downloads a file to a per-type folder on local storage and reports it to a
 * FileDownloadCallBack. Each instance works in one of two modes, chosen by its constructor:
 * request mode sets url and serverCallBack, and download mode sets fileDownloadCallBack and
 * fileType. The static helpers read the reply envelope, where a "status" object carries "succeed",
 * "error_code" and "error_desc" and the payload sits under "data".
 */
package com.jalnebex.quanminkuaidi.common;

import android.content.Context;
import android.text.TextUtils;

import com.androidquery.AQuery;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.jalnebex.quanminkuaidi.KuaiDiApp;
import com.jalnebex.quanminkuaidi.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerTask {

	/**
	 * Chooses the subfolder under the image store directory that getFileByUrl uses for a download.
	 */
	public static enum FileType {
		brand, product, comment, avatar, ad
	};

	protected AQuery aq;
	protected Context context;
	protected ServerCallBack serverCallBack;
	protected FileDownloadCallBack fileDownloadCallBack;
	protected FileType fileType;
	/**
	 * Stays empty in download mode until downloadByUrl stores the rewritten file URL here.
	 */
	protected String url = "";

	public static interface ServerCallBack {
		public void onServerSuccess(JSONObject json, List<Cookie> cookies);

		public void onServerError(String msg);
	}

	public static interface FileDownloadCallBack {
		public void onDownloadSuccess(File file, FileType type);

		public void onDownloadFail(File file, FileType type);
	}

	/**
	 * Download mode: url and serverCallBack stay unset, so asyncMap has no target and its errors
	 * fall back to a toast.
	 */
	public ServerTask(Context context, FileDownloadCallBack callBack,
			FileType type) {
		aq = new AQuery(context);
		this.context = context;
		this.fileDownloadCallBack = callBack;
		this.fileType = type;
	}

	public ServerTask(Context context, String url, ServerCallBack callBack) {
		aq = new AQuery(context);
		this.context = context;
		this.url = url;
		this.serverCallBack = callBack;
	}

	public void asyncJson(JSONObject parmsJson) {
		asyncJson(parmsJson, null);
	}

	/**
	 * Always sends the is_express_app_entry=true flag and puts the whole parameter object under
	 * the single form key "json"; with null params only the flag is sent.
	 */
	public void asyncJson(JSONObject parmsJson, HashMap<String, String> cookies) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("is_express_app_entry", true);
		if (parmsJson != null) {
			map.put("json", parmsJson);
		}
		asyncMap(map, cookies);
	}

	public void asyncMap(HashMap<String, Object> parmsMap) {
		asyncMap(parmsMap, null);
	}

	public void asyncMap(HashMap<String, Object> parmsMap,
			HashMap<String, String> cookies) {
		// When offline no request is made and the error goes to the callback if there is one,
		// otherwise to a long toast.
		if (!Utils.isNetConnect(context)) {
			Log4Trace.d("!Utils.isNetConnect(context)");
			if (serverCallBack != null) {
				serverCallBack.onServerError(Utils.getStr(context,
						R.string.net_error));
			} else {
				Utils.showLongThoast(context,
						Utils.getStr(context, R.string.net_error));
			}
		} else {
			// This is a static AQuery setting, so the 10-second timeout also applies to other
			// requests made after this call.
			AbstractAjaxCallback.setTimeout(10 * 1000);
			AjaxCallback<String> cb = new AjaxCallback<String>() {

				@Override
				public void callback(String url, String str_json,
						AjaxStatus status) {
					Log4Trace.d("Request URL:" + url);
					if (status.getCode() == 200) {
						// Strips a leading byte order mark, which would otherwise make the
						// JSONObject parse fail.
						if (str_json != null
								&& str_json.startsWith("\uFEFF")) {
							str_json = str_json.substring(1);
						}
						Log4Trace.d("Response:" + str_json);
						if (serverCallBack != null) {
							JSONObject json;
							// Without a serverCallBack the reply is only logged and never parsed.
							try {
								json = new JSONObject(str_json);
								serverCallBack.onServerSuccess(json,
										status.getCookies());
							} catch (JSONException e) {
								e.printStackTrace();
								serverCallBack.onServerError("json构\uFFFD?出错");
							}
						}
					} else {
						// Any status other than 200, including AQuery's own network-failure codes,
						// is reported with the numeric code appended.
						Log4Trace.d("Error:" + status.getCode());
						if (serverCallBack != null) {
							serverCallBack.onServerError("网络错误："
									+ status.getCode());
						}
					}
				}
			};
			// Cookies are set on the callback before ajax() is called, so they go out with this
			// request.
			if (cookies != null) {
				for (String name : cookies.keySet()) {
					cb.cookie(name, cookies.get(name));
				}
			}
			aq.ajax(url, parmsMap, String.class, cb);
		}
	}

	public void downloadByUrl(String fileUrl) {
		// An empty URL fails at once with a null file, before the fileType check below.
		if (TextUtils.isEmpty(fileUrl)) {
			fileDownloadCallBack.onDownloadFail(null, fileType);
			return;
		}
		// With no type there is no target folder, so it returns without calling either callback.
		if (fileType == null) {
			return;
		}
		// The rewritten URL is used both for the cache file name and for the download itself.
		url = formatUrl(fileUrl);
		File file = getFileByUrl(context, url, fileType);
		// A non-empty file from an earlier download counts as cached and is reported with no
		// network call; a zero-length one is deleted and fetched again.
		if (file.exists()) {
			if (file.length() != 0) {
				fileDownloadCallBack.onDownloadSuccess(file, fileType);
				return;
			} else {
				file.delete();
			}
		}
		aq.download(url, file, new AjaxCallback<File>() {
			@Override
			public void callback(String url, File object,
					AjaxStatus status) {
				Log4Trace.d("status:" + status.getCode());
				if (object != null) {
					if (fileDownloadCallBack != null) {
						fileDownloadCallBack.onDownloadSuccess(object, fileType);
					}
				} else {
					if (fileDownloadCallBack != null) {
						fileDownloadCallBack.onDownloadFail(object, fileType);
					}
				}
			}
		});
	}

	/**
	 * Builds <store dir>/image/<type>/ and creates the directory if it is missing; the file itself
	 * is not created.
	 */
	public static File getFileByUrl(Context context, String url, FileType type) {
		String imagePath = Constants.getStoreDir(context) + "/"
				+ "image";
		File fileDir = null;
		switch (type) {
		case brand:
			fileDir = new File(imagePath + "/" + "brand");
			break;
		case product:
			fileDir = new File(imagePath + "/"
					+ "product");
			break;
		case comment:
			fileDir = new File(imagePath + "/"
					+ "comment");
			break;
		case avatar:
			fileDir = new File(imagePath + "/"
					+ "avatar");
			break;
		case ad:
			fileDir = new File(imagePath + "/" + "ad");
			break;
		default:
			break;
		}
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		File file = new File(fileDir,
				url.substring(url.lastIndexOf("/") + 1) + "_");
		return file;
	}

	// Removes the dots that directly follow the host prefix
	public static String formatUrl(String url) {
		int startIndex = "http://www.shop.example/".length();
		// With no "/" after the prefix this is -1, the loop does not run, and the URL is returned
		// unchanged.
		int endIndex = url.indexOf("/", startIndex);
		int num = 0;
		for (int i = startIndex; i < endIndex; i++) {
			if (url.charAt(i) == '.') {
				num++;
			} else {
				break;
			}
		}
		if (num > 0) {
			return url.substring(0, startIndex) + url.substring(startIndex + num);
		} else {
			return url;
		}
	}

	/**
	 * True only when status.succeed equals 1; a missing status or field gives false.
	 */
	public static boolean isTaskSucc(JSONObject json) {
		boolean issucc = false;
		try {
			JSONObject status = json.getJSONObject("status");
			int succeed = status.getInt("succeed");
			issucc = succeed == 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return issucc;
	}

	public static boolean isNeedLogin(JSONObject json) {
		boolean isNeedLogin = false;
		try {
			JSONObject status = json.getJSONObject("status");
			int error_code = status.getInt("error_code");
			isNeedLogin = error_code == 100;
			// Besides returning true for error_code 100, it logs the user out if the app still
			// holds user info.
			if (isNeedLogin && KuaiDiApp.getInstance().mMyInfo != null) {
				KuaiDiApp.getInstance().onLogout();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isNeedLogin;
	}

	public static boolean isNeedBindPhone(JSONObject json) {
		boolean isNeedBindPhone = false;
		try {
			JSONObject status = json.getJSONObject("status");
			int error_code = status.getInt("error_code");
			isNeedBindPhone = error_code == 7;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isNeedBindPhone;
	}

	public static boolean isNeedSmsCode(JSONObject json) {
		boolean isNeedSmsCode = false;
		try {
			JSONObject status = json.getJSONObject("status");
			int error_code = status.getInt("error_code");
			isNeedSmsCode = error_code == 10019;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isNeedSmsCode;
	}

	public static boolean isHasCollect(JSONObject json) {
		boolean isHasCollect = false;
		try {
			JSONObject status = json.getJSONObject("status");
			int error_code = status.getInt("error_code");
			isHasCollect = error_code == 10007;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isHasCollect;
	}

	/**
	 * Returns "" rather than null when status or error_desc is missing, and logs nothing in that
	 * case.
	 */
	public static String getTaskErrMsg(JSONObject json) {
		String msg = "";
		try {
			JSONObject status = json.getJSONObject("status");
			msg = status.getString("error_desc");
		} catch (JSONException e) {
		}
		return msg;
	}

	/**
	 * These data getters return null when "data" is missing or has a different type.
	 */
	public static JSONObject getTaskJsonObjectData(JSONObject json) {
		JSONObject data = null;
		try {
			data = json.getJSONObject("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	public static JSONArray getTaskJsonArrayData(JSONObject json) {
		JSONArray data = null;
		try {
			data = json.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	public static String getTaskStringData(JSONObject json) {
		String data = null;
		try {
			data = json.getString("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
}
