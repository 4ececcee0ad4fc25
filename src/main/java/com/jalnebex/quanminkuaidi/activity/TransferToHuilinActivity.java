/*
 * Form that moves an amount into the balance through Balance.transferToHuilin. The phone field is
 * prefilled from getApp().mMyInfo but is not sent; only the amount is checked and submitted. On
 * success the returned balance replaces mMyInfo.mExpressMoney, and the withdrawal record screen
 * opens in place of this one.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.bean.Balance;
import com.jalnebex.quanminkuaidi.common.ActivityUtils;
import com.jalnebex.quanminkuaidi.common.ServerTask;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * 转到余额
 * 
 */
public class TransferToHuilinActivity extends BaseActivity implements
		View.OnClickListener {

	/** 返回按钮 **/
	View mBackBtn;

	/** 标题文本 **/
	TextView mTitleTxtTv;
	/** 右边文本按钮 **/
	TextView mRightTxtBtnTv;

	EditText mPhoneEt;
	EditText mMoneyEt;
	Button mSubmitBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer_to_huilin);

		initView();
		initViewValue();
	}

	public void initView() {
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTxtTv = (TextView) findViewById(R.id.title_txt);
		mRightTxtBtnTv = (TextView) findViewById(R.id.right_txt_btn);

		mPhoneEt = (EditText) findViewById(R.id.phone_et);
		mMoneyEt = (EditText) findViewById(R.id.money_et);

		mSubmitBtn = (Button) findViewById(R.id.submit_btn);

		mBackBtn.setOnClickListener(this);
		mRightTxtBtnTv.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);

	}

	public void initViewValue() {
		mBackBtn.setVisibility(View.VISIBLE);
		mRightTxtBtnTv.setVisibility(View.VISIBLE);

		mTitleTxtTv.setText("转到余额");
		mRightTxtBtnTv.setText("提现规则");

		// The user info must already be loaded on getApp().mMyInfo when this screen opens.
		mPhoneEt.setText(getApp().mMyInfo.mPhone);
	}

	public void submit() {
		String moneyStr = mMoneyEt.getText().toString();

		if (TextUtils.isEmpty(moneyStr)) {
			showToast("请输入提现金额");
			return;
		}

		double money = 0;
		try {
			// Non-numeric text leaves money at 0 and falls into the check below; for example, abc
			// gives the 请输入正确的金额 toast.
			money = Double.valueOf(moneyStr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (money <= 0) {
			showToast("请输入正确的金额");
			return;
		}

		showProcessDialog("提交中");
		Balance.transferToHuilin(this, money, new ServerTask.ServerCallBack() {

			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				// Both callbacks dismiss the dialog before anything else, so it closes whatever
				// the reply is.
				hideProgressDialog();
				if (ServerTask.isTaskSucc(json)) {
					JSONObject data = ServerTask.getTaskJsonObjectData(json);
					double money = Balance.decodeMoney(data);
					// Stores the balance returned by the server, so later screens show the amount
					// after the transfer.
					getApp().mMyInfo.mExpressMoney = money;

					ActivityUtils.goTransferRecordAct(TransferToHuilinActivity.this);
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
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.right_txt_btn: {
			Intent it = new Intent(this, ProtocolActivity.class);
			// Opens the same rules page as the bank transfer form.
			it.putExtra("protocol_type", ProtocolActivity.PROTOCOL_BALANCE_TRANSFER);
			startActivity(it);

		}
			break;

		case R.id.submit_btn:
			submit();
			break;

		}
	}
}
