/*
 * Checks what the app does from start to exit. This covers loading and caching the shop,
 * order-status and rank lists, restoring a saved session, switching tabs, the update dialog, the
 * ad pager, the home shortcuts for each role, the status service's notifications and the
 * customer-service call. Most tests launch MainActivity and drive it through AppTestBase. A few
 * call KuaiDiApp.onCreate again after changing BackendStub or the saved settings, to see how
 * start-up reacts. shortcut() reads a home shortcut as one string, so its label and badge can be
 * compared in one assertion.
 */
package com.jalnebex.quanminkuaidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.activity.AboutActivity;
import com.jalnebex.quanminkuaidi.activity.HistoryOrderActivity;
import com.jalnebex.quanminkuaidi.activity.LoginActivity;
import com.jalnebex.quanminkuaidi.activity.MainActivity;
import com.jalnebex.quanminkuaidi.activity.ProtocolActivity;
import com.jalnebex.quanminkuaidi.bean.OrderStatus;
import com.jalnebex.quanminkuaidi.common.Utils;
import com.jalnebex.quanminkuaidi.fragment.GetOrderFragment;
import com.jalnebex.quanminkuaidi.fragment.HomePageFragment;
import com.jalnebex.quanminkuaidi.fragment.MyInfoFragment;
import com.jalnebex.quanminkuaidi.view.MyViewPager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTestBase {

	/**
	 * Home shortcut items in screen order; for the first four, updateShortCutNum(i, …) shows on
	 * shortcut(home, i), as badgesHideAtZeroAndCapAt99 relies on.
	 */
	static final int[] SHORTCUTS = { R.id.shortcut_item1, R.id.shortcut_item2, R.id.shortcut_item3,
			R.id.shortcut_item4, R.id.shortcut_item5, R.id.shortcut_item6 };

	View home(MainActivity main) {
		return fragment(main, HomePageFragment.class).getView();
	}

	String shortcut(View home, int index) {
		View item = home.findViewById(SHORTCUTS[index]);
		TextView num = (TextView) item.findViewById(R.id.shortcut_num);
		// Gives the name alone while the badge is hidden and name[number] while it is visible, for
		// example 可抢单[35].
		return ((TextView) item.findViewById(R.id.shortcut_name)).getText()
				+ (num.getVisibility() == View.VISIBLE ? "[" + num.getText() + "]" : "");
	}

	@Test
	public void startLoadsAndCachesTheListsAndShowsHome() {
		MainActivity main = launch();
		assertEquals(Arrays.asList("南山店", "福田店", "天河店"), shopNames());
		assertEquals(7, mApp.mOrderStatusList.size());
		assertEquals(5, mApp.mRankPointList.size());
		assertEquals("4008005678", mApp.mConfig.mServicePhone);
		// Each list is also written to its own file in the app's files directory, which
		// startUsesTheCacheWhenTheServerRefuses reads back.
		for (String name : new String[] { "store_info", "order_status_info", "rank_point_info" }) {
			assertTrue(name, new File(mApp.getFilesDir(), name).exists());
		}
		// While signed out, the first shortcut shows a badge of 35.
		assertEquals("可抢单[35]", shortcut(home(main), 0));
	}

	ArrayList<String> shopNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < mApp.mStoreList.size(); i++) {
			names.add(mApp.mStoreList.get(i).mName);
		}
		return names;
	}

	@Test
	public void startUsesTheCacheWhenTheServerRefuses() {
		// The first launch writes the cache files. Only then are the three list requests made to
		// fail and the lists cleared, so the second onCreate can fill them only from those files.
		launch();
		sStub.mFailing.addAll(Arrays.asList("/goods/getAllShopsInfo", "/express/express_order/get_status_list",
				"/express/express_order/rank_point_referance"));
		mApp.mStoreList = null;
		mApp.mOrderStatusList = null;
		mApp.mRankPointList = null;
		mApp.onCreate();
		settle();
		assertEquals(Arrays.asList("南山店", "福田店", "天河店"), shopNames());
		assertEquals("待备货", mApp.mOrderStatusList.get(0).mName);
		assertEquals(100, mApp.mRankPointList.get(1).mPoint);
	}

	@Test
	public void startRestoresTheSavedSession() {
		// The session is saved to shared preferences before onCreate reads them. The checks follow
		// at once with no settle, so these flags are restored without waiting for any request.
		Utils.spSaveString(mApp, "uid", "2");
		Utils.spSaveString(mApp, "sid", "abc");
		Utils.spSaveBoolean(mApp, "is_store", true);
		Utils.spSaveString(mApp, "shop_name", "南山店");
		Utils.spSaveBoolean(mApp, "is_sound_on_2", false);
		mApp.onCreate();
		assertTrue(mApp.mIsLogin);
		assertTrue(mApp.mIsStore);
		assertFalse(mApp.mIsSoundOn);
		assertEquals("南山店", mApp.mMyInfo.mShopName);
	}

	@Test
	public void tabsSwitchAndBackTwiceLeaves() {
		MainActivity main = launch();
		tap(main, R.id.btn2);
		assertTrue(fragment(main, MyInfoFragment.class).isVisible());
		assertFalse(fragment(main, HomePageFragment.class).isVisible());
		tap(main, R.id.mid_btn);
		assertTrue(fragment(main, GetOrderFragment.class).isVisible());
		assertFalse(fragment(main, MyInfoFragment.class).isVisible());
		tap(main, R.id.btn1);
		assertTrue(fragment(main, HomePageFragment.class).isVisible());

		// The first back press only shows a toast; the second finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("再按一次退出程序", toast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(main.isFinishing());

		// Android then destroys the activity and the service that only it bound: nothing of them
		// stays running or referenced.
		HomePageFragment home = fragment(main, HomePageFragment.class);
		// Before destroy, the home fragment still has message 0 queued, and the service's private
		// timer is read by reflection while it can still be reached.
		assertTrue(home.mHandler.hasMessages(0));
		Timer timer = ReflectionHelpers.getField(mService, "timer");
		mMainController.destroy();
		mServiceController.destroy();
		// After both destroys, the message is gone and the static MainActivity.mInstance is
		// cleared. The timer is cancelled, which Timer.schedule reports with
		// IllegalStateException.
		assertFalse(home.mHandler.hasMessages(0));
		assertNull(MainActivity.mInstance);
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 60000));
	}

	@Test
	public void aNewerVersionShowsTheUpdateDialog() throws Exception {
		// A newer v with no mandatory_v shows the update dialog with its content but leaves
		// need_update false. Confirming starts an ACTION_VIEW for the download from the
		// application.
		sStub.mVersion.put("v", 2).put("content", "新增订单搜索");
		launch();
		assertTrue(dialog().isShowing());
		assertEquals("新增订单搜索", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		assertFalse(Utils.spLoadBoolean(mApp, "need_update"));
		confirm();
		Intent it = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://www.courier-app.example/download/kuaidi.apk", it.getDataString());
	}

	@Test
	public void aForcedUpdateIsRememberedUntilInstalled() throws Exception {
		// With mandatory_v set, the update is forced: need_update is saved as true and min_version
		// as 2.
		sStub.mVersion.put("mandatory_v", 2).put("v", 2);
		launch();
		assertTrue(dialog().isShowing());
		assertTrue(Utils.spLoadBoolean(mApp, "need_update"));
		assertEquals(2, Utils.spLoadInt(mApp, "min_version"));

		// The request record is cleared so this launch can show that no version request is sent,
		// while the dialog still appears from the saved flag.
		sStub.mRequests.clear();
		launch();
		assertTrue(dialog().isShowing());
		assertFalse(sStub.mRequests.contains("/version/android"));

		// Lowering the saved min_version to 1 makes the next launch clear need_update.
		Utils.spSaveInt(mApp, "min_version", 1);
		launch();
		assertFalse(Utils.spLoadBoolean(mApp, "need_update"));
	}

	@Test
	public void aboutShowsTheVersionAndChecksForUpdates() {
		MainActivity main = launch();
		tap(main, R.id.btn2);
		tap(fragment(main, MyInfoFragment.class).getView(), R.id.about_btn);
		AboutActivity about = follow(main, AboutActivity.class);
		assertEquals("全民快递 for Android", text(about, R.id.name));
		assertEquals("版本号：1.0", text(about, R.id.version));
		// With BackendStub's default version, the check finds nothing newer.
		tap(about, R.id.check_update_btn);
		assertEquals("已是最新版本", toast());
	}

	@Test
	public void adsFillThePagerAndSlide() throws Exception {
		MainActivity main = launch();
		MyViewPager pager = (MyViewPager) home(main).findViewById(R.id.ad_pager);
		// Three ads give three indicator dots.
		assertEquals(3, ((LinearLayout) home(main).findViewById(R.id.ad_point_layout)).getChildCount());
		assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
		int page = pager.getCurrentItem();
		// Five seconds of main-looper time slide the pager on by one page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(page + 1, pager.getCurrentItem());

		// The ad's tag is its index in sStub.mAds, and a tap opens that entry's url.
		ImageView ad = (ImageView) pager.getChildAt(0);
		ad.performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals(sStub.mAds.getJSONObject((Integer) ad.getTag()).getString("url"), it.getDataString());

		// Resets, then keeps only the first ad: a single ad gives an adapter with one page and one
		// dot.
		sStub.reset();
		sStub.mAds = new JSONArray().put(sStub.mAds.get(0));
		main = launch();
		pager = (MyViewPager) home(main).findViewById(R.id.ad_pager);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(1, ((LinearLayout) home(main).findViewById(R.id.ad_point_layout)).getChildCount());
	}

	@Test
	public void shortcutsFollowTheRole() {
		MainActivity main = launch();
		assertEquals("可抢单[35]", shortcut(home(main), 0));
		assertEquals("历史订单", shortcut(home(main), 3));
		// Signed in as a shop, the shortcuts change to the shop's order states, each with a badge
		// of 1. btn1 returns to home because signIn left the my-info tab showing.
		signIn(main, "13800000002", "mendian123");
		tap(main, R.id.btn1);
		View home = home(main);
		assertEquals("待备货[1]", shortcut(home, 0));
		assertEquals("未被抢单[1]", shortcut(home, 1));
		assertEquals("待确认配送[1]", shortcut(home, 2));
		assertEquals("配送中[1]", shortcut(home, 3));
		assertEquals("询问客服", shortcut(home, 5));
	}

	@Test
	public void badgesHideAtZeroAndCapAt99() {
		MainActivity main = launch();
		HomePageFragment fragment = fragment(main, HomePageFragment.class);
		String[] shown = new String[4];
		int[] counts = { 0, 7, 42, 120 };
		for (int i = 0; i < counts.length; i++) {
			// A count of 0 hides the badge, 7 and 42 show as they are, and 120 is capped at 99+.
			fragment.updateShortCutNum(i, counts[i]);
			shown[i] = shortcut(home(main), i);
		}
		assertEquals(Arrays.asList("可抢单", "待确认配送[7]", "配送中[42]", "历史订单[99+]"), Arrays.asList(shown));
	}

	@Test
	public void shortcutTapsLandWhereTheyShould() {
		MainActivity main = launch();
		View home = home(main);
		// While signed out, shortcuts 2 and 4 send the user to LoginActivity, 5 opens protocol
		// page 0, 6 dials the service number, and right_btn opens the shop site.
		tap(home, R.id.shortcut_item2);
		follow(main, LoginActivity.class);
		tap(home, R.id.shortcut_item4);
		follow(main, LoginActivity.class);
		tap(home, R.id.shortcut_item5);
		assertEquals(0, follow(main, ProtocolActivity.class).getIntent().getIntExtra("protocol_type", -1));
		tap(home, R.id.shortcut_item6);
		assertEquals("tel:4008005678", shadowOf(main).getNextStartedActivity().getDataString());
		tap(home, R.id.right_btn);
		assertEquals("http://www.shop.example/", shadowOf(main).getNextStartedActivity().getDataString());
		// Shortcut 1 switches to the order tab and selects the 抢单大厅 status.
		tap(home, R.id.shortcut_item1);
		assertTrue(fragment(main, GetOrderFragment.class).isVisible());
		assertEquals("抢单大厅", main.getCurOrderStatus().mName);

		// Returns to home before signing in as a courier; shortcut 4 then opens
		// HistoryOrderActivity and shortcut 3 selects 我抢到的 on the order tab.
		tap(main, R.id.btn1);
		signIn(main, "13800000001", "kuaidi123");
		tap(home, R.id.shortcut_item4);
		follow(main, HistoryOrderActivity.class);
		tap(home, R.id.shortcut_item3);
		assertEquals("我抢到的", main.getCurOrderStatus().mName);
	}

	@Test
	public void aLoginFromAShortcutRefreshesHomeAndTheOrderTab() {
		MainActivity main = launch();
		// The order tab is opened and left first, so it already exists when the login happens.
		tap(main, R.id.mid_btn);
		tap(main, R.id.btn1);
		tap(home(main), R.id.shortcut_item2);
		LoginActivity login = follow(main, LoginActivity.class);
		type(login, R.id.user_input, "13800000002");
		type(login, R.id.password_input, "mendian123");
		// The login result is never handed back here, yet home shows the shop's shortcuts and
		// shortcut 1 selects 待备货, so the login itself refreshes both.
		tap(login, R.id.login_btn);
		assertEquals("登录成功", toast());
		assertTrue(shortcut(home(main), 0).startsWith("待备货"));
		tap(home(main), R.id.shortcut_item1);
		assertTrue(fragment(main, GetOrderFragment.class).isVisible());
		assertEquals("待备货", main.getCurOrderStatus().mName);
	}

	@Test
	public void statusServiceFillsCountsAndNotifiesByRole() {
		MainActivity main = launch();
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification is posted while signed out, and the order tab's first status still shows
		// the 35 orders.
		assertEquals(0, shadowOf(nm).size());
		tap(main, R.id.mid_btn);
		ListView toastList = (ListView) main.findViewById(R.id.toast_list);
		assertEquals(35, ((OrderStatus) toastList.getAdapter().getItem(0)).mNum);

		signIn(main, "13800000001", "kuaidi123");
		// As a courier, an update with true posts notification 0 using the courier sound resource.
		mService.updateStatusCount(true);
		settle();
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("您有35条订单可以接收配送哦，点击即刻抢单。", shadowOf(n).getContentText());
		assertTrue(n.sound.toString().endsWith("/" + R.raw.bibu_kuaidiyuan));

		// Turning sound off and cancelling the first notification makes the next notification come
		// without a sound.
		mApp.toggleSoundOn();
		nm.cancelAll();
		mService.updateStatusCount(true);
		settle();
		assertNull(shadowOf(nm).getNotification(0).sound);
	}

	@Test
	public void aShopIsNotifiedOfOrdersToPrepare() {
		MainActivity main = launch();
		signIn(main, "13800000002", "mendian123");
		// As a shop, the same update reports 1 order to prepare and uses the shop sound.
		mService.updateStatusCount(true);
		settle();
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("您有1条订单待备货，请尽快操作备货。", shadowOf(n).getContentText());
		assertTrue(n.sound.toString().endsWith("/" + R.raw.bibu_mendian));
	}

	@Test
	public void customerServiceDialsTheConfiguredNumber() {
		MainActivity main = launch();
		tap(main, R.id.btn2);
		View info = fragment(main, MyInfoFragment.class).getView();
		tap(info, R.id.official_cs_btn);
		assertEquals("tel:4008005678", shadowOf(main).getNextStartedActivity().getDataString());
		// Without a loaded config, the number falls back to the cs_phone string resource.
		mApp.mConfig = null;
		tap(info, R.id.official_cs_btn);
		assertEquals("tel:" + mApp.getString(R.string.cs_phone), shadowOf(main).getNextStartedActivity().getDataString());
	}
}
