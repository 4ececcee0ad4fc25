/*
 * First step of password recovery. It checks the entered phone number and asks the server for a
 * verification code. On success it opens ForgetPasswordDetailActivity with the phone, a consignee
 * flag and the reply's cookies. When that screen returns RESULT_OK, this screen passes the result
 * intent straight on to its own caller and closes.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.bean.User;
import com.jalnebex.quanminkuaidi.common.ServerTask.ServerCallBack;
import com.jalnebex.quanminkuaidi.common.Utils;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity implements
		OnClickListener {

	View mBackBtn;
	TextView mTitleTxtTv;
	TextView mAskBtn;

	EditText mPhoneInput;

	Button mNextBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);

		initView();
		initViewValue();
	}

	public void initView() {
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTxtTv = (TextView) findViewById(R.id.title_txt);
		mAskBtn = (TextView) findViewById(R.id.ask_btn);
		mPhoneInput = (EditText) findViewById(R.id.phone_input);
		mNextBtn = (Button) findViewById(R.id.next_btn);

		mAskBtn.setText(Html.fromHtml("<u>" + mAskBtn.getText().toString()
				+ "</u>"));

		mBackBtn.setOnClickListener(this);
		mAskBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
	}

	public void initViewValue() {
		mTitleTxtTv.setText(R.string.forget_password);

		mBackBtn.setVisibility(View.VISIBLE);
	}

	public void goNext() {
		// Empty input, and numbers that Utils.isPhoneNo rejects, stop here with a prompt and no
		// request is sent.
		final String phone = mPhoneInput.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			showToast("请输入手机号码!");
			return;
		} else if (!Utils.isPhoneNo(phone)) {
			showToast("请输入正确的手机号码!");
			return;
		}

		showProcessDialog("");
		User.getForgetPasswordVerifyCode(this, phone, new ServerCallBack() {

			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				hideProgressDialog();

				// The input is cleared on every reply, whether it succeeds, fails or errors, so
				// the user must type the number again to retry.
				mPhoneInput.setText("");

				try {
					// Only code 2 moves on. A nonzero consignee value gives has_consignee true and
					// 0 gives false. Other codes show the server's msg, and a reply missing these
					// keys is only logged.
					if (json.getInt("code") == 2) {
						boolean hasConsignee = json.getInt("consignee") == 0 ? false
								: true;

						Intent it = new Intent(ForgetPasswordActivity.this,
								ForgetPasswordDetailActivity.class);
						it.putExtra("has_consignee", hasConsignee);
						it.putExtra("phone", phone);
						// The reply's cookies are turned into a map for the next screen.
						it.putExtra("cookie_map", Utils.getCookieMap(cookies));
						startActivityForResult(it, REQUEST_CODE_FORGET_PASSWORD);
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

				mPhoneInput.setText("");

				showToast(errMsg);
			}
		});
	}

	/**
	 * This is an instance field set at construction, so it already holds its value when goNext
	 * runs, even though it is declared below it.
	 */
	final int REQUEST_CODE_FORGET_PASSWORD = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the detail screen is cancelled, this one stays open; if it finishes with RESULT_OK,
		// this one closes and forwards its data unchanged.
		if (resultCode == RESULT_OK
				&& requestCode == REQUEST_CODE_FORGET_PASSWORD) {
			setResult(RESULT_OK, data);
			finish();
		}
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
		case R.id.next_btn:
			goNext();
			break;
		}
	}
}
