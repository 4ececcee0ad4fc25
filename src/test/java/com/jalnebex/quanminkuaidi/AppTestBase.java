/*
 * Boots the app in Robolectric the way a phone does and gives tests a small driver over it.
 * setUpApp runs before each test, and launch builds the bound service and MainActivity. Every
 * helper that taps, follows an activity or returns a result ends in settle(), so the next
 * assertion sees the answers BackendStub has given and the UI work they caused. sStub and sThrown
 * are static and shared by all tests of a class; sThrown carries a callback failure from the
 * network threads into settle().
 */
package com.jalnebex.quanminkuaidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.util.AQUtility;
import com.jalnebex.quanminkuaidi.activity.LoginActivity;
import com.jalnebex.quanminkuaidi.activity.MainActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stub.BackendStub;

/**
 * Starts the app as the phone does (KuaiDiApp, then MainActivity with its service bound) against
 * the backend stand-in, and drives it: taps, started activities and their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static BackendStub sStub;
	/**
	 * Written by the android-query handler on the thread whose callback threw, and read by
	 * settle() on the test thread, hence volatile.
	 */
	static volatile Throwable sThrown;
	protected KuaiDiApp mApp;
	protected UpdateStatusNumService mService;
	protected ServiceController<UpdateStatusNumService> mServiceController;
	protected ActivityController<MainActivity> mMainController;

	@BeforeClass
	public static void startStub() throws Exception {
		// Started once per test class; setUpApp resets it before each test.
		sStub = BackendStub.start();
	}

	@Before
	public void setUpApp() throws Exception {
		// android-query only logs what a callback throws: settle() fails the test with it instead.
		sThrown = null;
		AQUtility.setExceptionHandler((thread, e) -> sThrown = e);
		mApp = KuaiDiApp.getInstance();
		// Settles before the reset so the requests the app sent on its own start are answered
		// first and cannot reach sStub after the reset.
		settle();
		sStub.reset();
	}

	/**
	 * Lets the requests in flight be answered and their callbacks run, also a request that a
	 * callback chains and the stand-in has not received yet (still on the app's network threads).
	 */
	public static void settle() {
		// Counts consecutive checks in which sStub is idle and no android-query request is active.
		// Six in a row, at least 150 ms of 25 ms sleeps, end the wait, so a request that a
		// callback chains a moment later resets the count to 0.
		int quiet = 0;
		// Fifteen seconds cap the wait; reaching the cap ends the loop without an error of its
		// own.
		long end = System.currentTimeMillis() + 15000;
		while (quiet < 6 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(25);
			quiet = sStub.isIdle() && AbstractAjaxCallback.getActiveCount() == 0 ? quiet + 1 : 0;
		}
		// One more idle runs what the last quiet round posted, and then a stored callback failure
		// is rethrown as the test's failure.
		shadowOf(Looper.getMainLooper()).idle();
		if (sThrown != null) {
			throw new AssertionError("a callback threw", sThrown);
		}
	}

	/**
	 * Unlike settle(), waits only for the condition, not for the network to be quiet: it checks
	 * every 25 ms while idling the main looper and fails after 15 seconds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			sleep(25);
		}
	}

	/**
	 * Turns an interrupt into an unchecked exception so the polling loops need no throws clause.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The launcher start: MainActivity with UpdateStatusNumService's binder handed to bindService. */
	public MainActivity launch() {
		// The service is created first and its binder is registered with the shadow application,
		// so MainActivity's bindService connects to this very instance, which tests reach through
		// mService.
		mServiceController = Robolectric.buildService(UpdateStatusNumService.class).create();
		mService = mServiceController.get();
		shadowOf(mApp).setComponentNameAndServiceForBindService(
				new ComponentName(mApp, UpdateStatusNumService.class), mService.onBind(null));
		// Uses the package's launch intent, so MainActivity starts as it would from the launcher;
		// setup() takes it through create, start and resume.
		mMainController = Robolectric.buildActivity(MainActivity.class,
				mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())).setup();
		settle();
		return mMainController.get();
	}

	/** Taps a view and settles. */
	public static void tap(Activity activity, int id) {
		// Searching from the decor view also finds views inside fragments.
		tap(activity.getWindow().getDecorView(), id);
	}

	/**
	 * Only sets the text: it does not click or settle.
	 */
	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The activity that the last tap started, created as Android would. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// Takes the next started intent off the activity's queue, so each call consumes one start;
		// it fails if nothing was started or if another class was.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T next = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return next;
	}

	/** Hands a finished activity's result back to the activity that started it. */
	public static void returnResult(Activity from, Activity child) {
		// Passes the child's own starting intent so the shadow can find the request code the
		// parent used, then settles so the requests sent from onActivityResult are answered.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		settle();
	}

	public static <F extends Fragment> F fragment(MainActivity main, Class<F> cls) {
		// Returns the first fragment of that class that the support fragment manager holds, or
		// null when none is attached.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return cls.cast(f);
			}
		}
		return null;
	}

	public static void tap(View root, int id) {
		View view = root.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		settle();
	}

	public static String text(View root, int id) {
		// Throws when the id is absent or is not a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String toast() {
		// Null until some toast has been shown.
		return ShadowToast.getTextOfLatestToast();
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static void confirm() {
		// Clicks the latest dialog's positive button, then settles for the requests the click
		// sends.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Signs in through the my-info tab and LoginActivity, as a user does. */
	public LoginActivity login(MainActivity main, String name, String password) {
		// btn2 switches to the my-info tab, whose login button starts LoginActivity. The last tap
		// sends the login request and settles, but the result stays with LoginActivity until
		// returnResult.
		tap(main, R.id.btn2);
		tap(main, R.id.login_btn);
		LoginActivity login = follow(main, LoginActivity.class);
		type(login, R.id.user_input, name);
		type(login, R.id.password_input, password);
		tap(login, R.id.login_btn);
		return login;
	}

	/** Signs in and hands the login result back to the my-info tab. */
	public void signIn(MainActivity main, String name, String password) {
		LoginActivity login = login(main, name, password);
		// The success toast is checked before the result is handed back, so a failed sign-in stops
		// here.
		assertEquals("登录成功", toast());
		returnResult(main, login);
	}
}
