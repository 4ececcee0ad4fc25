/*
 * Shows the app name and the installed version name and, on request, checks the server for a newer
 * version. checkUpdate sends the request. A successful reply is decoded into a Version and passed
 * with the local PackageInfo to Utils.showVersionDialog, while a failed task or a transport error
 * is shown as a toast.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.bean.Version;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.Utils;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements View.OnClickListener{

	View mBackBtn;
	TextView mTitleTv;
	TextView mNameTv;
	TextView mVersionTv;
	Button mCheckUpdateBtn;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initView();
		initValue();
	}
	
	public void initView(){
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTv = (TextView)findViewById(R.id.title_txt);
		mNameTv = (TextView)findViewById(R.id.name);
		mVersionTv = (TextView)findViewById(R.id.version);
		mCheckUpdateBtn = (Button)findViewById(R.id.check_update_btn);
		mBackBtn.setOnClickListener(this);
		mCheckUpdateBtn.setOnClickListener(this);
	}
	
	public void initValue(){
		mBackBtn.setVisibility(View.VISIBLE);
		mTitleTv.setText("关于我们");
		// The app name comes from string resources; the version name comes from
		// Utils.getPackageInfo.
		mNameTv.setText(this.getResources().getString(R.string.app_name) + " for Android");
		mVersionTv.setText("版本号：" + Utils.getPackageInfo(this).versionName);
	}
	
	
	public void checkUpdate(){
		Version.getVersion(this, new ServerTask.ServerCallBack() {
			
			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				if(ServerTask.isTaskSucc(json)){
					JSONObject data = ServerTask.getTaskJsonObjectData(json);
					Version v = Version.decode(data);
					PackageInfo pi = Utils.getPackageInfo(AboutActivity.this);
					Utils.showVersionDialog(AboutActivity.this, v, pi, true);
				}else{
					// A reply that arrives but whose task is marked unsuccessful shows the message
					// carried in the JSON; transport failures go to onServerError instead.
					String msg = ServerTask.getTaskErrMsg(json);
					showToast(msg);
				}
			}
			
			@Override
			public void onServerError(String errMsg) {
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
		case R.id.check_update_btn:
			checkUpdate();
			break;
		default:
			break;
		}
	}

}
