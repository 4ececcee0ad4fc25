// Stand-in for the app's HTTP backends, which can't be had here (see README, stubs/).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's four HTTP backends (www.delivery.example, www.courier-app.example,
 * www.shop.example, www.shop-server.example), which can't be had here. It listens on
 * 127.0.0.1:80, keeps its own state seeded from stubs/seed.json and does the real work of each
 * route the app's beans call: accounts, SMS codes, sessions, orders and their state changes,
 * money, points, shops, ads and images.
 */
public class BackendStub {

	static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static class Account {
		public int id, validated, points, shop;
		public String name, phone, password, description, consignee, signinDay = "";
		public double money;
		public List<JSONObject> rewards = new ArrayList<JSONObject>();
		public List<JSONObject> transfers = new ArrayList<JSONObject>();
		/** The identity photos last submitted: hand-held, front, back. */
		public List<byte[]> photos = new ArrayList<byte[]>();
	}

	public static class Order {
		public int id, shop, status, distance, courier;
		public double commission;
		public String sn, address, consignee, mobile, postscript, code;
		public long pay, start, received, delivery, abandon, arrival, reject;
		public JSONArray goods;
	}

	static class History {
		int id, status;
		Order order;
		long abandon;
	}

	static class SmsSession {
		String token, phone, code;
		int type = -1;
	}

	static BackendStub sInstance;

	HttpServer mServer;
	/** The API over TLS on 443, with the key that build/android.sh makes and the tests trust. */
	HttpsServer mTlsServer;
	final Random mRandom = new Random();
	JSONObject mSeed;
	public JSONObject mVersion;
	public String mServicePhone;
	int mFresh;
	JSONArray mRanks, mShops;
	public JSONArray mAds;
	public final Map<Integer, Account> mAccounts = new HashMap<Integer, Account>();
	public final List<Order> mOrders = new ArrayList<Order>();
	final List<History> mHistory = new ArrayList<History>();
	final Map<String, Integer> mSessions = new HashMap<String, Integer>();
	final Map<String, SmsSession> mSms = new HashMap<String, SmsSession>();
	public final Map<String, String> mSentSms = new HashMap<String, String>();
	public final List<JSONObject> mRecharges = new ArrayList<JSONObject>();
	/** Routes that answer with a server error, to try the app's fallbacks. */
	public final List<String> mFailing = new ArrayList<String>();
	/** Routes whose answer is held back until released. */
	public final List<String> mHeld = new ArrayList<String>();
	public final List<String> mRequests = new ArrayList<String>();
	int mNextId, mNextHistoryId;
	int mInFlight;

	/** Starts the stand-in once for this JVM, or resets the running one to its seed. */
	public static synchronized BackendStub start() throws IOException {
		if (sInstance == null) {
			sInstance = new BackendStub();
			sInstance.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			sInstance.mServer.createContext("/", sInstance::handle);
			sInstance.mServer.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
			sInstance.mServer.start();
			sInstance.mTlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			sInstance.mTlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
			sInstance.mTlsServer.createContext("/", sInstance::handle);
			sInstance.mTlsServer.setExecutor(sInstance.mServer.getExecutor());
			sInstance.mTlsServer.start();
		}
		sInstance.reset();
		return sInstance;
	}

