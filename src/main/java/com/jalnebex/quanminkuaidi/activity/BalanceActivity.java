/*
 * Shows the logged-in user's balance and account phone and links to the withdrawal rules, the two
 * transfer screens and the transfer record list. It reads user and config data from KuaiDiApp, so
 * mMyInfo must be set before this screen opens. One onClick switch handles every button and either
 * finishes or starts another activity.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.bean.Config;

public class BalanceActivity extends BaseActivity implements View.OnClickListener{

	View mBackBtn;
	TextView mTitleTv;
	TextView mRightTxtBtnTv;
	TextView mBalanceTv;
	TextView mUserTv;
	TextView mCsPhoneTv;
	RelativeLayout mTransferToHuilinBtn;
	RelativeLayout mTransferToBankBtn;
	RelativeLayout mTransferRecordBtn;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance);
		initView();
		initValue();
	}
	
	public void initView(){
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTv = (TextView)findViewById(R.id.title_txt);
		mRightTxtBtnTv = (TextView)findViewById(R.id.right_txt_btn);
		mBalanceTv = (TextView)findViewById(R.id.balance);
		mUserTv = (TextView)findViewById(R.id.user);
		mCsPhoneTv = (TextView)findViewById(R.id.cs_phone);
		mTransferToHuilinBtn = (RelativeLayout)findViewById(R.id.transfer_to_huilin_btn);
		mTransferToBankBtn = (RelativeLayout)findViewById(R.id.transfer_to_bank_btn);
		mTransferRecordBtn = (RelativeLayout)findViewById(R.id.transfer_record_btn);
		mBackBtn.setOnClickListener(this);
		mRightTxtBtnTv.setOnClickListener(this);
		mTransferToHuilinBtn.setOnClickListener(this);
		mTransferToBankBtn.setOnClickListener(this);
		mTransferRecordBtn.setOnClickListener(this);
	}
	
	/**
	 * The balance is read again each time the screen comes back to the front, so a value changed
	 * while a transfer screen was open shows on return; the account and phone lines are set only
	 * once in initValue.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mBalanceTv.setText("余额：￥" +  getApp().mMyInfo.mExpressMoney);
	}
	
	public void initValue(){
		mBackBtn.setVisibility(View.VISIBLE);
		mRightTxtBtnTv.setVisibility(View.VISIBLE);
		mTitleTv.setText("账户余额");
		mRightTxtBtnTv.setText("提现规则");
		// Needs a logged-in user, because mMyInfo is used without a null check.
		mUserTv.setText("账户：" + getApp().mMyInfo.mPhone);
		Config config = getApp().getConfig(this);
		// When no config is loaded yet or it has no service phone, the text from the layout stays.
		if(config != null && !TextUtils.isEmpty(config.mServicePhone)){
			mCsPhoneTv.setText("客服电话：" + config.mServicePhone);
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		// The right-hand title button opens the withdrawal rules, chosen by the protocol type
		// extra.
		case R.id.right_txt_btn:
			it = new Intent(this, ProtocolActivity.class);
			it.putExtra("protocol_type", ProtocolActivity.PROTOCOL_BALANCE_TRANSFER);
			startActivity(it);
			break;
		case R.id.transfer_to_huilin_btn:
			it = new Intent(this, TransferToHuilinActivity.class);
			startActivity(it);
			break;
		case R.id.transfer_to_bank_btn:
			it = new Intent(this, TransferToBankActivity.class);
			startActivity(it);
			break;
		case R.id.transfer_record_btn:
			it = new Intent(this, TransferRecordActivity.class);
			startActivity(it);
			break;
		}
	}

}
