/*
 * Confirms binding a phone number to an account with a verification code. The caller passes the
 * phone, user name, password and a cookie map as extras. The code button is locked for 60 seconds
 * as soon as the screen opens, and the user can then ask for a new code or submit the typed one.
 * The bind call sends the cookie map from the extras, or from the latest code request, and on
 * success the phone and password go back to the caller with RESULT_OK.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.bean.User;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.ServerTask.ServerCallBack;
import com.jalnebex.quanminkuaidi.common.Utils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneDetailActivity extends BaseActivity implements
		OnClickListener {

	String mPhone;
	String mPassword;
	String mUserName;
	/**
	 * Cookies sent with the bind request. This starts as the caller's map and is replaced each
	 * time a new code is issued, so the bind always sends the cookies of the latest code reply.
	 */
	HashMap<String, String> mCookie;
	View mBackBtn;
	TextView mTitleTxtTv;
	TextView mAskBtn;

	TextView mPhoneTxt;
	EditText mVerifyCodeInput;
	Button mGetVerifyCodeBtn;
	Button mBindBtn;

	CountDownTimer mCountDownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_phone_detail);

		Intent it = getIntent();
		if (it != null) {
			mPhone = it.getStringExtra("phone");
			mUserName = it.getStringExtra("user_name");
			mPassword = it.getStringExtra("password");
			mCookie = (HashMap<String, String>) it
					.getSerializableExtra("cookie_map");
		}

		if (TextUtils.isEmpty(mPhone)) {
			finish();
		}

		initView();
		initViewValue();

		// Runs on entry, so the code button stays disabled for the first minute the screen is
		// shown.
		startCountDown();
	}

	public void initView() {
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTxtTv = (TextView) findViewById(R.id.title_txt);
		mAskBtn = (TextView) findViewById(R.id.ask_btn);
		mPhoneTxt = (TextView) findViewById(R.id.phone_txt);
		mVerifyCodeInput = (EditText) findViewById(R.id.code_input);
		mGetVerifyCodeBtn = (Button) findViewById(R.id.code_btn);
		mBindBtn = (Button) findViewById(R.id.bind_btn);

		mAskBtn.setText(Html.fromHtml("<u>" + mAskBtn.getText().toString()
				+ "</u>"));
		mPhoneTxt.setText(mPhoneTxt.getText() + mPhone);

		// Counts 60 s in 1 s steps. Each tick shows whole seconds left by integer division, e.g.
		// 59999 ms shows 59. onFinish re-enables the button that startCountDown disabled.
		mCountDownTimer = new CountDownTimer(60000, 1000) {
			public void onTick(long millisUntilFinished) {
				mGetVerifyCodeBtn.setText(millisUntilFinished / 1000 + "秒");
			}

			public void onFinish() {
				mGetVerifyCodeBtn.setText("重新获取");
				mGetVerifyCodeBtn.setEnabled(true);
			}
		};

		mBackBtn.setOnClickListener(this);
		mAskBtn.setOnClickListener(this);
		mGetVerifyCodeBtn.setOnClickListener(this);
		mBindBtn.setOnClickListener(this);
	}

	public void initViewValue() {
		mTitleTxtTv.setText(R.string.phone_bind);

		mBackBtn.setVisibility(View.VISIBLE);
	}

	public void getVerifyCode() {
		showProcessDialog("");
		User.getBindPhoneVerifyCode(this, mPhone, new ServerCallBack() {

			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				hideProgressDialog();
				
				try {
					// Only code 2 counts as a sent code and restarts the lock. Any other value
					// shows the server's msg and leaves the button as it is. A reply missing these
					// keys is only logged.
					if (json.getInt("code") == 2) {
						mCookie = Utils.getCookieMap(cookies);
						startCountDown();
					} else {
						String msg = json.getString("msg");
						showToast(msg);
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

	/**
	 * Needs initView to have run first, since that creates the timer and the button. The button is
	 * disabled so it can't be tapped again while the countdown runs.
	 */
	public void startCountDown() {
		mGetVerifyCodeBtn.setEnabled(false);
		mCountDownTimer.start();
	}

	public void bind() {
		final String code = mVerifyCodeInput.getText().toString();
		// An empty code is rejected here, before any request is made.
		if (TextUtils.isEmpty(code)) {
			showToast("请输入验证码!");
			return;
		}

		showProcessDialog("");

		User.bindPhone(this, mUserName, mPassword, mPhone, code, mCookie,
				new ServerCallBack() {

					@Override
					public void onServerSuccess(JSONObject json,
							List<Cookie> cookies) {
						hideProgressDialog();

						if (ServerTask.isTaskSucc(json)) {
							Intent it = new Intent();
							it.putExtra("phone", mPhone);
							it.putExtra("password", mPassword);
							showToast("绑定成功，请重新登录");
							// The caller gets the phone and password back so it can log in again
							// with them.
							setResult(RESULT_OK, it);
							finish();
						} else {
							String msg = ServerTask.getTaskErrMsg(json);
							showToast(msg);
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
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so its callbacks no longer update the button after the screen is
		// destroyed.
		mCountDownTimer.cancel();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.ask_btn:
			Utils.callCs(this);
			break;
		case R.id.code_btn:
			getVerifyCode();
			break;
		case R.id.bind_btn:
			bind();
			break;
		}
	}
}