	static SSLContext tlsContext() throws IOException {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public synchronized void reset() {
		try {
			mSeed = new JSONObject(new String(Files.readAllBytes(new File("stubs/seed.json").toPath()),
					StandardCharsets.UTF_8));
			JSONObject settings = mSeed.getJSONObject("settings");
			mVersion = new JSONObject(settings.getJSONObject("version").toString());
			mServicePhone = settings.getString("service_phone");
			mFresh = settings.getInt("fresh");
			mRanks = mSeed.getJSONArray("ranks");
			mShops = mSeed.getJSONArray("shops");
			mAds = mSeed.getJSONArray("ads");
			mAccounts.clear();
			mOrders.clear();
			mHistory.clear();
			mSessions.clear();
			mSms.clear();
			mSentSms.clear();
			mRecharges.clear();
			mFailing.clear();
			mHeld.clear();
			mRequests.clear();
			mNextId = 1000;
			mNextHistoryId = 1;
			JSONArray users = mSeed.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				Account a = new Account();
				a.id = u.getInt("id");
				a.name = u.getString("name");
				a.phone = u.getString("phone");
				a.password = u.getString("password");
				a.validated = u.getInt("validated");
				a.points = u.optInt("points");
				a.money = u.optDouble("money", 0);
				a.shop = u.optInt("shop");
				a.description = u.optString("description");
				a.consignee = u.optString("consignee");
				mAccounts.put(a.id, a);
			}
			long now = System.currentTimeMillis() / 1000;
			JSONArray orders = mSeed.getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject o = orders.getJSONObject(i);
				for (int n = 0; n < o.optInt("count", 1); n++) {
					Order order = new Order();
					order.id = ++mNextId;
					order.sn = "2026" + order.id;
					order.shop = o.getInt("shop");
					order.status = o.getInt("status");
					order.commission = o.getDouble("commission");
					order.distance = o.getInt("distance");
					order.address = o.getString("address");
					order.consignee = o.getString("consignee");
					order.mobile = o.getString("mobile");
					order.postscript = o.optString("postscript");
					order.code = o.getString("code");
					order.courier = o.optInt("courier");
					order.goods = new JSONArray();
					JSONArray goods = o.getJSONArray("goods");
					for (int g = 0; g < goods.length(); g++) {
						order.goods.put(new JSONObject().put("goods_id", order.id * 10 + g)
								.put("goods_name", goods.getJSONArray(g).getString(0))
								.put("goods_number", goods.getJSONArray(g).getInt(1))
								.put("goods_img", "images/goods/" + (order.id * 10 + g) + ".png"));
					}
					// the latest event happened "age" seconds ago, the ones before it 10 minutes apart
					long t = now - o.getInt("age") - 600L * Math.min(order.status, 4);
					order.pay = t;
					if (order.status >= 1) order.start = t += 600;
					if (order.status >= 2) order.received = t += 600;
					if (order.status >= 3) order.delivery = t += 600;
					if (order.status >= 4) order.arrival = t += 600;
					if (order.status == 6) order.reject = now - o.getInt("age");
					mOrders.add(order);
					if (order.status == 4 && order.courier > 0) {
						addHistory(order, 4);
					}
				}
			}
		} catch (IOException | JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized Account account(int id) {
		return mAccounts.get(id);
	}

	public synchronized Order order(int id) {
		for (Order o : mOrders) {
			if (o.id == id) return o;
		}
		return null;
	}

	public synchronized void release(String route) {
		mHeld.remove(route);
		notifyAll();
	}

	// ---------------------------------------------------------------- HTTP

	/** True while no request is being answered. */
	public synchronized boolean isIdle() {
		return mInFlight == 0;
	}

	void handle(HttpExchange ex) throws IOException {
		synchronized (this) {
			mInFlight++;
		}
		try {
			answer(ex);
		} finally {
			synchronized (this) {
				mInFlight--;
			}
		}
	}

	void answer(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceAll(":.*", "");
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
		if (path.startsWith("/images/")) {
			sendImage(ex, path);
			return;
		}
		// Plain HTTP serves the pictures only: sessions and passwords go over TLS.
		if (!(ex instanceof HttpsExchange)) {
			ex.sendResponseHeaders(403, -1);
			ex.close();
			return;
		}
		Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Map<String, String> cookies = new HashMap<String, String>();
		String cookieHeader = ex.getRequestHeaders().getFirst("Cookie");
		if (cookieHeader != null) {
			for (String c : cookieHeader.split(";\\s*")) {
				int eq = c.indexOf('=');
				if (eq > 0) cookies.put(c.substring(0, eq), c.substring(eq + 1));
			}
		}
		String route = path.endsWith("sms.php") ? "sms/" + query.get("act") : query.get("url");
		JSONObject answer;
		synchronized (this) {
			mRequests.add(route);
			while (mHeld.contains(route)) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
			try {
				JSONObject json = form.containsKey("json") ? new JSONObject(form.get("json")) : new JSONObject();
				answer = mFailing.contains(route) ? null : route(host, route, json, query, cookies, ex);
			} catch (JSONException e) {
				answer = fail(1, "参数错误");
			}
		}
		if (answer == null) {
			ex.sendResponseHeaders(500, -1);
			ex.close();
			return;
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static Map<String, String> parseForm(String s) {
		Map<String, String> map = new HashMap<String, String>();
		if (s == null || s.isEmpty()) return map;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	void sendImage(HttpExchange ex, String path) throws IOException {
		// Every image path gets a generated 64 by 48 PNG in a single colour taken from the path's
		// hash, not a stored picture as an image server would return. The same path always gives
		// the same colour.
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new Color(Math.abs(path.hashCode()) % 0xFFFFFF));
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, out.size());
		ex.getResponseBody().write(out.toByteArray());
		ex.close();
	}

	static JSONObject ok(Object data) throws JSONException {
		JSONObject json = new JSONObject().put("status", new JSONObject().put("succeed", 1));
		if (data != null) json.put("data", data);
		return json;
	}

	static JSONObject fail(int code, String desc) {
		try {
			return new JSONObject().put("status",
					new JSONObject().put("succeed", 0).put("error_code", code).put("error_desc", desc));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	static String decodePassword(String encoded) {
		try {
			return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static String time(long seconds) {
		return seconds == 0 ? "" : TIME.format(new Date(seconds * 1000));
	}

	Account sessionUser(JSONObject json) {
		JSONObject session = json.optJSONObject("session");
		if (session == null) return null;
		Integer uid = mSessions.get(session.optString("sid"));
		return uid != null && String.valueOf(uid).equals(session.optString("uid")) ? mAccounts.get(uid) : null;
	}

	Account byPhone(String phone) {
		for (Account a : mAccounts.values()) {
			if (!phone.isEmpty() && phone.equals(a.phone)) return a;
		}
		return null;
	}

	JSONObject route(String host, String route, JSONObject json, Map<String, String> query,
			Map<String, String> cookies, HttpExchange ex) throws JSONException {
		if (route == null) return fail(404, "未知接口");
		switch (route) {
		case "sms/getSmsCode": {
			SmsSession s = new SmsSession();
			s.token = Integer.toHexString(mRandom.nextInt());
			String id = "sms" + Integer.toHexString(mRandom.nextInt());
			mSms.put(id, s);
			ex.getResponseHeaders().add("Set-Cookie", "SMSSESSID=" + id + "; Path=/");
			return ok(null).put("sms_code", s.token);
		}
		case "sms/send":
			return sendSms(query, cookies, ex);
		case "/user/signin":
			return signin(json, cookies);
		case "/user/signup":
			return signup(json, cookies);
		case "/user/resetkey":
			return resetKey(json, cookies);
		case "/version/android":
			return ok(mVersion);
		case "/config":
			return ok(new JSONObject().put("service_phone", mServicePhone).put("fresh", mFresh));
		case "/goods/getAllShopsInfo": {
			JSONArray data = new JSONArray();
			for (int i = 0; i < mShops.length(); i++) {
				JSONObject s = mShops.getJSONObject(i);
				data.put(new JSONObject().put("shop_id", s.getInt("id")).put("shop_name", s.getString("name"))
						.put("shop_address", s.getString("address")).put("province", s.getInt("province"))
						.put("city", s.getInt("city")).put("district", s.getInt("district"))
						.put("shop_general_store", s.getInt("general")));
			}
			return ok(data);
		}
		case "/express/express_ad_index_flash":
			return ok(mAds);
		case "/express/express_order/get_status_list": {
			String[] names = { "待备货", "待抢单", "待确认", "配送中", "已送达", "已放弃", "退货中" };
			JSONArray data = new JSONArray();
			for (int i = 0; i < names.length; i++) {
				data.put(new JSONObject().put("id", i).put("name", names[i]));
			}
			return ok(data);
		}
		case "/express/express_order/rank_point_referance": {
			JSONArray data = new JSONArray();
			for (int i = 0; i < mRanks.length(); i++) {
				data.put(new JSONObject().put("rank_id", mRanks.getJSONArray(i).getInt(0))
						.put("rank_point", mRanks.getJSONArray(i).getInt(1)));
			}
			return ok(data);
		}
		case "/express/express_order/get_list":
			return orderList(json, sessionUser(json));
		case "/express/express_search":
			return search(json, sessionUser(json));
		case "/express/express_order/order_detail":
			return orderDetail(json, sessionUser(json));
		case "/express/express_order/get_each_status_count": {
			Account user = sessionUser(json);
			int[] counts = new int[7];
			for (Order o : mOrders) {
				if (visible(o, user)) counts[o.status]++;
			}
			JSONArray data = new JSONArray();
			for (int i = 0; i < counts.length; i++) {
				data.put(new JSONObject().put("status", i).put("count", counts[i]));
			}
			return ok(data);
		}
		}
		Account user = sessionUser(json);
		if (user == null) return fail(100, "请先登录");
		switch (route) {
		case "/user/info":
			return ok(userJson(user));
		case "/express/express_validate/commit":
			if (json.optString("name").isEmpty() || json.optString("identity_card").isEmpty()) {
				return fail(21, "请填写姓名和身份证号码");
			}
			List<byte[]> photos = new ArrayList<byte[]>();
			for (String key : new String[] { "img_with_owner", "img_obverse", "img_reverse" }) {
				byte[] img = decodeImage(json.optString(key));
				if (img.length == 0) return fail(22, "请上传三张身份证照片");
				photos.add(img);
			}
			user.photos = photos;
			user.validated = 1;
			user.description = "";
			return ok(null);
		case "/flow/vipintegralandblack":
			return ok(new JSONObject().put("express_points", user.points).put("express_money", user.money));
		case "/user/invite":
			return ok(new JSONObject().put("invite_code", String.valueOf(user.id)));
		case "/signin_everyday": {
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			if (today.equals(user.signinDay)) return fail(31, "今天已经签到过了");
			user.signinDay = today;
			user.points += 5;
			return ok(new JSONObject().put("express_points", user.points));
		}
		case "/flow/cardadd": {
			double amount = json.optDouble("amount", 0);
			if (!(amount > 0)) return fail(41, "请输入正确的金额");
			JSONObject log = new JSONObject().put("uid", user.id).put("amount", amount)
					.put("user_note", json.optString("user_note")).put("payment_id", json.optInt("payment_id"))
					.put("log_id", mRecharges.size() + 1);
			mRecharges.add(log);
			return ok(new JSONObject().put("log_id", log.getInt("log_id")));
		}
		case "/express/express_order/get_reward_list":
			return page(user.rewards, json);
		case "/express/express_money/show_money":
			return ok(new JSONObject().put("express_money", user.money));
		case "/express/express_money/rest_count":
			return ok(new JSONObject().put("count", 3 - bankTransfersToday(user)));
		case "/express/express_money/refund_record":
			return page(user.transfers, json);
		case "/express/express_money/refund_surplus":
		case "/express/express_money/refund_bank": {
			boolean bank = route.endsWith("bank");
			double money = json.optDouble("money", 0);
			if (!(money > 0)) return fail(41, "请输入正确的金额");
			if (money > user.money) return fail(601, "余额不足");
			if (bank && bankTransfersToday(user) >= 3) return fail(602, "今天的转出次数已用完");
			user.money = Math.round((user.money - money) * 100) / 100.0;
			user.transfers.add(0, new JSONObject().put("method", bank ? 2 : 1)
					.put("create_time", time(System.currentTimeMillis() / 1000)).put("refund_status", bank ? 0 : 1)
					.put("money", money));
			return ok(new JSONObject().put("express_money", user.money));
		}
		}
		return orderAction(route, json, user);
	}

	static byte[] decodeImage(String base64) {
		try {
			return Base64.getDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}

	int bankTransfersToday(Account user) {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		int n = 0;
		for (JSONObject t : user.transfers) {
			if (t.optInt("method") == 2 && t.optString("create_time").startsWith(today)) n++;
		}
		return n;
	}

	JSONObject page(List<JSONObject> list, JSONObject json) throws JSONException {
		int perPage = json.optInt("count_per_page", 30);
		int from = (json.optInt("page", 1) - 1) * perPage;
		JSONArray data = new JSONArray();
		for (int i = from; i < Math.min(list.size(), from + perPage); i++) {
			data.put(list.get(i));
		}
		return ok(data).put("paginated", new JSONObject().put("more", from + perPage < list.size() ? 1 : 0));
	}

	// ---------------------------------------------------------------- accounts

	JSONObject userJson(Account a) throws JSONException {
		int rank = 1;
		for (int i = 0; i < mRanks.length(); i++) {
			if (a.points >= mRanks.getJSONArray(i).getInt(1)) rank = mRanks.getJSONArray(i).getInt(0);
		}
		return new JSONObject().put("name", a.name).put("rank_name", "VIP" + rank).put("rank_id", rank)
				.put("mobile_phone", a.phone).put("express_validated", a.validated).put("description", a.description)
				.put("express_points", a.points).put("express_rank", String.valueOf(rank)).put("express_money", a.money)
				.put("express_shop_user", a.shop > 0 ? 1 : 0).put("shop_name", shopField(a.shop, "name"));
	}

	JSONObject sendSms(Map<String, String> query, Map<String, String> cookies, HttpExchange ex) throws JSONException {
		SmsSession s = mSms.get(cookies.get("SMSSESSID"));
		if (s != null) {
			// the session cookie goes back with every answer, as the app keeps the last answer's cookies
			ex.getResponseHeaders().add("Set-Cookie", "SMSSESSID=" + cookies.get("SMSSESSID") + "; Path=/");
		}
		if (s == null || !s.token.equals(query.get("smscode"))) {
			return new JSONObject().put("code", 0).put("msg", "请求已失效，请重新获取");
		}
		int type = Integer.parseInt(query.getOrDefault("getkeyback", "-1"));
		String phone = type == 0 ? query.get("mobile") : query.get("username");
		if (phone == null || !phone.matches("1\\d{10}")) {
			return new JSONObject().put("code", 1).put("msg", "手机号码格式不正确");
		}
		Account owner = byPhone(phone);
		if (type == 0 && owner != null) return new JSONObject().put("code", 1).put("msg", "该手机号已注册");
		if (type == 1 && owner == null) return new JSONObject().put("code", 1).put("msg", "该手机号未注册");
		if (type == 2 && owner != null) return new JSONObject().put("code", 1).put("msg", "该手机号已绑定其他账号");
		s.phone = phone;
		s.type = type;
		s.code = String.format("%06d", mRandom.nextInt(1000000));
		mSentSms.put(phone, s.code);
		// The code is only printed to standard output and kept in mSentSms; no text message
		// reaches the phone, as it would through a real SMS service.
		System.out.println("[SMS to " + phone + "] 您的验证码是" + s.code);
		JSONObject answer = new JSONObject().put("code", 2).put("msg", "验证码已发送");
		if (type == 1) answer.put("consignee", owner.consignee.isEmpty() ? 0 : 1);
		return answer;
	}

	boolean codeOk(Map<String, String> cookies, String phone, String code, int type) {
		SmsSession s = mSms.get(cookies.get("SMSSESSID"));
		return s != null && s.code != null && s.type == type && s.phone.equals(phone) && s.code.equals(code);
	}

	JSONObject signin(JSONObject json, Map<String, String> cookies) throws JSONException {
		String name = json.optString("name");
		String password = decodePassword(json.optString("password"));
		Account user = null;
		for (Account a : mAccounts.values()) {
			if (name.equals(a.name) || (!a.phone.isEmpty() && name.equals(a.phone))) user = a;
		}
		if (user == null || !user.password.equals(password)) return fail(6, "用户名或密码错误");
		if (json.has("binding_mobile")) {
			String phone = json.getString("binding_mobile");
			if (!codeOk(cookies, phone, json.optString("binding_mobile_code"), 2)) return fail(13, "验证码错误");
			if (byPhone(phone) != null) return fail(11, "该手机号已绑定其他账号");
			user.phone = phone;
		} else if (user.phone.isEmpty()) {
			return fail(7, "该账号未绑定手机，请先绑定手机");
		}
		String sid = Long.toHexString(mRandom.nextLong());
		mSessions.put(sid, user.id);
		return ok(new JSONObject().put("session", new JSONObject().put("uid", String.valueOf(user.id)).put("sid", sid))
				.put("user", userJson(user)));
	}

	JSONObject signup(JSONObject json, Map<String, String> cookies) throws JSONException {
		String phone = json.optString("name");
		String password = decodePassword(URLDecoder.decode(json.optString("password"), StandardCharsets.UTF_8));
		if (byPhone(phone) != null) return fail(11, "该手机号已注册");
		if (!codeOk(cookies, phone, json.optString("mobile_code"), 0)) return fail(13, "验证码错误");
		if (password == null || password.length() < 8 || password.length() > 16) return fail(12, "密码长度应为8-16位");
		if (json.has("up_id") && !mAccounts.containsKey(json.optInt("up_id", -1))) return fail(14, "邀请码不存在");
		Account a = new Account();
		a.id = mAccounts.keySet().stream().max(Integer::compare).orElse(0) + 1;
		a.name = phone;
		a.phone = phone;
		a.password = password;
		a.description = "";
		a.consignee = "";
		mAccounts.put(a.id, a);
		mSms.remove(cookies.get("SMSSESSID"));
		return ok(null);
	}

	JSONObject resetKey(JSONObject json, Map<String, String> cookies) throws JSONException {
		String password = decodePassword(json.optString("password"));
		if (password == null || password.length() < 8 || password.length() > 16) return fail(12, "密码长度应为8-16位");
		if ("changeKey".equals(json.optString("act"))) {
			Account user = sessionUser(json);
			if (user == null) return fail(100, "请先登录");
			if (!user.password.equals(decodePassword(json.optString("old_password")))) return fail(6, "原密码错误");
			user.password = password;
			return ok(null);
		}
		String phone = json.optString("name");
		Account user = byPhone(phone);
		if (user == null) return fail(15, "该手机号未注册");
		if (!codeOk(cookies, phone, json.optString("mobile_code"), 1)) return fail(13, "验证码错误");
		if (!user.consignee.isEmpty() && !user.consignee.equals(json.optString("consignee"))) {
			return fail(16, "收货人姓名不正确");
		}
		user.password = password;
		mSms.remove(cookies.get("SMSSESSID"));
		return ok(null);
	}

	// ---------------------------------------------------------------- orders

	boolean isCourier(Account user) {
		return user != null && user.shop == 0;
	}

	/** What a user may see: a shop its own orders, a courier the open ones and its own, a visitor the open ones. */
	boolean visible(Order o, Account user) {
		if (user != null && user.shop > 0) return o.shop == user.shop;
		return o.status == 1 || (isCourier(user) && o.courier == user.id && (o.status == 2 || o.status == 3));
	}

	/** One field of the seed's shop, "" when there is no such shop. */
	String shopField(int shopId, String field) throws JSONException {
		for (int i = 0; i < mShops.length(); i++) {
			if (mShops.getJSONObject(i).getInt("id") == shopId) return mShops.getJSONObject(i).getString(field);
		}
		return "";
	}

	JSONObject orderJson(Order o, int status) throws JSONException {
		long now = System.currentTimeMillis() / 1000;
		return new JSONObject().put("order_id", o.id).put("express_status", status).put("express_distance", o.distance)
				.put("shop_address", shopField(o.shop, "address")).put("distination", o.address).put("commission", o.commission)
				.put("pay_time", time(o.pay)).put("express_starttime", time(o.start))
				.put("express_receivedtime", time(o.received)).put("express_deliverytime", time(o.delivery))
				.put("express_abandontime", time(o.abandon)).put("express_arrivaltime", time(o.arrival))
				.put("express_rejecttime", time(o.reject)).put("express_pton_time", o.pay == 0 ? 0 : now - o.pay)
				.put("express_ston_time", o.start == 0 ? 0 : now - o.start)
				.put("express_rton_time", o.received == 0 ? 0 : now - o.received)
				.put("express_dton_time", o.delivery == 0 ? 0 : now - o.delivery);
	}

	JSONObject orderList(JSONObject json, Account user) throws JSONException {
		if (json.optInt("is_history") == 1) {
			if (user == null) return fail(100, "请先登录");
			int cursor = json.optInt("id", Integer.MAX_VALUE);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = mHistory.size() - 1; i >= 0; i--) {
				History h = mHistory.get(i);
				if (h.order.courier == user.id && h.id < cursor) {
					JSONObject row = orderJson(h.order, h.status).put("id", h.id);
					if (h.status == 5) row.put("express_abandontime", time(h.abandon));
					rows.add(row);
				}
			}
			return cut(rows, json);
		}
		List<Integer> statuses = new ArrayList<Integer>();
		JSONArray array = json.optJSONArray("status");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) statuses.add(array.getInt(i));
		} else if (json.has("status")) {
			statuses.add(json.getInt("status"));
		}
		boolean mine = json.optInt("my_order") == 1;
		if (mine && !isCourier(user)) return fail(100, "请先登录");
		int shopId = json.optInt("shop_id", -1);
		int cursor = json.optInt("id", Integer.MAX_VALUE);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = mOrders.size() - 1; i >= 0; i--) {
			Order o = mOrders.get(i);
			if (o.id < cursor && visible(o, user) && (statuses.isEmpty() || statuses.contains(o.status))
					&& (shopId < 0 || o.shop == shopId) && (!mine || o.courier == user.id)) {
				rows.add(orderJson(o, o.status));
			}
		}
		return cut(rows, json);
	}

	JSONObject cut(List<JSONObject> rows, JSONObject json) throws JSONException {
		int perPage = json.optInt("count_per_page", 30);
		JSONArray data = new JSONArray();
		for (int i = 0; i < Math.min(perPage, rows.size()); i++) data.put(rows.get(i));
		return ok(data).put("paginated", new JSONObject().put("more", rows.size() > perPage ? 1 : 0));
	}

	JSONObject search(JSONObject json, Account user) throws JSONException {
		String key = json.optString("keywords").trim();
		if (key.isEmpty()) return fail(51, "请输入搜索关键字");
		int cursor = json.optInt("id", Integer.MAX_VALUE);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = mOrders.size() - 1; i >= 0; i--) {
			Order o = mOrders.get(i);
			boolean match = o.sn.contains(key) || o.address.contains(key) || shopField(o.shop, "address").contains(key);
			for (int g = 0; g < o.goods.length(); g++) {
				match |= o.goods.getJSONObject(g).getString("goods_name").contains(key);
			}
			if (o.id < cursor && match && (visible(o, user) || (user != null && o.courier == user.id && o.status != 6))) {
				rows.add(orderJson(o, o.status));
			}
		}
		return cut(rows, json);
	}

	JSONObject orderDetail(JSONObject json, Account user) throws JSONException {
		Order order = null;
		int status = -1;
		long abandon = 0;
		if (json.has("history_id")) {
			for (History h : mHistory) {
				if (h.id == json.getInt("history_id") && user != null && h.order.courier == user.id) {
					order = h.order;
					status = h.status;
					abandon = h.abandon;
				}
			}
		} else {
			order = order(json.optInt("order_id"));
			if (order != null && !visible(order, user) && (user == null || order.courier != user.id)) order = null;
			if (order != null) status = order.status;
		}
		if (order == null) return fail(52, "订单不存在");
		JSONObject data = orderJson(order, status).put("order_sn", order.sn).put("shop_tel", shopField(order.shop, "tel"))
				.put("consignee", order.consignee).put("mobile", order.mobile).put("postscript", order.postscript)
				.put("goods_list", order.goods);
		if (status == 5) data.put("express_abandontime", time(abandon));
		Account courier = mAccounts.get(order.courier);
		if (courier != null && status >= 2 && status != 5) {
			data.put("express_deliveryname", courier.name).put("express_deliverymobile", courier.phone);
		}
		return ok(data);
	}

	void addHistory(Order order, int status) {
		History h = new History();
		h.id = mNextHistoryId++;
		h.order = order;
		h.status = status;
		h.abandon = status == 5 ? System.currentTimeMillis() / 1000 : 0;
		mHistory.add(h);
	}

	Order bySn(String sn) {
		for (Order o : mOrders) {
			if (o.sn.equals(sn)) return o;
		}
		return null;
	}

	JSONObject orderAction(String route, JSONObject json, Account user) throws JSONException {
		String action = route.substring(route.lastIndexOf('/') + 1);
		boolean bySn = action.equals("abandon") || action.equals("wait_return_money");
		Order o = bySn ? bySn(json.optString("order_sn")) : order(json.optInt("order_id"));
		if (o == null) return fail(52, "订单不存在");
		boolean shopAction = action.equals("stockup") || action.equals("shipping") || bySn;
		if (shopAction && (user.shop == 0 || user.shop != o.shop)) return fail(502, "无权操作此订单");
		if (!shopAction && !isCourier(user)) return fail(502, "门店账号不能抢单配送");
		if (!shopAction && user.validated != 2) return fail(504, "请先完成身份认证");
		long now = System.currentTimeMillis() / 1000;
		switch (action) {
		case "stockup":
			if (o.status != 0) return fail(501, "订单状态已改变");
			o.status = 1;
			o.start = now;
			return ok(null);
		case "order_commit":
			if (o.status != 1) return fail(501, "订单已被抢");
			o.status = 2;
			o.courier = user.id;
			o.received = now;
			return ok(null);
		case "shipping":
			if (o.status != 2) return fail(501, "订单状态已改变");
			o.status = 3;
			o.delivery = now;
			return ok(null);
		case "abandon":
			if (o.status != 2 && o.status != 3) return fail(501, "订单状态已改变");
			addHistory(o, 5);
			mHistory.get(mHistory.size() - 1).order = snapshot(o);
			o.status = 1;
			o.courier = 0;
			o.received = 0;
			o.delivery = 0;
			return ok(null);
		case "arrival":
			if (o.status != 3 || o.courier != user.id) return fail(501, "订单状态已改变");
			if (!o.code.equals(json.optString("express_code"))) return fail(503, "送达验证码错误");
			o.status = 4;
			o.arrival = now;
			user.money = Math.round((user.money + o.commission) * 100) / 100.0;
			user.points += 10;
			user.rewards.add(0, new JSONObject().put("order_sn", o.sn).put("express_arrivaltime", time(now))
					.put("express_points", 10));
			addHistory(o, 4);
			return ok(null);
		case "wait_return_money":
			if (o.status != 6) return fail(501, "订单状态已改变");
			o.status = 4;
			return ok(null);
		}
		return fail(404, "未知接口");
	}

	static Order snapshot(Order o) {
		Order s = new Order();
		s.id = o.id;
		s.sn = o.sn;
		s.shop = o.shop;
		s.status = o.status;
		s.distance = o.distance;
		s.courier = o.courier;
		s.commission = o.commission;
		s.address = o.address;
		s.consignee = o.consignee;
		s.mobile = o.mobile;
		s.postscript = o.postscript;
		s.code = o.code;
		s.pay = o.pay;
		s.start = o.start;
		s.received = o.received;
		s.delivery = o.delivery;
		s.goods = o.goods;
		return s;
	}
}
