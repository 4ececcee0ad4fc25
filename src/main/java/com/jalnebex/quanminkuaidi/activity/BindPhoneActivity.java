/*
 * First step of binding a phone number: the user enters a number, it is checked, and the server is
 * asked to send a verification code. On the expected reply code, the next screen opens with the
 * number, the username and password this activity was started with, and the cookies from the
 * reply. A successful result from that screen is passed back to this activity's caller, and this
 * screen closes.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.bean.User;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.Utils;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener{
	
	View mBackBtn;
	TextView mTitleTxtTv;
	TextView mAskBtn;
	EditText mPhoneInput;
	Button mNextBtn;
	String mUserName;
	String mPassword;
	/**
	 * Request code used to recognise the result coming back from BindPhoneDetailActivity.
	 */
	final int REQUEST_CODE_BIND_PHONE = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_phone);
		mUserName = getIntent().getStringExtra("user_name");
		mPassword = getIntent().getStringExtra("password");
		initView();
		initViewValue();
	}
	
	public void initView(){
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTxtTv = (TextView)findViewById(R.id.title_txt);
		mAskBtn = (TextView)findViewById(R.id.ask_btn);
		mPhoneInput = (EditText)findViewById(R.id.phone_input);
		mNextBtn = (Button)findViewById(R.id.next_btn);
		// Wraps the existing label in underline markup so it looks like a link; tapping it calls
		// customer service.
		mAskBtn.setText(Html.fromHtml("<u>" + mAskBtn.getText().toString() + "</u>"));
		
		mBackBtn.setOnClickListener(this);
		mAskBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
	}
	
	public void initViewValue(){
		mTitleTxtTv.setText(R.string.phone_bind);
		mBackBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Empty input and numbers that Utils.isPhoneNo rejects stop here with a toast before the
	 * progress dialog opens, so no request is sent.
	 */
	public void goNext(){
		final String phone =  mPhoneInput.getText().toString();
		if(TextUtils.isEmpty(phone)){
			showToast("请输入手机号码!");
			return;
		}
		if(!Utils.isPhoneNo(phone)){
			showToast("请输入正确的手机号码!");
			return ;
		}
		showProcessDialog("");
		User.getBindPhoneVerifyCode(this, phone, new ServerTask.ServerCallBack() {
			
			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				// The dialog is hidden and the input cleared on both success and error, so the
				// user must re-enter the number after any reply.
				hideProgressDialog();
				mPhoneInput.setText("");
				try {
					int errCode = json.getInt("code");
					// Only code 2 moves on; any other code shows the server's msg. A reply missing
					// the code or msg field throws a JSONException, which is only logged and
					// leaves the screen as it is.
					if(errCode == 2){
						Intent it = new Intent(BindPhoneActivity.this, BindPhoneDetailActivity.class);
						it.putExtra("phone", phone);
						it.putExtra("user_name", mUserName);
						it.putExtra("password", mPassword);
						// The cookies this request returned reach the next screen as a map built
						// by Utils.getCookieMap.
						it.putExtra("cookie_map", Utils.getCookieMap(cookies));
						startActivityForResult(it, REQUEST_CODE_BIND_PHONE);
					}else{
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or other results leave this screen open so the user can try another number.
		if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_BIND_PHONE){
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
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
