/*
 * Withdrawal form that sends money from the balance to a bank card. initViewValue fetches how many
 * withdrawals are left today and shows the count in the tips line. The bank field is filled by
 * picking from a fixed list in a dialog. submit checks the five fields in order and sends them
 * through Balance.transferToBank. On success it stores the returned balance on getApp().mMyInfo
 * and moves to the withdrawal record screen. The title-bar text button opens the withdrawal rules
 * page.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转到银行卡Activity
 *
 */
public class TransferToBankActivity extends BaseActivity implements View.OnClickListener{

	/** 返回按钮 **/
	View mBackBtn;
	
	/** 标题文本 **/
	TextView mTitleTxtTv;
	/** 右边文本按钮 **/
	TextView mRightTxtBtnTv;
	
	EditText mCardholderEt;
	EditText mBankEt;
	EditText mBankCardIdEt;
	EditText mCardIdEt;
	EditText mMoneyEt;
	TextView mTipsTv;
	
	Button mSubmitBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer_to_bank);
		
		initView();
		initViewValue();
	}
	
	public void initView() {
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTxtTv = (TextView) findViewById(R.id.title_txt);
		mRightTxtBtnTv = (TextView) findViewById(R.id.right_txt_btn);
		
		mCardholderEt = (EditText) findViewById(R.id.cardholder_et);
		// This field has a click listener; onClick routes its taps to showBankList, which writes
		// the chosen bank name into it.
		mBankEt = (EditText) findViewById(R.id.bank_btn);
		mBankCardIdEt = (EditText) findViewById(R.id.bank_card_id_et);
		mCardIdEt = (EditText) findViewById(R.id.card_id_et);
		mMoneyEt = (EditText) findViewById(R.id.money_et);
		mTipsTv = (TextView) findViewById(R.id.tips);
		
		mSubmitBtn = (Button) findViewById(R.id.submit_btn);
		
		mBackBtn.setOnClickListener(this);
		mRightTxtBtnTv.setOnClickListener(this);
		mBankEt.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);
		
	}

	public void initViewValue() {
		mBackBtn.setVisibility(View.VISIBLE);
		mRightTxtBtnTv.setVisibility(View.VISIBLE);
		
		mTitleTxtTv.setText("输入银行卡信息");
		mRightTxtBtnTv.setText("提现规则");
		
		// 获取今天剩余的转出次数
		Balance.getTransferRecordCount(this, new ServerTask.ServerCallBack() {
			
			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				if( ServerTask.isTaskSucc(json) ){
					JSONObject data = ServerTask.getTaskJsonObjectData(json);
					try {
						int count = data.getInt("count");
						String tips = "今天还可以转出"+count+"次";
						SpannableStringBuilder builder = new SpannableStringBuilder(tips);
						ForegroundColorSpan redSpan = new ForegroundColorSpan(
								getResources().getColor(R.color.red));
						// Colours one character, the one before the final 次. For count 3,
						// 今天还可以转出3次 has length 9, so the span runs from 7 to 8 and covers the
						// digit 3.
						builder.setSpan(redSpan, tips.length()-2, tips.length()-1, 
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mTipsTv.setText(builder);
						
					} catch (JSONException e) {
						e.printStackTrace();
						// A missing or non-integer count hides the tips line.
						mTipsTv.setVisibility(View.GONE);
					}
					
				}else{
					String msg = ServerTask.getTaskErrMsg(json);
					// A failed request shows the server's message and leaves the tips line as laid
					// out.
					showToast(msg);
				}
			}
			
			@Override
			public void onServerError(String errMsg) {
				showToast(errMsg);
			}
		});
	}

	public void submit(){
		String cardholder = mCardholderEt.getText().toString();
		String bankCardId = mBankCardIdEt.getText().toString();
		String bankName = mBankEt.getText().toString();
		String cardId = mCardIdEt.getText().toString();
		String moneyStr = mMoneyEt.getText().toString();
		
		// Checks run in order and stop at the first empty field, so each tap shows at most one
		// toast.
		if( TextUtils.isEmpty(cardholder) ){
			showToast("请输入持卡人姓名");
			return;
		}
		
		if( TextUtils.isEmpty(bankCardId) ){
			showToast("请输入银行卡号码");
			return;
		}
		
		if( TextUtils.isEmpty(bankName) ){
			showToast("请选择开户银行");
			return;
		}
		
		if( TextUtils.isEmpty(cardId) ){
			showToast("请输入持卡人身份证号码");
			return;
		}
		
		if( TextUtils.isEmpty(moneyStr) ){
			showToast("请输入提现金额");
			return;
		}
		
		double money = 0;
		// Unparseable text such as 1.2.3 leaves money at 0, so the check below rejects it with the
		// same message as zero or negative amounts.
		try{
			money = Double.valueOf(moneyStr);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		if( money <= 0 ){
			showToast("请输入正确的金额");
			return;
		}
		
		showProcessDialog("提交中");
		Balance.transferToBank(this, money, cardholder, cardId, bankName, bankCardId, new ServerTask.ServerCallBack() {
			
			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				hideProgressDialog();
				if( ServerTask.isTaskSucc(json) ){
					JSONObject data = ServerTask.getTaskJsonObjectData(json);
					double money = Balance.decodeMoney(data);
					// The response carries the new balance, decoded by Balance.decodeMoney;
					// storing it on mMyInfo lets other screens read the amount after the
					// withdrawal.
					getApp().mMyInfo.mExpressMoney = money;
					
					// After success the user lands on the record list and this form is closed, so
					// Back does not return to it.
					ActivityUtils.goTransferRecordAct(TransferToBankActivity.this);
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
	
	public void showBankList(){
		final String[] bankArray = {"中国工商银行", "中国银行", "中国建设银行", "中国农业银行", 
				"中国邮政储蓄银行", "交通银行", "广发银行", "招商银行", "中国光大银行", 
				"中信银行", "浦发银行", "华夏银行", "中国民生银行", "兴业银行", "平安银行"};
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("请选择开户银行");
		dialog.setItems(bankArray, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the tapped row in bankArray.
				mBankEt.setText(bankArray[which]);
			}
		});
		dialog.create().show();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_btn :
			finish();
			break;
		case R.id.right_txt_btn :
		{
			Intent it = new Intent(this, ProtocolActivity.class);
			it.putExtra("protocol_type", ProtocolActivity.PROTOCOL_BALANCE_TRANSFER);
			startActivity(it);
		}
			break;
		case R.id.bank_btn :
			showBankList();
			break;
		case R.id.submit_btn :
			submit();
			break;
			
		}
	}
}
