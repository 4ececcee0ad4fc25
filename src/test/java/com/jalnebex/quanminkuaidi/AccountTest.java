package com.jalnebex.quanminkuaidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnebex.quanminkuaidi.activity.MainActivity;
import com.jalnebex.quanminkuaidi.common.Utils;

import org.junit.Test;

public class AccountTest extends AppTestBase {

	@Test
	public void loginSavesTheSession() {
		MainActivity main = launch();
		signIn(main, "13800000001", "kuaidi123");
		assertTrue(mApp.mIsLogin);
		assertEquals("1", Utils.spLoadString(mApp, "uid"));
		assertEquals("13800000001", text(main, R.id.username));
	}
}
