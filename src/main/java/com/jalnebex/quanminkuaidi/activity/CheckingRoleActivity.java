/*
 * Shows the result of an identity verification submission. If the extras carry err_msg, it shows a
 * failure view with the reason; otherwise it shows a waiting view. The main button closes the
 * screen with RESULT_OK and a go_check flag telling the caller whether to start verification
 * again, and passes the user along in that case. The back button closes the screen without setting
 * a result.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.bean.Config;
import com.jalnebex.quanminkuaidi.bean.User;

/**
 * 认证角色结果页
 */
public class CheckingRoleActivity extends BaseActivity implements
		OnClickListener {

	User mUser;
	boolean mIsError;
	String mErrMsg;

	// 标题栏
	View mBackBtn;
	TextView mTitleTxtTv;

	View mImgV;
	TextView mTxt1Tv;
	TextView mTxt2Tv;
	TextView mCsPhoneTv;
	Button mBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checking_role);

		mUser = (User) getIntent().getSerializableExtra("user");
		mErrMsg = getIntent().getStringExtra("err_msg");
		// Any non-null message, even an empty one, selects the failure view.
		mIsError = mErrMsg != null;

		initView();
		initViewValue();
	}

	public void initView() {
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTxtTv = (TextView) findViewById(R.id.title_txt);

		mImgV = findViewById(R.id.img);
		mTxt1Tv = (TextView) findViewById(R.id.txt1);
		mTxt2Tv = (TextView) findViewById(R.id.txt2);
		mCsPhoneTv = (TextView) findViewById(R.id.cs_phone);
		mBtn = (Button) findViewById(R.id.btn);

		mBackBtn.setOnClickListener(this);
		mBtn.setOnClickListener(this);
	}

	public void initViewValue() {
		mTitleTxtTv.setText(R.string.check_result);
		mBackBtn.setVisibility(View.VISIBLE);

		if (mIsError) {
			mImgV.setBackgroundResource(R.drawable.check_role_fail);
			mTxt1Tv.setText("很抱歉，您的资料审核失败！");
			mTxt2Tv.setText("失败原因：" + mErrMsg);
			mTxt2Tv.setGravity(Gravity.LEFT);
			mTxt2Tv.setBackgroundResource(R.drawable.check_role_error_msg_bg);
			mBtn.setText("重新验证");
		} else {
			mImgV.setBackgroundResource(R.drawable.check_role_wait);
			mTxt1Tv.setText("已提交审核");
			mTxt2Tv.setGravity(Gravity.CENTER_HORIZONTAL);
			mTxt2Tv.setText("请静待1-3个工作日工作人员的处理");
			mBtn.setText("返回首页");
		}

		// The service phone line is filled in only when a config exists with a non-empty number;
		// otherwise the layout's own text stays.
		Config config = getApp().getConfig(this);
		if (config != null && !TextUtils.isEmpty(config.mServicePhone)) {
			mCsPhoneTv.setText("客服电话：" + config.mServicePhone);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.btn:
			Intent it = new Intent();
			// On failure, the user goes back with go_check true so the caller can reopen
			// verification for them; otherwise only go_check false is set.
			if (mIsError) {
				it.putExtra("user", mUser);
				it.putExtra("go_check", true);
			} else {
				it.putExtra("go_check", false);
			}
			setResult(RESULT_OK, it);
			finish();
			break;
		}
	}

}
