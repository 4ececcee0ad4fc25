/*
 * Settings screen with a sound on/off switch and a link to the password change screen. onCreate
 * inflates the layout, then initView binds the views and sends their clicks to this activity's
 * onClick. initValue then sets the title and draws the switch from the app-wide sound flag. Both
 * the sound toggle and the password link check state held on getApp() before acting.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;

/**
 * 个人设置Activity
 *
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener{

	/** 返回按钮 **/
	View mBackBtn;
	
	/** 标题文本 **/
	TextView mTitleTv;
	
	/** 右边文本按钮 **/
	TextView mRightTxtBtnTv;
	
	/** 切换声音 **/
	RelativeLayout mToggleSoundBtn;
	
	/** 修改密码 **/
	RelativeLayout mModifyPasswordBtn;
	
	/** 声音开关 **/
	View mSoundSwitchBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		initView();
		initValue();
	}
	
	public void initView(){
	
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTv = (TextView) findViewById(R.id.title_txt);
		mRightTxtBtnTv = (TextView) findViewById(R.id.right_txt_btn);
		mToggleSoundBtn = (RelativeLayout) findViewById(R.id.toggle_sound_btn);
		mModifyPasswordBtn = (RelativeLayout) findViewById(R.id.modify_password_btn);
		mSoundSwitchBtn = findViewById(R.id.sound_switch_icon);
		
		mBackBtn.setOnClickListener(this);
		mRightTxtBtnTv.setOnClickListener(this);
		mToggleSoundBtn.setOnClickListener(this);
		mModifyPasswordBtn.setOnClickListener(this);
	}
	
	public void initValue(){
		mBackBtn.setVisibility(View.VISIBLE);
		mTitleTv.setText("个人设置");
		
		// Drawn once here; onClick redraws it after each toggle, so the icon always follows
		// getApp().mIsSoundOn.
		updateSettingIcon();
	}
	
	public void updateSettingIcon(){
		mSoundSwitchBtn.setBackgroundResource(
				getApp().mIsSoundOn ? R.drawable.switch_on : R.drawable.switch_off);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn :
			finish();
			break;
		case R.id.toggle_sound_btn :
		{
			// Store accounts cannot turn sound off: the toast is shown and the break leaves before
			// the flag is toggled.
			if( getApp().mIsStore ){
				showToast("门店暂时不能取消声音提醒");
				break;
			}
			
			getApp().toggleSoundOn();
			
			updateSettingIcon();
		}
			break;
		case R.id.modify_password_btn :
		{			
			// If the user info has not been loaded, the click does nothing.
			if( getApp().mMyInfo != null ){
				Intent it = new Intent(this, ModifyPasswordActivity.class);
				startActivity(it);		
			}
		}
			break;
		default:
			break;
		}
	}
	
}
