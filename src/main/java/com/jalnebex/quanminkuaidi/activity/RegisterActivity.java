package com.jalnebex.quanminkuaidi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.bean.User;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.Utils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册: phone, SMS code, password and an optional invite code. Returns phone and password with
 * RESULT_OK for the login form.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	View mBackBtn;
	TextView mTitleTxtTv;
	EditText mPhoneInput;
	EditText mVerifyCodeInput;
	EditText mPasswordInput;
	EditText mPasswordEnsureInput;
	EditText mInviteCodeInput;
	Button mGetVerifyCodeBtn;
	Button mRegisterBtn;

	HashMap<String, String> mCookie;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		initView();
		initViewValue();
	}

	public void initView() {
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTxtTv = (TextView) findViewById(R.id.title_txt);
		mPhoneInput = (EditText) findViewById(R.id.phone_input);
		mVerifyCodeInput = (EditText) findViewById(R.id.code_input);
		mPasswordInput = (EditText) findViewById(R.id.password_input);
		mPasswordEnsureInput = (EditText) findViewById(R.id.password_ensure_input);
		mInviteCodeInput = (EditText) findViewById(R.id.invite_code_input);
		mGetVerifyCodeBtn = (Button) findViewById(R.id.code_btn);
		mRegisterBtn = (Button) findViewById(R.id.register_btn);

		mBackBtn.setOnClickListener(this);
		mGetVerifyCodeBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
	}

	public void initViewValue() {
		mTitleTxtTv.setText(R.string.register);
		mBackBtn.setVisibility(View.VISIBLE);
	}

	public void getVerifyCode() {
		String phone = mPhoneInput.getText().toString();
		if (!Utils.isPhoneNo(phone)) {
			showToast("请输入正确的手机号码!");
			return;
		}
		if (System.currentTimeMillis() - getApp().mPreRegistCodeGetTime < getApp().GET_CODE_BLANK) {
			showToast("验证码已发送，请两分钟后再获取");
			return;
		}

		showProcessDialog("");
		User.getRegisterVerifyCode(this, phone, new ServerTask.ServerCallBack() {

			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				hideProgressDialog();
				try {
					if (json.getInt("code") == 2) {
						mCookie = Utils.getCookieMap(cookies);
						getApp().mPreRegistCodeGetTime = System.currentTimeMillis();
						showToast("验证码已发送");
					} else {
						showToast(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onServerError(String errMsg) {
				hideProgressDialog();
				showToast(errMsg);
			}
		});
	}

	public void register() {
		final String phone = mPhoneInput.getText().toString();
		String code = mVerifyCodeInput.getText().toString();
		final String password = mPasswordInput.getText().toString();
		String passwordEnsure = mPasswordEnsureInput.getText().toString();
		String inviteCode = mInviteCodeInput.getText().toString();

		if (!Utils.isPhoneNo(phone)) {
			showToast("请输入正确的手机号码!");
			return;
		}
		if (TextUtils.isEmpty(code)) {
			showToast("请输入验证码!");
			return;
		}
		if (TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordEnsure)) {
			showToast("请输入密码!");
			return;
		}
		if (!password.equals(passwordEnsure)) {
			showToast("请确认密码相同!");
			return;
		}
		if (password.length() < 8 || password.length() > 16) {
			showToast("请确保密码长度在8-16位之间!");
			return;
		}

		showProcessDialog("");
		User.register(this, phone, password, code, inviteCode, mCookie, new ServerTask.ServerCallBack() {

			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				hideProgressDialog();
				if (ServerTask.isTaskSucc(json)) {
					showToast("注册成功");
					Intent it = new Intent();
					it.putExtra("phone", phone);
					it.putExtra("password", password);
					setResult(RESULT_OK, it);
					finish();
				} else {
					showToast(ServerTask.getTaskErrMsg(json));
				}
			}

			@Override
			public void onServerError(String errMsg) {
				hideProgressDialog();
				showToast(errMsg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.code_btn:
			getVerifyCode();
			break;
		case R.id.register_btn:
			register();
			break;
		}
	}
}
