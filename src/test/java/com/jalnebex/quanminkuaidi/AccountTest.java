package com.jalnebex.quanminkuaidi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.jalnebex.quanminkuaidi.activity.BindPhoneActivity;
import com.jalnebex.quanminkuaidi.activity.BindPhoneDetailActivity;
import com.jalnebex.quanminkuaidi.activity.CheckRoleActivity;
import com.jalnebex.quanminkuaidi.activity.CheckingRoleActivity;
import com.jalnebex.quanminkuaidi.activity.ForgetPasswordActivity;
import com.jalnebex.quanminkuaidi.activity.ForgetPasswordDetailActivity;
import com.jalnebex.quanminkuaidi.activity.LoginActivity;
import com.jalnebex.quanminkuaidi.activity.MainActivity;
import com.jalnebex.quanminkuaidi.activity.ModifyPasswordActivity;
import com.jalnebex.quanminkuaidi.activity.MyLevelActivity;
import com.jalnebex.quanminkuaidi.activity.RegisterActivity;
import com.jalnebex.quanminkuaidi.activity.SettingActivity;
import com.jalnebex.quanminkuaidi.common.Utils;
import com.jalnebex.quanminkuaidi.fragment.HomePageFragment;
import com.jalnebex.quanminkuaidi.fragment.MyInfoFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends AppTestBase {

	View info(MainActivity main) {
		return fragment(main, MyInfoFragment.class).getView();
	}

	@Test
	public void loginSavesTheSessionAndTheRole() {
		MainActivity main = launch();
		signIn(main, "13800000001", "kuaidi123");
		assertTrue(mApp.mIsLogin);
		assertFalse(mApp.mIsStore);
		assertEquals("1", Utils.spLoadString(mApp, "uid"));
		assertEquals("13800000001", text(info(main), R.id.username));
		assertEquals("VIP2(150积分)", text(info(main), R.id.level));
		assertEquals("￥56.5", text(info(main), R.id.balance_btn_txt));
	}

	@Test
	public void aShopAccountSignsInAsAShop() {
		MainActivity main = launch();
		signIn(main, "13800000002", "mendian123");
		assertTrue(mApp.mIsStore);
		assertTrue(Utils.spLoadBoolean(mApp, "is_store"));
		assertEquals("南山店", Utils.spLoadString(mApp, "shop_name"));
		assertEquals("所属门店：南山店", text(info(main), R.id.level));
		assertEquals(View.GONE, info(main).findViewById(R.id.balance_btn).getVisibility());
		assertEquals("全部", main.getCurOrderStatus().mName);
	}

	@Test
	public void loginRefusesEmptyFieldsAndShowsTheServerMessage() {
		MainActivity main = launch();
		login(main, "", "x");
		assertEquals("请输入用户名/手机!", toast());
		LoginActivity login = login(main, "13800000001", "");
		assertEquals("请输入登录密码!", toast());
		type(login, R.id.password_input, "wrong123");
		tap(login, R.id.login_btn);
		assertEquals("用户名或密码错误", toast());
		assertFalse(mApp.mIsLogin);
	}

	@Test
	public void couriersNotYetCheckedGoThroughTheIdentityCheck() {
		MainActivity main = launch();
		LoginActivity login = login(main, "13800000003", "xinren123");
		CheckRoleActivity check = follow(login, CheckRoleActivity.class);
		assertEquals("手机号码：13800000003", text(check, R.id.phone));
		assertFalse(mApp.mIsLogin);

		login = login(main, "13800000004", "shenhe123");
		CheckingRoleActivity checking = follow(login, CheckingRoleActivity.class);
		assertEquals("已提交审核", text(checking, R.id.txt1));

		login = login(main, "13800000005", "bohui123");
		checking = follow(login, CheckingRoleActivity.class);
		assertEquals("失败原因：身份证照片不清晰", text(checking, R.id.txt2));
		tap(checking, R.id.btn);
		returnResult(login, checking);
		follow(login, CheckRoleActivity.class);
	}

	String sms(String phone) {
		return sStub.mSentSms.get(phone);
	}

	@Test
	public void anAccountWithoutAPhoneBindsOneAndSignsIn() {
		MainActivity main = launch();
		LoginActivity login = login(main, "nophone", "nophone123");
		assertEquals("该账号未绑定手机，请先绑定手机", toast());
		BindPhoneActivity bind = follow(login, BindPhoneActivity.class);
		type(bind, R.id.phone_input, "1380000");
		tap(bind, R.id.next_btn);
		assertEquals("请输入正确的手机号码!", toast());
		type(bind, R.id.phone_input, "13900009999");
		tap(bind, R.id.next_btn);
		BindPhoneDetailActivity detail = follow(bind, BindPhoneDetailActivity.class);
		assertEquals("手机号码：13900009999", text(detail, R.id.phone_txt));
		type(detail, R.id.code_input, "000000".equals(sms("13900009999")) ? "111111" : "000000");
		tap(detail, R.id.bind_btn);
		assertEquals("验证码错误", toast());
		type(detail, R.id.code_input, sms("13900009999"));
		tap(detail, R.id.bind_btn);
		assertEquals("绑定成功，请重新登录", toast());
		returnResult(bind, detail);
		returnResult(login, bind);
		assertEquals("13900009999", text(login, R.id.user_input));
		tap(login, R.id.login_btn);
		assertEquals("登录成功", toast());
	}

	@Test
	public void registerReturnsPhoneAndPasswordToTheLoginForm() {
		MainActivity main = launch();
		LoginActivity login = login(main, "", "");
		tap(login, R.id.register_btn);
		RegisterActivity register = follow(login, RegisterActivity.class);
		type(register, R.id.phone_input, "2390000");
		tap(register, R.id.code_btn);
		assertEquals("请输入正确的手机号码!", toast());
		type(register, R.id.phone_input, "13900001111");
		tap(register, R.id.code_btn);
		assertEquals("验证码已发送", toast());
		assertNotNull(sms("13900001111"));
		tap(register, R.id.code_btn);
		assertEquals("验证码已发送，请两分钟后再获取", toast());

		type(register, R.id.code_input, sms("13900001111"));
		type(register, R.id.password_input, "newpass123");
		type(register, R.id.password_ensure_input, "newpass124");
		tap(register, R.id.register_btn);
		assertEquals("请确认密码相同!", toast());
		type(register, R.id.password_input, "short");
		type(register, R.id.password_ensure_input, "short");
		tap(register, R.id.register_btn);
		assertEquals("请确保密码长度在8-16位之间!", toast());
		type(register, R.id.password_input, "newpass123");
		type(register, R.id.password_ensure_input, "newpass123");
		type(register, R.id.code_input, "x" + sms("13900001111"));
		tap(register, R.id.register_btn);
		assertEquals("验证码错误", toast());
		type(register, R.id.code_input, sms("13900001111"));
		type(register, R.id.invite_code_input, "1");
		tap(register, R.id.register_btn);
		assertEquals("注册成功", toast());
		returnResult(login, register);
		assertEquals("13900001111", text(login, R.id.user_input));
		assertEquals("newpass123", text(login, R.id.password_input));
		tap(login, R.id.login_btn);
		follow(login, CheckRoleActivity.class);
	}

	@Test
	public void aForgottenPasswordIsResetWithTheSmsCode() {
		MainActivity main = launch();
		LoginActivity login = login(main, "", "");
		tap(login, R.id.forget_password);
		ForgetPasswordActivity forget = follow(login, ForgetPasswordActivity.class);
		type(forget, R.id.phone_input, "1234");
		tap(forget, R.id.next_btn);
		assertEquals("请输入正确的手机号码!", toast());
		type(forget, R.id.phone_input, "13800000001");
		tap(forget, R.id.next_btn);
		ForgetPasswordDetailActivity detail = follow(forget, ForgetPasswordDetailActivity.class);
		assertEquals(View.GONE, detail.findViewById(R.id.receiver_layout).getVisibility());

		type(forget, R.id.phone_input, "13800000007");
		tap(forget, R.id.next_btn);
		detail = follow(forget, ForgetPasswordDetailActivity.class);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.receiver_layout).getVisibility());
		type(detail, R.id.code_input, sms("13800000007"));
		type(detail, R.id.password_input, "reset1234");
		tap(detail, R.id.ensure_btn);
		assertEquals("请输入收货人姓名", toast());
		type(detail, R.id.receiver_input, "李四");
		type(detail, R.id.password_input, "reset12");
		tap(detail, R.id.ensure_btn);
		assertEquals("请确保密码长度在8-16位之间!", toast());
		type(detail, R.id.password_input, "reset1234");
		tap(detail, R.id.ensure_btn);
		assertEquals("修改密码成功", toast());
		returnResult(forget, detail);
		returnResult(login, forget);
		assertEquals("reset1234", text(login, R.id.password_input));
		tap(login, R.id.login_btn);
		assertEquals("登录成功", toast());
	}

	/** The phone's media scanner, which Android asks for a file:// camera target of an old app. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	File photo(String name, int width) throws Exception {
		File file = new File(mApp.getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Takes a photo of the given width for the slot; its bytes are what the upload must carry. */
	byte[] shoot(CheckRoleActivity check, int slot, boolean camera, int width) throws Exception {
		File photo = photo(camera ? "shot.png" : "album.png", width);
		byte[] bytes = Files.readAllBytes(photo.toPath());
		tap(check, slot);
		shadowOf(dialog()).clickOnItem(camera ? 0 : 1);
		Intent request = shadowOf(check).getNextStartedActivityForResult().intent;
		Intent data = null;
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
			Uri target = (Uri) request.getExtras().get(MediaStore.EXTRA_OUTPUT);
			photo.renameTo(new File(target.getPath()));
		} else {
			assertEquals(Intent.ACTION_PICK, request.getAction());
			data = new Intent().setData(Uri.fromFile(photo));
		}
		shadowOf(check).receiveResult(request, Activity.RESULT_OK, data);
		return bytes;
	}

	static int preview(CheckRoleActivity check, int slot) {
		return ((BitmapDrawable) check.findViewById(slot).findViewById(R.id.img).getBackground()).getBitmap().getWidth();
	}

	@Test
	public void theIdentityCheckTakesThePhotosAndPutsTheAccountUnderReview() throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		MainActivity main = launch();
		LoginActivity login = login(main, "13800000003", "xinren123");
		CheckRoleActivity check = follow(login, CheckRoleActivity.class);
		tap(check, R.id.submit_btn);
		assertEquals("请填写真实姓名", toast());
		type(check, R.id.name, "王小明");
		tap(check, R.id.submit_btn);
		assertEquals("请填写身份证号码", toast());
		type(check, R.id.id_card, "440301199001011234");
		tap(check, R.id.submit_btn);
		assertEquals("请拍摄手持身份证照", toast());
		shoot(check, R.id.hand_shot_btn, true, 40);
		assertEquals(40, preview(check, R.id.hand_shot_btn));
		tap(check, R.id.submit_btn);
		assertEquals("请拍摄身份证正面照", toast());
		byte[] hand = shoot(check, R.id.hand_shot_btn, true, 44);
		byte[] face = shoot(check, R.id.face_shot_btn, false, 50);
		tap(check, R.id.submit_btn);
		assertEquals("请拍摄身份证背面照", toast());
		byte[] back = shoot(check, R.id.back_shot_btn, true, 60);
		assertEquals(Arrays.asList(44, 50, 60), Arrays.asList(preview(check, R.id.hand_shot_btn),
				preview(check, R.id.face_shot_btn), preview(check, R.id.back_shot_btn)));
		tap(check, R.id.submit_btn);
		assertEquals("提交成功", toast());
		assertEquals(1, sStub.account(3).validated);
		assertArrayEquals(hand, sStub.account(3).photos.get(0));
		assertArrayEquals(face, sStub.account(3).photos.get(1));
		assertArrayEquals(back, sStub.account(3).photos.get(2));

		returnResult(login, check);
		CheckingRoleActivity checking = follow(login, CheckingRoleActivity.class);
		assertEquals("已提交审核", text(checking, R.id.txt1));
		tap(check, R.id.back_btn);
		tap(checking, R.id.btn);
		returnResult(login, checking);
		returnResult(main, login);
		assertTrue(fragment(main, HomePageFragment.class).isVisible());
	}

	@Test
	public void myInfoRowsNeedLoginAndLogoutClearsTheSession() {
		MainActivity main = launch();
		tap(main, R.id.btn2);
		tap(info(main), R.id.level_btn);
		follow(main, LoginActivity.class);
		tap(info(main), R.id.balance_btn);
		follow(main, LoginActivity.class);
		tap(info(main), R.id.setting_btn);
		follow(main, LoginActivity.class);

		signIn(main, "13800000001", "kuaidi123");
		tap(info(main), R.id.level_btn);
		follow(main, MyLevelActivity.class);
		// The profile that the tab asks for comes back only after the logout.
		sStub.mHeld.add("/user/info");
		main.findViewById(R.id.btn1).performClick();
		main.findViewById(R.id.btn2).performClick();
		info(main).findViewById(R.id.logout_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		sStub.release("/user/info");
		settle();
		assertFalse(mApp.mIsLogin);
		assertEquals("", Utils.spLoadString(mApp, "uid"));
		assertEquals(View.GONE, info(main).findViewById(R.id.user_info_layout).getVisibility());
		assertEquals(1, ((android.widget.ListView) main.findViewById(R.id.toast_list)).getAdapter().getCount());
	}

	@Test
	public void aStaleSessionLogsOut() {
		MainActivity main = launch();
		signIn(main, "13800000001", "kuaidi123");
		sStub.reset();
		tap(main, R.id.btn1);
		tap(main, R.id.btn2);
		assertFalse(mApp.mIsLogin);
		assertNull(mApp.mMyInfo);
		assertEquals(View.VISIBLE, info(main).findViewById(R.id.login_txt).getVisibility());
	}

	@Test
	public void settingsToggleTheSoundPerUserButNotForAShop() {
		MainActivity main = launch();
		signIn(main, "13800000001", "kuaidi123");
		tap(info(main), R.id.setting_btn);
		SettingActivity setting = follow(main, SettingActivity.class);
		tap(setting, R.id.toggle_sound_btn);
		assertFalse(mApp.mIsSoundOn);
		assertFalse(Utils.spLoadBoolean(mApp, "is_sound_on_1", true));
		assertEquals(R.drawable.switch_off,
				shadowOf(setting.findViewById(R.id.sound_switch_icon).getBackground()).getCreatedFromResId());

		tap(info(main), R.id.logout_btn);
		confirm();
		signIn(main, "13800000002", "mendian123");
		tap(info(main), R.id.setting_btn);
		setting = follow(main, SettingActivity.class);
		tap(setting, R.id.toggle_sound_btn);
		assertEquals("门店暂时不能取消声音提醒", toast());
		assertTrue(mApp.mIsSoundOn);
	}

	@Test
	public void modifyPasswordChecksThenChangesIt() {
		MainActivity main = launch();
		signIn(main, "13800000001", "kuaidi123");
		tap(info(main), R.id.setting_btn);
		SettingActivity setting = follow(main, SettingActivity.class);
		tap(setting, R.id.modify_password_btn);
		ModifyPasswordActivity modify = follow(setting, ModifyPasswordActivity.class);
		tap(modify, R.id.modify_btn);
		assertEquals("请输入密码!", toast());
		type(modify, R.id.old_password_input, "wrong999");
		type(modify, R.id.new_password_input, "changed123");
		type(modify, R.id.new_password_ensure_input, "changed124");
		tap(modify, R.id.modify_btn);
		assertEquals("请确认密码相同!", toast());
		type(modify, R.id.new_password_input, "short");
		type(modify, R.id.new_password_ensure_input, "short");
		tap(modify, R.id.modify_btn);
		assertEquals("请确保密码长度在8-16位之间!", toast());
		type(modify, R.id.new_password_input, "changed123");
		type(modify, R.id.new_password_ensure_input, "changed123");
		tap(modify, R.id.modify_btn);
		assertEquals("原密码错误", toast());
		type(modify, R.id.old_password_input, "kuaidi123");
		tap(modify, R.id.modify_btn);
		assertEquals("修改成功", toast());
		assertTrue(modify.isFinishing());
		assertEquals("changed123", sStub.account(1).password);
	}
}
