/*
 * Login screen that validates name and password, calls User.login and routes by the returned
 * account's verification status. Unverified, pending or rejected accounts go to CheckRoleActivity
 * or CheckingRoleActivity instead of being logged in; every other status stores the user in the
 * application object, saves it, refreshes settings and the main screen, and finishes with
 * RESULT_OK. Register, forgot-password and bind-phone screens are started for a result, and their
 * returned phone and password fill the input fields. onActivityResult also chains the two
 * verification screens, and closes this screen with go_home_page when the pending screen does not
 * ask to resubmit.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.bean.User;
import com.jalnebex.quanminkuaidi.common.ServerTask;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	
	View mBackBtn;
	TextView mTitleTxtTv;
	
	EditText mUserInput;
	EditText mPasswordInput;
	
	TextView mLoginBtn;
	TextView mForgetPassword;
	TextView mRegisterBtn;
	
	/**
	 * Request codes matched in onActivityResult; the first three share one handler that copies
	 * back phone and password.
	 */
	final int REQUEST_CODE_REGISTER = 0;
	final int REQUEST_CODE_FORGET_PASSWORD = 1;
	final int REQUEST_CODE_BIND_PHONE = 2;
	final int REQUEST_CODE_CHECK_ROLE = 3;
	final int REQUEST_CODE_CHECKING_ROLE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		initView();
		initViewValue();
		
	}
	
	public void initView(){
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTxtTv = (TextView) findViewById(R.id.title_txt);
		mUserInput = (EditText) findViewById(R.id.user_input);
		mPasswordInput = (EditText) findViewById(R.id.password_input);
		mLoginBtn = (TextView) findViewById(R.id.login_btn);
		mForgetPassword = (TextView) findViewById(R.id.forget_password);
		mRegisterBtn = (TextView) findViewById(R.id.register_btn);
		
		//设置下划线
		mForgetPassword.setText(Html.fromHtml("<u>" + mForgetPassword.getText().toString() + "</u>"));
		mRegisterBtn.setText(Html.fromHtml("<u>" + mRegisterBtn.getText().toString() + "</u>"));
		
		mBackBtn.setOnClickListener(this);
		mLoginBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
		mForgetPassword.setOnClickListener(this);
		
	}
	
	public void initViewValue(){
		mTitleTxtTv.setText(R.string.login);
		mBackBtn.setVisibility(View.VISIBLE);
		
	}
	
	public void login(){
		final String user = mUserInput.getText().toString();
		final String password = mPasswordInput.getText().toString();
		
		// Only emptiness is checked here; format and correctness are left to the server.
		if(TextUtils.isEmpty(user)){
			showToast("请输入用户名/手机!");
			return;
		}
		
		if(TextUtils.isEmpty(password)){
			showToast("请输入登录密码!");
			return;
		}
		
		showProcessDialog("登录中");
		User.login(this, user, password, new ServerTask.ServerCallBack() {
			
			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				hideProgressDialog();
				
				if(ServerTask.isTaskSucc(json)){
					JSONObject data = ServerTask.getTaskJsonObjectData(json);
					User info = User.decode(data);
					
					// Any value other than unchecked, checking or rejected counts as fully logged in.
					switch (info.mExpressValidated) {
					case User.CHECK_ROLE_STATUS_UNCHECK://未提交身份信息
						goCheckRoleAct(info);
						break;
						
					case User.CHECK_ROLE_STATUS_CHECKING://审核中
						// A null message means the pending screen gets no rejection reason.
						goCheckingRoleAct(info, null);
						break;
						
					case User.CHECK_ROLE_STATUS_ERROR://审核失败
						// Passes the server's rejection reason on to the pending screen.
						goCheckingRoleAct(info, info.mExpressDescription);
						break;

					default:
						// The user object and login flags are set before initSetting and the
						// main-screen update run.
						getApp().mMyInfo = info;
						getApp().mMyInfo.saveToSp(LoginActivity.this);
						getApp().mIsLogin = true;
						getApp().mIsStore = info.mIsStore;
						getApp().initSetting();
						// mInstance is a static reference and can be null, so it is checked before
						// use.
						if (MainActivity.mInstance != null) {
							MainActivity.mInstance.updateWhenLoginStatusChange();
						}
						
						showToast("登录成功");
						setResult(RESULT_OK);
						finish();
						
						break;
					}
					
				}else{
					String msg = ServerTask.getTaskErrMsg(json);
					showToast(msg);
					
					// The error toast is still shown; the bind screen then gets the typed name and
					// password, and its result refills the fields.
					if(ServerTask.isNeedBindPhone(json)){
						Intent it = new Intent(LoginActivity.this, BindPhoneActivity.class);
						it.putExtra("user_name", user);
						it.putExtra("password", password);
						startActivityForResult(it, REQUEST_CODE_BIND_PHONE);
					}
				}
			}

			@Override
			public void onServerError(String errMsg) {
				hideProgressDialog();
				showToast(errMsg);
				
			}
		});
		
	}
	
	public void goCheckRoleAct(User user){
		Intent it = new Intent(this, CheckRoleActivity.class);
		it.putExtra("user", user);
		startActivityForResult(it, REQUEST_CODE_CHECK_ROLE);
	}
	
	public void goCheckingRoleAct(User user, String errMsg){
		Intent it = new Intent(this, CheckingRoleActivity.class);
		it.putExtra("user", user);
		it.putExtra("err_msg", errMsg);
		startActivityForResult(it, REQUEST_CODE_CHECKING_ROLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results other than RESULT_OK leave this screen unchanged.
		if(resultCode == RESULT_OK){
			
			if(requestCode == REQUEST_CODE_REGISTER 
					|| requestCode == REQUEST_CODE_FORGET_PASSWORD
					|| requestCode == REQUEST_CODE_BIND_PHONE){
				String phone = data.getStringExtra("phone");
				String password = data.getStringExtra("password");
				// Fields are filled but login is not submitted; the user still taps login.
				mUserInput.setText(phone);
				mPasswordInput.setText(password);
				
			}else if(requestCode == REQUEST_CODE_CHECK_ROLE){
				User user = (User) data.getSerializableExtra("user");
				// After identity info is submitted the flow moves straight to the pending-review
				// screen with the returned user.
				goCheckingRoleAct(user, null);
				
			}else if(requestCode == REQUEST_CODE_CHECKING_ROLE){
				// With no data the result counts as not asking to resubmit.
				boolean goCheck = false;
				if(data != null){
					goCheck = data.getBooleanExtra("go_check", false);
				}
				
				if(goCheck){
					User user = (User) data.getSerializableExtra("user");
					goCheckRoleAct(user);
				}else{
					// Closes with go_home_page set to true in the result data.
					Intent it = new Intent();
					it.putExtra("go_home_page", true);
					setResult(RESULT_OK, it);
					finish();
				}
			}
		
		}
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_btn:
			finish();
			break;
			
		case R.id.login_btn:
			login();
			break;
			
		case R.id.register_btn:
			startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_CODE_REGISTER);
			break;
			
		case R.id.forget_password:
			startActivityForResult(new Intent(this, ForgetPasswordActivity.class), REQUEST_CODE_FORGET_PASSWORD);
			break;

		default:
			break;
		}
		
	}

}
