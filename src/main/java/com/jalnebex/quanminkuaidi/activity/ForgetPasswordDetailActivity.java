/*
 * Second step of password recovery. It takes the phone number, a cookie name/value map and a
 * consignee flag from the launching intent. The user then enters the SMS code, the new password
 * and, when flagged, the consignee name. One 60-second CountDownTimer is built in initView and
 * started from onCreate and after each successful code request; only its end re-enables the resend
 * button. getVerifyCode replaces the shared mCookie with its response cookies, and findback sends
 * that map with the reset request, returning phone and password as RESULT_OK extras on success.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class ForgetPasswordDetailActivity extends BaseActivity implements View.OnClickListener {
	
	View mBackBtn;
	TextView mTitleTxtTv;
	TextView mAskBtn;
	TextView mPhoneTxt;
	EditText mVerifyCodeInput;
	EditText mReceiverInput;
	EditText mPasswordInput;
	Button mGetVerifyCodeBtn;
	Button mEnsureBtn;
	LinearLayout mReceiverLayout;
	
	String mPhone;
	
	/**
	 * Cookie map from the previous step; replaced after each successful code request, so the reset
	 * request carries the cookies of the latest one.
	 */
	HashMap<String, String> mCookie;
	
	CountDownTimer mCountDownTimer;
	
	/**
	 * When false, initViewValue hides the receiver row and findback does not require a name.
	 */
	boolean mHasConsignee;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password_detail);
		
		Intent it = getIntent();
		if(it != null){
			mHasConsignee = it.getBooleanExtra("has_consignee", false);
			mPhone = it.getStringExtra("phone");
			mCookie = (HashMap<String, String>) it.getSerializableExtra("cookie_map");
		}
		
		// An empty or missing phone closes the screen, since both the code request and the reset
		// are keyed on it.
		if(TextUtils.isEmpty(mPhone)){
			finish();
		}
		
		initView();
		initViewValue();
		// The countdown starts as soon as the screen opens, so the resend button is disabled for
		// the first 60 seconds.
		startCountDown();
		
	}
	
	public void initView(){
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTxtTv = (TextView) findViewById(R.id.title_txt);
		mAskBtn = (TextView) findViewById(R.id.ask_btn);
		mPhoneTxt = (TextView) findViewById(R.id.phone_txt);
		mVerifyCodeInput = (EditText) findViewById(R.id.code_input);
		mReceiverInput = (EditText) findViewById(R.id.receiver_input);
		mPasswordInput = (EditText) findViewById(R.id.password_input);
		mGetVerifyCodeBtn = (Button) findViewById(R.id.code_btn);
		mEnsureBtn = (Button) findViewById(R.id.ensure_btn);
		mReceiverLayout = (LinearLayout) findViewById(R.id.receiver_layout);
		
		//设置下划线
		mAskBtn.setText(Html.fromHtml("<u>" + mAskBtn.getText().toString() + "</u>"));
		
		// Appends the phone to the label text already set in the layout.
		mPhoneTxt.setText(mPhoneTxt.getText() + mPhone);
		
		// 60 000 ms in total with a tick every 1 000 ms; built once here and reused by every
		// startCountDown call.
		mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				// Whole seconds left, truncated: 59 500 ms shows as 59秒.
				mGetVerifyCodeBtn.setText(millisUntilFinished / 1000 + "秒");
				
			}
			
			@Override
			public void onFinish() {
				mGetVerifyCodeBtn.setText("重新获取");
				mGetVerifyCodeBtn.setEnabled(true);
				
			}
		};
		
		mBackBtn.setOnClickListener(this);
		mAskBtn.setOnClickListener(this);
		mGetVerifyCodeBtn.setOnClickListener(this);
		mEnsureBtn.setOnClickListener(this);
		
	}
	
	public void initViewValue (){
		mTitleTxtTv.setText(R.string.forget_password);
		mBackBtn.setVisibility(View.VISIBLE);
		
		if(!mHasConsignee){
			mReceiverLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 获取验证码
	 */
	public void getVerifyCode(){
		showProcessDialog("");
		User.getForgetPasswordVerifyCode(this, mPhone, new ServerTask.ServerCallBack() {
			
			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				hideProgressDialog();
				try {
					// Success here is a code of 2 read straight from the response, not
					// ServerTask.isTaskSucc as in findback; any other code shows the server's msg.
					if(json.getInt("code") == 2){
						// Replaces the stored cookies so the later reset uses the session of this
						// latest code request.
						mCookie = Utils.getCookieMap(cookies);
						startCountDown();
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
				showToast(errMsg);
				
			}
		});
		
	}
	
	/**
	 * 开启倒计时
	 */
	public void startCountDown(){
		mGetVerifyCodeBtn.setEnabled(false);
		mCountDownTimer.start();
	}
	
	/**
	 * 找回密码
	 */
	public void findback(){
		String code = mVerifyCodeInput.getText().toString();
		String receiver = mReceiverInput.getText().toString();
		final String password = mPasswordInput.getText().toString();
		
		// Checks run in this order and stop at the first failure, each with its own toast.
		if(TextUtils.isEmpty(code)){
			showToast("请输入验证码!");
			return;
		}
		
		if(TextUtils.isEmpty(password)){
			showToast("请输入密码!");
			return;
		}
		
		if(mHasConsignee && TextUtils.isEmpty(receiver)){
			showToast("请输入收货人姓名");
			return;
		}
		
		// Bounds are inclusive: 8 and 16 characters pass, 7 or 17 are rejected.
		if(password.length() < 8 || password.length() > 16){
			showToast("请确保密码长度在8-16位之间!");
			return;
		}
		
		showProcessDialog("");
		User.forgetPassword(this, mPhone, password, receiver, code, mCookie, new ServerTask.ServerCallBack() {
			
			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				hideProgressDialog();
				
				if(ServerTask.isTaskSucc(json)){
					showToast("修改密码成功");
					// Hands the phone and new password back as result extras; password is final so
					// this callback can read it.
					Intent it = new Intent();
					it.putExtra("phone", mPhone);
					it.putExtra("password", password);
					setResult(RESULT_OK, it);
					finish();
				}else{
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
		// Stops pending ticks, which would otherwise keep updating the button after the activity
		// is gone.
		mCountDownTimer.cancel();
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
			
		case R.id.code_btn:
			getVerifyCode();
			break;
		
		case R.id.ensure_btn:
			findback();
			break;

		default:
			break;
		}
		
	}

}
