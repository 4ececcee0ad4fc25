/*
 * Changes the user's password. Three inputs are checked locally, then User.modifyPassword sends
 * the old and new password. A modal progress dialog covers the request, and the screen closes only
 * when the server reports success.
 */
package com.jalnebex.quanminkuaidi.activity;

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
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener{

	View mBackBtn;
	TextView mTitleTxtTv;
	TextView mAskBtn;
	EditText mOldPasswordInput, mNewPasswordInput,mNewPasswordEnsureInput;
	Button mModifyBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		
		initView();
		initViewValue();
	}
	
	public void initView(){
		mBackBtn =  findViewById(R.id.back_btn);
		mTitleTxtTv = (TextView) findViewById(R.id.title_txt);
		mAskBtn = (TextView) findViewById(R.id.ask_btn);
		mOldPasswordInput = (EditText) findViewById(R.id.old_password_input);
		mNewPasswordInput = (EditText) findViewById(R.id.new_password_input);
		mNewPasswordEnsureInput = (EditText) findViewById(R.id.new_password_ensure_input);
		mModifyBtn = (Button) findViewById(R.id.modify_btn);

		// Wraps the existing label in an underline tag so it reads as a link. The button dials
		// customer service through Utils.callCs.
		mAskBtn.setText(Html.fromHtml("<u>"+mAskBtn.getText().toString()+"</u>"));
		
		mBackBtn.setOnClickListener(this);
		mAskBtn.setOnClickListener(this);
		mModifyBtn.setOnClickListener(this);
	}
	
	public void initViewValue(){
		mTitleTxtTv.setText(R.string.modify_password);
		mBackBtn.setVisibility(View.VISIBLE);
	}

	public void modify(){
		String oldPassword=mOldPasswordInput.getText().toString();
		String newPassword=mNewPasswordInput.getText().toString();
		String newPasswordEnsure=mNewPasswordEnsureInput.getText().toString();
		// The checks run in order: any empty field, then a mismatch between the new password and
		// its confirmation, then length. Only the first failing check shows its message.
		if(TextUtils.isEmpty(oldPassword)||TextUtils.isEmpty(newPassword)||TextUtils.isEmpty(newPasswordEnsure)){
			showToast("请输入密码!");
			return;
		}
		if(!newPassword.equals(newPasswordEnsure)){
			showToast("请确认密码相同!");
			return;
		}
		// Only the new password's length is checked, inclusive at both ends. For example, 7
		// characters is rejected and 8 or 16 is accepted.
		if(newPassword.length()<8||newPassword.length()>16){
			showToast("请确保密码长度在8-16位之间!");
			return;
		}
		
		showProcessDialog("");
		User.modifyPassword(this, newPassword, oldPassword, new ServerTask.ServerCallBack() {
			
			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				// Both callbacks hide the dialog opened above. A reply the server marks as failed
				// shows its message and keeps the screen open so the user can retry.
				hideProgressDialog();
				if(ServerTask.isTaskSucc(json)){
					showToast("修改成功");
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
	public void onClick(View view) {
		switch(view.getId())
		{
		case R.id.ask_btn:
			Utils.callCs(this);
			break;
		case R.id.modify_btn:
			modify();
			break;
		case R.id.back_btn:
			finish();
			break;
		}
	}
}
