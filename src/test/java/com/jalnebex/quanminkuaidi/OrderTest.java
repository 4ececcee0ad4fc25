/*
 * Robolectric tests that drive the app's order screens and check both what the views show and the
 * server state reached through sStub. They cover the order hall's paging, the shop bar filter,
 * pull-to-refresh, the status menu for each role, search, the detail actions of a visitor, a
 * courier and a shop, elapsed-time colouring, goods thumbnails and the history list. The static
 * helpers at the top dig into the view tree: list() unwraps the pull-to-refresh widget and
 * adapter() unwraps the header wrapper, so every test reads rows by adapter index. Each test
 * starts from launch() and calls settle() after any action that sends a request.
 */
package com.jalnebex.quanminkuaidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnebex.quanminkuaidi.activity.HistoryOrderActivity;
import com.jalnebex.quanminkuaidi.activity.LoginActivity;
import com.jalnebex.quanminkuaidi.activity.MainActivity;
import com.jalnebex.quanminkuaidi.activity.OrderDetailActivity;
import com.jalnebex.quanminkuaidi.activity.ProtocolActivity;
import com.jalnebex.quanminkuaidi.activity.SearchActivity;
import com.jalnebex.quanminkuaidi.adapter.OrderListAdapter;
import com.jalnebex.quanminkuaidi.bean.OrderDetail;
import com.jalnebex.quanminkuaidi.bean.OrderStatus;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.fragment.GetOrderFragment;
import com.jalnebex.quanminkuaidi.fragment.MyInfoFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OrderTest extends AppTestBase {

	View orders(MainActivity main) {
		return fragment(main, GetOrderFragment.class).getView();
	}

	/**
	 * getRefreshableView gives the widget's inner ListView. Its positions count the header row, so
	 * the tests click position n+1 to open adapter item n.
	 */
	static ListView list(View root) {
		return ((PullToRefreshListView) root.findViewById(R.id.order_list)).getRefreshableView();
	}

	static OrderListAdapter adapter(View root) {
		// The cast to HeaderViewListAdapter holds only while the ListView has header or footer
		// views. Unwrapping gives the app's OrderListAdapter, which is indexed from 0 with no
		// header offset.
		return (OrderListAdapter) ((android.widget.HeaderViewListAdapter) list(root).getAdapter()).getWrappedAdapter();
	}

	static List<String> statusNames(MainActivity main) {
		// Reads MainActivity's status menu in adapter order, so the assertions check both which
		// statuses a role gets and their order. Any item that is not an OrderStatus makes the cast
		// throw.
		ListView toastList = (ListView) main.findViewById(R.id.toast_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < toastList.getAdapter().getCount(); i++) {
			names.add(((OrderStatus) toastList.getAdapter().getItem(i)).mName);
		}
		return names;
	}

	OrderDetailActivity detail(int id) {
		// Opens an order's detail straight from an intent that carries only the "id" extra,
		// without going through a list row. setup() takes the activity through create, start and
		// resume, and settle() runs before it is returned.
		OrderDetailActivity detail = org.robolectric.Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent(mApp, OrderDetailActivity.class).putExtra("id", id)).setup().get();
		settle();
		return detail;
	}

	@Test
	public void theOrderTabPagesByTheLastIdAndARowOpensItsDetail() {
		MainActivity main = launch();
		signIn(main, "13800000001", "kuaidi123");
		tap(main, R.id.mid_btn);
		View root = orders(main);
		assertEquals("抢单大厅", text(root, R.id.title_txt));
		// The first page holds 30 rows, newest id first.
		assertEquals(30, adapter(root).getCount());
		assertEquals(1040, adapter(root).getItem(0).mId);
		fragment(main, GetOrderFragment.class).loadMore();
		settle();
		// The second page adds only 5 rows (30 + 5 = 35), which is the end of the hall.
		assertEquals(35, adapter(root).getCount());
		int requests = sStub.mRequests.size();
		fragment(main, GetOrderFragment.class).loadMore();
		settle();
		// A further loadMore past the end must send no request, so the count of recorded requests
		// stays where it was.
		assertEquals(requests, sStub.mRequests.size());

		ListView lv = list(root);
		// Item 34, the 35th row, sits at list position 35 because position 0 is the header.
		int position = 35 - 1 + 1;
		lv.performItemClick(null, position, 0);
		OrderDetailActivity detail = follow(main, OrderDetailActivity.class);
		assertEquals(1002, detail.getIntent().getIntExtra("id", -1));
		tap(detail, R.id.yellow_btn);
		confirm();
		assertEquals("处理成功", toast());
		// returnResult hands the detail's result intent back to MainActivity, and the row at index
		// 34 must then show status 2.
		returnResult(main, detail);
		assertEquals(2, adapter(root).getItem(34).mStatus);
		assertEquals(2, sStub.order(1002).status);
	}

	@Test
	public void theShopBarFiltersByShopAndPullToRefreshStartsAgain() throws Exception {
		MainActivity main = launch();
		tap(main, R.id.mid_btn);
		View root = orders(main);
		LinearLayout bar = (LinearLayout) root.findViewById(R.id.shop_list);
		List<String> shops = new ArrayList<String>();
		for (int i = 0; i < bar.getChildCount(); i++) {
			shops.add(((TextView) bar.getChildAt(i)).getText().toString());
		}
		// The bar starts with "全部" and is followed by one entry per shop, in the order given.
		assertEquals(Arrays.asList("全部", "南山店", "福田店", "天河店"), shops);
		bar.getChildAt(1).performClick();
		settle();
		// Clicking a shop reloads the list for that shop only; this one has a single order visible
		// to a signed-out user.
		assertEquals(1, adapter(root).getCount());
		// The list masks some digits of the address with '*'. Replacing them with '8' restores
		// this address only because the masked digits here are all 8s.
		assertEquals("深圳市南山区海德三道88号", adapter(root).getItem(0).mDestination.replace('*', '8'));

		// Status 4 takes order 1040 out of what a signed-out user may see, so the next load must
		// start at 1039 and still fill a full page of 30.
		sStub.order(1040).status = 4;
		PullToRefreshListView ptr = (PullToRefreshListView) root.findViewById(R.id.order_list);
		bar.getChildAt(2).performClick();
		settle();
		assertEquals(30, adapter(root).getCount());
		assertEquals(1039, adapter(root).getItem(0).mId);
		sStub.order(1040).status = 1;
		// With 1040 back at status 1, a pull must reload from the top rather than page on, so 1040
		// is the first row again.
		pull(ptr);
		assertEquals(1040, adapter(root).getItem(0).mId);
	}

	/** What the library does once the list is pulled down: it calls the app's refresh listener. */
	@SuppressWarnings("unchecked")
	static void pull(PullToRefreshListView ptr) throws Exception {
		// Looks the listener up by the library's field name. If the name ever differs,
		// getDeclaredField throws NoSuchFieldException and the test fails there; setAccessible
		// lets the read bypass the field's access modifier.
		java.lang.reflect.Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		field.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ListView>) field.get(ptr)).onRefresh(ptr);
		settle();
	}

	@Test
	public void theShopBarIsFilledFromTheCacheWhileTheServerIsSlow() {
		MainActivity main = launch();
		// With the held route, the request for the shop list waits on the server until release().
		// The bar therefore has to be filled without that answer.
		mApp.mStoreList = null;
		sStub.mHeld.add("/goods/getAllShopsInfo");
		main.findViewById(R.id.mid_btn).performClick();
		// Only the main looper is run here, so the held request is still unanswered when the bar
		// is counted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(4, ((LinearLayout) orders(main).findViewById(R.id.shop_list)).getChildCount());
		// Releasing the route and settling lets the waiting request finish, so nothing is left in
		// flight after the test.
		sStub.release("/goods/getAllShopsInfo");
		settle();
	}

	@Test
	public void theStatusListFollowsTheRole() {
		MainActivity main = launch();
		// A signed-out user gets only the hall; a courier also gets its own orders.
		assertEquals(Arrays.asList("抢单大厅"), statusNames(main));
		signIn(main, "13800000001", "kuaidi123");
		assertEquals(Arrays.asList("抢单大厅", "我抢到的"), statusNames(main));
		tap(main, R.id.mid_btn);
		tap(orders(main), R.id.title_btn);
		assertEquals(View.VISIBLE, main.findViewById(R.id.toast_layout).getVisibility());
		ListView toastList = (ListView) main.findViewById(R.id.toast_list);
		// This menu has no header row: position 1 is the second status, "我抢到的", whose list holds
		// the courier's 2 orders.
		toastList.performItemClick(null, 1, 0);
		settle();
		assertEquals("我抢到的", text(orders(main), R.id.title_txt));
		assertEquals(2, adapter(orders(main)).getCount());

		// Logging out goes through MyInfoFragment's button and a confirm dialog before the shop
		// account signs in.
		tap(fragment(main, MyInfoFragment.class).getView(), R.id.logout_btn);
		confirm();
		signIn(main, "13800000002", "mendian123");
		// A shop gets "全部" followed by six statuses.
		assertEquals(Arrays.asList("全部", "待备货", "待抢单", "待确认", "配送中", "退货中", "已送达"), statusNames(main));
		// Position 0, "全部", lists all 5 of the shop's orders.
		main.clickToastPosition(0);
		settle();
		assertEquals(5, adapter(orders(main)).getCount());
	}

	@Test
	public void searchFindsWhatTheUserMaySee() {
		MainActivity main = launch();
		tap(main, R.id.mid_btn);
		tap(orders(main), R.id.search_btn);
		SearchActivity search = follow(main, SearchActivity.class);
		tap(search, R.id.search_btn);
		// With no keyword typed, the search shows this message.
		assertEquals("请输入搜索关键字", toast());
		type(search, R.id.keyword_et, "矿泉水");
		tap(search, R.id.search_btn);
		// SearchActivity reuses the order_list id, so the same helpers read its results from the
		// decor view.
		View root = search.getWindow().getDecorView();
		assertEquals(30, adapter(root).getCount());
		search.loadMore();
		settle();
		// The second page adds 3 rows, for 33 in total.
		assertEquals(33, adapter(root).getCount());
		type(search, R.id.keyword_et, "海德");
		tap(search, R.id.search_btn);
		assertEquals(1, adapter(root).getCount());
		// Position 1 is the first row after the header.
		list(root).performItemClick(null, 1, 0);
		assertEquals(1002, follow(search, OrderDetailActivity.class).getIntent().getIntExtra("id", -1));

		// The sign-in happens on main while SearchActivity stays open. The next search runs with
		// the courier's session, finds nothing and must empty the list that still held one row.
		signIn(main, "13800000001", "kuaidi123");
		type(search, R.id.keyword_et, "酸奶");
		tap(search, R.id.search_btn);
		assertEquals("没有找到相关订单", toast());
		assertEquals(0, adapter(root).getCount());
	}

	@Test
	public void aCourierSeesTheMaskedAddressGrabsAndDelivers() {
		MainActivity main = launch();
		signIn(main, "13800000001", "kuaidi123");
		OrderDetailActivity detail = detail(1002);
		assertEquals("待抢单", text(detail, R.id.status));
		// Before a courier grabs the order, the house number is masked and the consignee's phone
		// is hidden.
		assertEquals("深圳市南山区海德三道**号", text(detail, R.id.end_location_txt));
		assertEquals(View.GONE, detail.findViewById(R.id.end_location_phone).getVisibility());
		assertEquals("我要抢单", text(detail, R.id.yellow_btn));
		tap(detail, R.id.yellow_btn);
		confirm();
		// The detail's result intent carries the new status 2 for the list to show, and the server
		// now records account 1 as the courier.
		assertEquals(2, shadowOf(detail).getResultIntent().getIntExtra("status", -1));
		assertEquals(1, sStub.order(1002).courier);

		detail = detail(1005);
		// Order 1005 is already this courier's and out for delivery, so the full name and phone
		// show and the button confirms arrival.
		assertEquals("确认送达", text(detail, R.id.yellow_btn));
		assertEquals("周八 13900000005", text(detail, R.id.end_location_phone));
		// It is tried three times: with an empty code, a wrong code and the order's code; only the
		// last one succeeds.
		deliver(detail, "");
		assertEquals("请输入验证码", toast());
		deliver(detail, "000000");
		assertEquals("送达验证码错误", toast());
		deliver(detail, "778899");
		assertEquals("处理成功", toast());
		assertEquals(4, sStub.order(1005).status);
		// Arrival adds the order's commission to account 1's money and 10 to its points.
		assertEquals(64.5, sStub.account(1).money, 0.001);
		assertEquals(160, sStub.account(1).points);
	}

	void deliver(OrderDetailActivity detail, String code) {
		tap(detail, R.id.yellow_btn);
		((EditText) shadowOf(dialog()).getView()).setText(code);
		confirm();
	}

	@Test
	public void aVisitorIsSentToLoginToGrab() {
		MainActivity main = launch();
		OrderDetailActivity detail = detail(1002);
		tap(detail, R.id.yellow_btn);
		confirm();
		// Grabbing as a visitor leads to LoginActivity after the confirm, and the order keeps
		// status 1.
		LoginActivity login = follow(detail, LoginActivity.class);
		assertEquals(1, sStub.order(1002).status);
		type(login, R.id.user_input, "13800000001");
		type(login, R.id.password_input, "kuaidi123");
		tap(login, R.id.login_btn);
		// Logging in from LoginActivity must also update MainActivity's status menu.
		assertEquals(Arrays.asList("抢单大厅", "我抢到的"), statusNames(main));
	}

	@Test
	public void aShopPreparesConfirmsAndHandlesAReturn() {
		MainActivity main = launch();
		signIn(main, "13800000002", "mendian123");
		OrderDetailActivity detail = detail(1001);
		assertEquals("备货完成", text(detail, R.id.yellow_btn));
		// A shop sees the full address and the postscript.
		assertEquals("深圳市南山区科苑路15号3栋1201", text(detail, R.id.end_location_txt));
		assertEquals("请尽快送达", text(detail, R.id.tips1));
		tap(detail, R.id.yellow_btn);
		confirm();
		// Finishing stock-up moves the order from 0 to 1 and returns that status to the list.
		assertEquals(1, shadowOf(detail).getResultIntent().getIntExtra("status", -1));
		assertEquals(1, sStub.order(1001).status);

		detail = detail(1004);
		// Once grabbed, the shop sees the courier's name and phone and may abandon the delivery.
		assertEquals("kuaidi01 13800000001", text(detail, R.id.get_order_person));
		assertEquals("放弃配送", text(detail, R.id.white_btn));
		tap(detail, R.id.yellow_btn);
		confirm();
		// The yellow button moves order 1004 from status 2 to 3.
		assertEquals(3, sStub.order(1004).status);

		detail = detail(1007);
		assertEquals("处理退货", text(detail, R.id.yellow_btn));
		tap(detail, R.id.yellow_btn);
		confirm();
		// Handling a return sets order 1007 to status 4.
		assertEquals(4, sStub.order(1007).status);
	}

	@Test
	public void aShopAbandonsAtTwoAndAtThree() {
		MainActivity main = launch();
		signIn(main, "13800000002", "mendian123");
		for (int id : new int[] { 1004, 1005 }) {
			OrderDetailActivity detail = detail(id);
			// For 1004 the white button stands left of centre; for 1005 it is centred alone.
			assertEquals(id == 1004 ? -1 : 0, side(detail, R.id.white_btn));
			tap(detail, R.id.white_btn);
			confirm();
			assertEquals("处理成功", toast());
			assertEquals(1, shadowOf(detail).getResultIntent().getIntExtra("status", -1));
			assertEquals(1, sStub.order(id).status);
			// Abandoning sends the order back to status 1 with no courier, whether it was at 2 or
			// at 3.
			assertEquals(0, sStub.order(id).courier);
		}
		// Back at status 1, order 1004's yellow button stands right of centre.
		assertEquals(1, side(detail(1004), R.id.yellow_btn));
	}

	static android.graphics.Bitmap thumb(View row) {
		// Assumes the thumbnail holds a BitmapDrawable; any other drawable makes the cast throw.
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumb)).getDrawable()).getBitmap();
	}

	/** Where a button stands in the laid-out bottom bar: -1 left, 0 centred, 1 right. */
	static int side(OrderDetailActivity detail, int id) {
		View bar = detail.findViewById(R.id.bottom_bar);
		View button = detail.findViewById(id);
		// Compares twice the button's centre with the bar's width. For example, a 360-wide bar
		// with a button at 0..120 gives 120 − 360 < 0, so -1; a button at 120..240 gives 0. It
		// assumes the button's left and right are measured in the bar's own coordinates.
		return Integer.signum(button.getLeft() + button.getRight() - bar.getWidth());
	}

	@Test
	public void elapsedTimesTurnRedPastTheirLimitsAndGoodsShow() {
		MainActivity main = launch();
		signIn(main, "13800000002", "mendian123");
		OrderDetailActivity detail = detail(1001);
		// Order 1001 was paid only recently, so its time carries no colour span.
		assertEquals(0, redSpans(detail, R.id.start_time));
		ListView goods = (ListView) detail.findViewById(R.id.product_list);
		assertEquals(2, goods.getAdapter().getCount());
		assertEquals("红富士苹果", ((OrderDetail.Goods) goods.getAdapter().getItem(0)).mName);
		View row = goods.getAdapter().getView(1, null, goods);
		settle();
		// the stand-in's goods picture is 64 wide, the default icon 48
		assertEquals(64, thumb(row).getWidth());
		// Pixel (0, 0) of the milk's picture, kept to compare against after the row is reused.
		int milk = thumb(row).getPixel(0, 0);
		// A row reused for the milk, while the apples' picture is still on its way, keeps the milk.
		String apples = ServerTask.formatUrl(((OrderDetail.Goods) goods.getAdapter().getItem(0)).mImgPath);
		// Deleting the apples' cached file forces their picture to be fetched again, so the row
		// meanwhile shows the 48-wide default icon.
		ServerTask.getFileByUrl(mApp, apples, ServerTask.FileType.product).delete();
		View reused = goods.getAdapter().getView(0, null, goods);
		assertEquals(48, thumb(reused).getWidth());
		goods.getAdapter().getView(1, reused, goods);
		settle();
		assertEquals(milk, thumb(reused).getPixel(0, 0));

		// Moving the pay time 600 s earlier is enough for the elapsed time to pass its limit. The
		// detail is reopened so the new elapsed seconds are fetched.
		sStub.order(1001).pay -= 600;
		assertEquals(1, redSpans(detail(1001), R.id.start_time));
		// Moving the grab time 1800 s earlier does the same for the delivery time.
		sStub.order(1004).received -= 1800;
		assertEquals(1, redSpans(detail(1004), R.id.end_time));
		tap(detail, R.id.right_txt_btn);
		// The right title button opens ProtocolActivity with protocol type 2.
		assertEquals(2, follow(detail, ProtocolActivity.class).getIntent().getIntExtra("protocol_type", -1));
	}

	static int redSpans(OrderDetailActivity detail, int id) {
		CharSequence text = ((TextView) detail.findViewById(id)).getText();
		// Counts every ForegroundColorSpan across the text, whatever its colour; plain unstyled
		// text gives 0.
		return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class).length : 0;
	}

	@Test
	public void historyListsDeliveredOrdersAndOpensTheirDetail() {
		MainActivity main = launch();
		signIn(main, "13800000001", "kuaidi123");
		tap(fragment(main, MyInfoFragment.class).getView(), R.id.history_order_btn);
		HistoryOrderActivity history = follow(main, HistoryOrderActivity.class);
		View root = history.getWindow().getDecorView();
		// The courier's history holds one row, a delivered order.
		assertEquals(1, adapter(root).getCount());
		assertEquals(4, adapter(root).getItem(0).mStatus);
		list(root).performItemClick(null, 1, 0);
		OrderDetailActivity detail = follow(history, OrderDetailActivity.class);
		// A row opened from the history carries the is_history flag, and the detail shows "已送达".
		assertTrue(detail.getIntent().getBooleanExtra("is_history", false));
		assertEquals("已送达", text(detail, R.id.status));
	}
}
