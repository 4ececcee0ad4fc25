/*
 * Checks the level, balance, transfer, transfer-record and protocol screens against account 1 in
 * BackendStub, reached as a signed-in courier through the my-info tab. Each test first calls
 * signInCourier, which sets the mMain field that info() and the open helpers rely on. Tests then
 * add rows to that account before opening a screen that loads them. The last test skips the
 * screens and calls the User and Balance request methods through call(), which waits for the first
 * successful answer.
 */
package com.jalnebex.quanminkuaidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jalnebex.quanminkuaidi.activity.BalanceActivity;
import com.jalnebex.quanminkuaidi.activity.MainActivity;
import com.jalnebex.quanminkuaidi.activity.MyLevelActivity;
import com.jalnebex.quanminkuaidi.activity.ProtocolActivity;
import com.jalnebex.quanminkuaidi.activity.TransferRecordActivity;
import com.jalnebex.quanminkuaidi.activity.TransferToBankActivity;
import com.jalnebex.quanminkuaidi.activity.TransferToHuilinActivity;
import com.jalnebex.quanminkuaidi.bean.Balance;
import com.jalnebex.quanminkuaidi.bean.User;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.fragment.MyInfoFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BalanceTest extends AppTestBase {

	/**
	 * Set by signInCourier; it stays null until that runs.
	 */
	MainActivity mMain;

	View info() {
		return fragment(mMain, MyInfoFragment.class).getView();
	}

	void signInCourier() {
		mMain = launch();
		signIn(mMain, "13800000001", "kuaidi123");
	}

	MyLevelActivity openLevel() {
		tap(info(), R.id.level_btn);
		return follow(mMain, MyLevelActivity.class);
	}

	int rewardRequests() {
		// Counts over a copy of the recorded request paths, so the number taken before a loadMore
		// can be compared with the one after it.
		return Collections.frequency(new ArrayList<String>(sStub.mRequests), "/express/express_order/get_reward_list");
	}

	@Test
	public void myLevelShowsPointsAndPagesTheRewardsUntilTheLast() throws Exception {
		signInCourier();
		// Adds 35 rewards of 10 points each: one full page of 30 and a second page of 5.
		for (int i = 0; i < 35; i++) {
			sStub.account(1).rewards.add(new JSONObject().put("order_sn", "2026" + i)
					.put("express_arrivaltime", "2026-12-01 10:00:00").put("express_points", 10));
		}
		MyLevelActivity level = openLevel();
		// The 150 points are the account's own total, not a sum of the 35 rows of 10, which would
		// be 350.
		assertEquals("当前积分：150分", text(level, R.id.points));
		assertEquals("会员等级：VIP2", text(level, R.id.level));
		ListView list = (ListView) level.findViewById(R.id.points_list);
		assertEquals(30, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("+10", ((TextView) row.findViewById(R.id.points)).getText().toString());
		// loadMore fetches the second page, which brings the list from 30 rows to 35.
		level.loadMore();
		settle();
		assertEquals(35, list.getAdapter().getCount());
		int requests = rewardRequests();
		// With the last page in, a further loadMore sends no reward-list request, so the count
		// stays the same.
		level.loadMore();
		settle();
		assertEquals(requests, rewardRequests());

		tap(level, R.id.right_txt_btn);
		assertEquals(ProtocolActivity.PROTOCOL_POINTS_DETAIL,
				follow(level, ProtocolActivity.class).getIntent().getIntExtra("protocol_type", -1));
	}

	@Test
	public void theLevelBarFillsUpToTheNextThreshold() {
		signInCourier();
		// Points are set on the app's info directly, and each openLevel builds a fresh
		// MyLevelActivity that reads them. At 299 points the bar spans the band from 100 to 300:
		// max is 300 − 100 = 200 and progress is 299 − 100 = 199.
		mApp.mMyInfo.mExpressPoints = 299;
		ProgressBar bar = (ProgressBar) openLevel().findViewById(R.id.progress_bar);
		assertEquals(200, bar.getMax());
		assertEquals(199, bar.getProgress());
		// At exactly 300 the next band begins, so progress is 0 and max is 300, the width of that
		// band.
		mApp.mMyInfo.mExpressPoints = 300;
		bar = (ProgressBar) openLevel().findViewById(R.id.progress_bar);
		assertEquals(300, bar.getMax());
		assertEquals(0, bar.getProgress());
		// 1200 also falls at the start of a band, so progress is 0 again.
		mApp.mMyInfo.mExpressPoints = 1200;
		bar = (ProgressBar) openLevel().findViewById(R.id.progress_bar);
		assertEquals(0, bar.getProgress());
	}

	BalanceActivity openBalance() {
		tap(info(), R.id.balance_btn);
		return follow(mMain, BalanceActivity.class);
	}

	@Test
	public void aTransferToTheBalanceChecksTheAmountAndOpensTheRecords() {
		signInCourier();
		BalanceActivity balance = openBalance();
		assertEquals("余额：￥56.5", text(balance, R.id.balance));
		assertEquals("账户：13800000001", text(balance, R.id.user));
		assertEquals("客服电话：4008005678", text(balance, R.id.cs_phone));
		tap(balance, R.id.right_txt_btn);
		// The title-bar button opens protocol page 3.
		assertEquals(3, follow(balance, ProtocolActivity.class).getIntent().getIntExtra("protocol_type", -1));

		tap(balance, R.id.transfer_to_huilin_btn);
		TransferToHuilinActivity transfer = follow(balance, TransferToHuilinActivity.class);
		assertEquals("13800000001", text(transfer, R.id.phone_et));
		tap(transfer, R.id.submit_btn);
		// With the amount field empty, the first check fires; 0 and a non-number both fail the
		// next check.
		assertEquals("请输入提现金额", toast());
		for (String amount : new String[] { "0", "abc" }) {
			type(transfer, R.id.money_et, amount);
			tap(transfer, R.id.submit_btn);
			assertEquals("请输入正确的金额", toast());
		}
		// 100 is more than the 56.5 balance.
		type(transfer, R.id.money_et, "100");
		tap(transfer, R.id.submit_btn);
		assertEquals("余额不足", toast());
		// 20 passes. The app's balance drops from 56.5 to 36.5, and the transfer records screen
		// opens with the new transfer as its first row, marked successful.
		type(transfer, R.id.money_et, "20");
		tap(transfer, R.id.submit_btn);
		assertEquals(36.5, mApp.mMyInfo.mExpressMoney, 0.001);
		TransferRecordActivity records = follow(transfer, TransferRecordActivity.class);
		assertEquals("余额：￥36.5", text(records, R.id.balance));
		ListView list = (ListView) records.findViewById(R.id.transfer_record_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("转到余额", ((TextView) row.findViewById(R.id.txt1)).getText().toString());
		assertEquals("成功", ((TextView) row.findViewById(R.id.status)).getText().toString());
		// Resuming BalanceActivity makes it show the new balance of 36.5.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(balance);
		assertEquals("余额：￥36.5", text(balance, R.id.balance));
	}

	@Test
	public void aTransferToTheBankChecksTheFieldsInOrderAndCountsTheDay() {
		signInCourier();
		BalanceActivity balance = openBalance();
		tap(balance, R.id.transfer_to_bank_btn);
		TransferToBankActivity bank = follow(balance, TransferToBankActivity.class);
		// Three transfers remain for today; only the digit carries the red colour span.
		assertEquals("今天还可以转出3次", text(bank, R.id.tips));
		Spanned tips = (Spanned) ((TextView) bank.findViewById(R.id.tips)).getText();
		ForegroundColorSpan red = tips.getSpans(0, tips.length(), ForegroundColorSpan.class)[0];
		assertEquals("3", tips.subSequence(tips.getSpanStart(red), tips.getSpanEnd(red)).toString());
		assertEquals(bank.getResources().getColor(R.color.red), red.getForegroundColor());
		// Each submit toasts the first field that is still missing, in this order, and the loop
		// then fills that field so the next submit moves on. An id of 0 marks the bank, which is
		// chosen from a list dialog where item 2 is the third bank.
		String[] fields = { "请输入持卡人姓名", "请输入银行卡号码", "请选择开户银行", "请输入持卡人身份证号码", "请输入提现金额" };
		int[] ids = { R.id.cardholder_et, R.id.bank_card_id_et, 0, R.id.card_id_et, R.id.money_et };
		String[] values = { "王小明", "6222020200001234", null, "440301199001011234", "5" };
		for (int i = 0; i < fields.length; i++) {
			tap(bank, R.id.submit_btn);
			assertEquals(fields[i], toast());
			if (ids[i] == 0) {
				tap(bank, R.id.bank_btn);
				shadowOf(dialog()).clickOnItem(2);
				assertEquals("中国建设银行", text(bank, R.id.bank_btn));
			} else {
				type(bank, ids[i], values[i]);
			}
		}
		// Each of three submits of 5 records a pending transfer and opens the records screen with
		// one more row. The balance ends at 56.5 − 3 × 5 = 41.5.
		for (int i = 0; i < 3; i++) {
			tap(bank, R.id.submit_btn);
			TransferRecordActivity records = follow(bank, TransferRecordActivity.class);
			ListView list = (ListView) records.findViewById(R.id.transfer_record_list);
			assertEquals(i + 1, list.getAdapter().getCount());
			View row = list.getAdapter().getView(0, null, list);
			assertEquals("处理中", ((TextView) row.findViewById(R.id.status)).getText().toString());
		}
		assertEquals(41.5, mApp.mMyInfo.mExpressMoney, 0.001);
		// A fourth submit on the same day is refused.
		tap(bank, R.id.submit_btn);
		assertEquals("今天的转出次数已用完", toast());
	}

	@Test
	public void transferRecordsArePaged() throws Exception {
		signInCourier();
		// Adds 35 records, of which 30 show on the first page. Method 2 reads as a bank-card
		// transfer, refund_status 2 as failed, and money 1 as ￥1.0.
		for (int i = 0; i < 35; i++) {
			sStub.account(1).transfers.add(new JSONObject().put("method", 2).put("create_time", "2026-11-01 10:00:00")
					.put("refund_status", 2).put("money", 1));
		}
		BalanceActivity balance = openBalance();
		tap(balance, R.id.transfer_record_btn);
		TransferRecordActivity records = follow(balance, TransferRecordActivity.class);
		ListView list = (ListView) records.findViewById(R.id.transfer_record_list);
		assertEquals(30, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("转到银行卡", ((TextView) row.findViewById(R.id.txt1)).getText().toString());
		assertEquals("2026-11-01 10:00:00", ((TextView) row.findViewById(R.id.time)).getText().toString());
		assertEquals("￥1.0", ((TextView) row.findViewById(R.id.money)).getText().toString());
		assertEquals("失败", ((TextView) row.findViewById(R.id.status)).getText().toString());
		records.loadMore();
		settle();
		assertEquals(35, list.getAdapter().getCount());
	}

	@Test
	public void theProtocolPagesShowTheBundledFiles() {
		// Protocol type i picks both the title and the bundled asset page; these pages need no
		// launch or sign-in.
		String[] titles = { "新手必读", "积分细则", "配送佣金说明", "金额提现规则" };
		String[] pages = { "new_user", "points_detail", "send_money", "balance_transfer" };
		for (int i = 0; i < titles.length; i++) {
			ProtocolActivity page = Robolectric.buildActivity(ProtocolActivity.class,
					new Intent(mApp, ProtocolActivity.class).putExtra("protocol_type", i)).setup().get();
			assertEquals(titles[i], text(page, R.id.title_txt));
			WebView web = (WebView) page.findViewById(R.id.webview);
			assertEquals("file:///android_asset/" + pages[i] + ".html", shadowOf(web).getLastLoadedUrl());
		}
	}

	/**
	 * Runs one request with a callback that keeps successful answers, then waits for the first
	 * one. An error answer is dropped, so waitFor would then time out after 15 seconds.
	 */
	JSONObject call(Consumer<ServerTask.ServerCallBack> request) {
		final List<JSONObject> answers = new ArrayList<JSONObject>();
		request.accept(new ServerTask.ServerCallBack() {
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				answers.add(json);
			}

			public void onServerError(String msg) {
			}
		});
		waitFor(() -> !answers.isEmpty());
		return answers.get(0);
	}

	@Test
	public void theCallsNoScreenMakesYetAreAnswered() throws Exception {
		// While signed out, every one of these calls gets the need-login answer.
		List<Consumer<ServerTask.ServerCallBack>> calls = Arrays.asList(
				cb -> User.getBalanceAndPoints(mApp, cb), cb -> User.getInviteCode(mApp, cb),
				cb -> User.singIn(mApp, cb), cb -> User.reCharge(mApp, "50", "充值", 1, cb));
		for (Consumer<ServerTask.ServerCallBack> request : calls) {
			assertTrue(ServerTask.isNeedLogin(call(request)));
		}
		signInCourier();
		JSONObject json = call(cb -> User.getBalanceAndPoints(mApp, cb));
		assertEquals(150, ServerTask.getTaskJsonObjectData(json).getInt("express_points"));
		json = call(cb -> User.getInviteCode(mApp, cb));
		assertEquals("1", ServerTask.getTaskJsonObjectData(json).getString("invite_code"));
		// The first sign-in of the day succeeds and adds 5 points, taking the account from 150 to
		// 155; a second attempt is refused.
		assertTrue(ServerTask.isTaskSucc(call(cb -> User.singIn(mApp, cb))));
		json = call(cb -> User.singIn(mApp, cb));
		assertEquals("今天已经签到过了", ServerTask.getTaskErrMsg(json));
		assertEquals(155, sStub.account(1).points);
		// sStub records the recharge exactly once.
		assertTrue(ServerTask.isTaskSucc(call(cb -> User.reCharge(mApp, "50", "充值", 1, cb))));
		assertEquals(1, sStub.mRecharges.size());
		json = call(cb -> Balance.getMoney(mApp, cb));
		// getMoney returns the same 56.5 the balance screen shows, read through
		// Balance.decodeMoney.
		assertEquals(56.5, Balance.decodeMoney(ServerTask.getTaskJsonObjectData(json)), 0.001);
	}
}
