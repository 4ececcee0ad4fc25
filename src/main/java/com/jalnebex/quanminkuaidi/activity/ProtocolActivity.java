/*
 * Shows one bundled HTML help page in a WebView, with a matching title, chosen by the
 * "protocol_type" int extra. If the extra is absent, the new-user page is used. initData and
 * initViewValue switch on the same constants, so a new page type needs a case in both methods. A
 * value with no case leaves the WebView empty and the title as set by the layout.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;

public class ProtocolActivity extends BaseActivity implements View.OnClickListener{

	public static final int PROTOCOL_NEW_USER=0;
	public static final int PROTOCOL_POINTS_DETAIL=1;
	public static final int PROTOCOL_SEND_MONEY=2;
	public static final int PROTOCOL_BALANCE_TRANSFER=3;//余额提现规则
	
	View mBackBtn;
	TextView mTitleTxtTv;
	
	WebView mWebView;
	int mProtocolType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol);
		mProtocolType = getIntent().getIntExtra("protocol_type", PROTOCOL_NEW_USER);
		
		initView();
		initViewValue();
		initData();
	}
	
	public void initView(){
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTxtTv = (TextView) findViewById(R.id.title_txt);
		mWebView = (WebView) findViewById(R.id.webview);

		WebSettings webSettings = mWebView.getSettings();
		// JavaScript is enabled for the bundled pages. NARROW_COLUMNS lets the WebView fit text
		// columns to the screen width.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		mBackBtn.setOnClickListener(this);
	}
	
	public void initData(){
		switch(mProtocolType){
		case PROTOCOL_NEW_USER:
			mWebView.loadUrl("file:///android_asset/new_user.html");
			break;
		case PROTOCOL_POINTS_DETAIL:
			mWebView.loadUrl("file:///android_asset/points_detail.html");
			break;
		case PROTOCOL_SEND_MONEY:
			mWebView.loadUrl("file:///android_asset/send_money.html");
			break;
		case PROTOCOL_BALANCE_TRANSFER:
			mWebView.loadUrl("file:///android_asset/balance_transfer.html");
			break;
		}
	}
	
	public void initViewValue(){
		mBackBtn.setVisibility(View.VISIBLE);
		switch(mProtocolType){
		case PROTOCOL_NEW_USER:
			mTitleTxtTv.setText("新手必读");
			break;
		case PROTOCOL_POINTS_DETAIL:
			mTitleTxtTv.setText("积分细则");
			break;
		case PROTOCOL_SEND_MONEY:
			mTitleTxtTv.setText("配送佣金说明");
			break;
		case PROTOCOL_BALANCE_TRANSFER:
			mTitleTxtTv.setText("金额提现规则");
			break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
		case R.id.back_btn:
			finish();
			break;
		}
	}
}
