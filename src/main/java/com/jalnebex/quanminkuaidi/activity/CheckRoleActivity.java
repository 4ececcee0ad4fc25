/*
 * Collects the data for a user's identity verification and submits it with the User from the
 * extras: real name, ID card number, and three photos (holding the card, card front, card back).
 * Tapping a photo slot records which slot is being filled in mShotType and opens the photo picker.
 * The camera or album result comes back in onActivityResult, which stores the decoded path for
 * that slot and shows it as the slot's preview. submit checks every field before sending, and on
 * success returns the user to the caller with RESULT_OK.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.bean.User;
import com.jalnebex.quanminkuaidi.common.BigImageManager;
import com.jalnebex.quanminkuaidi.common.PhotoUtils;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.ServerTask.ServerCallBack;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * 认证角色
 */
public class CheckRoleActivity extends BaseActivity implements OnClickListener {

	/**
	 * Slot ids kept in mShotType, used to route a picked photo to the hand, front or back slot.
	 */
	public static final int SHOT_TYPE_HAND = 0;
	public static final int SHOT_TYPE_FACE = 1;
	public static final int SHOT_TYPE_BACK = 2;

	User mUser;

	// 标题栏
	View mBackBtn;
	TextView mTitleTxtTv;

	// 信息部分
	TextView mPhoneTv;
	EditText mNameEt;
	EditText mIdCardEt;
	RelativeLayout mHandShotBtn;
	RelativeLayout mFaceShotBtn;
	RelativeLayout mBackShotBtn;
	/**
	 * Preview views, taken from the child with id img inside each slot layout. A decoded photo
	 * becomes their background.
	 */
	View mHandShotImgV;
	View mFaceShotImgV;
	View mBackShotImgV;

	// 提交按钮
	Button mSubmitBtn;

	/**
	 * Local paths of the chosen photos. Each stays null until a photo is decoded for that slot,
	 * and submit needs all three.
	 */
	String mHandPath;
	String mFacePath;
	String mBackPath;

	/**
	 * The slot waiting for a photo. It defaults to SHOT_TYPE_HAND (0) when no saved state is
	 * restored.
	 */
	int mShotType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_role);

		// Required, because initViewValue reads mUser.mPhone, so the caller must pass a User under
		// the key user.
		mUser = (User) getIntent().getSerializableExtra("user");
		// The slot survives a recreation while the camera or album is open.
		if (savedInstanceState != null) {
			mShotType = savedInstanceState.getInt("shot_type");
		}

		initView();
		initViewValue();
	}

	public void initView() {
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTxtTv = (TextView) findViewById(R.id.title_txt);

		mPhoneTv = (TextView) findViewById(R.id.phone);
		mNameEt = (EditText) findViewById(R.id.name);
		mIdCardEt = (EditText) findViewById(R.id.id_card);
		mHandShotBtn = (RelativeLayout) findViewById(R.id.hand_shot_btn);
		mFaceShotBtn = (RelativeLayout) findViewById(R.id.face_shot_btn);
		mBackShotBtn = (RelativeLayout) findViewById(R.id.back_shot_btn);
		mHandShotImgV = mHandShotBtn.findViewById(R.id.img);
		mFaceShotImgV = mFaceShotBtn.findViewById(R.id.img);
		mBackShotImgV = mBackShotBtn.findViewById(R.id.img);

		mSubmitBtn = (Button) findViewById(R.id.submit_btn);

		mBackBtn.setOnClickListener(this);
		mHandShotBtn.setOnClickListener(this);
		mFaceShotBtn.setOnClickListener(this);
		mBackShotBtn.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);
	}

	public void initViewValue() {
		mTitleTxtTv.setText(R.string.check_role);
		mBackBtn.setVisibility(View.VISIBLE);

		((TextView) mHandShotBtn.findViewById(R.id.txt2)).setText("手持身份证照");
		((TextView) mFaceShotBtn.findViewById(R.id.txt2)).setText("身份证正面照");
		((TextView) mBackShotBtn.findViewById(R.id.txt2)).setText("身份证背面照");

		// Appends the phone to whatever label text the layout already holds.
		mPhoneTv.setText(mPhoneTv.getText().toString() + mUser.mPhone);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("shot_type", mShotType);
	}

	/**
	 * The slot is set before the picker opens so that onActivityResult knows which slot the result
	 * belongs to.
	 */
	public void showShotList(int type) {
		mShotType = type;
		PhotoUtils.showShotList(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK for the camera and album request codes is decoded as a photo. Cancelled or
		// other results leave all paths unchanged.
		if (resultCode == RESULT_OK
				&& (requestCode == PhotoUtils.REQUEST_CODE_CAMERA || requestCode == PhotoUtils.REQUEST_CODE_ALBUM)) {
			String path = PhotoUtils.decodePhotoResult(this, data);
			// A null path leaves every slot unchanged. A new photo for a slot replaces that slot's
			// earlier path and preview.
			if (path != null) {
				// Any value other than the three slot ids is ignored.
				switch (mShotType) {
				case SHOT_TYPE_HAND:
					mHandPath = path;
					mHandShotImgV.setBackgroundDrawable(BigImageManager
							.getInstance().loadImage(path));
					break;
				case SHOT_TYPE_FACE:
					mFacePath = path;
					mFaceShotImgV.setBackgroundDrawable(BigImageManager
							.getInstance().loadImage(path));
					break;
				case SHOT_TYPE_BACK:
					mBackPath = path;
					mBackShotImgV.setBackgroundDrawable(BigImageManager
							.getInstance().loadImage(path));
					break;
				}
			}
		}
	}

	public void submit() {
		String name = mNameEt.getText().toString();
		String idCard = mIdCardEt.getText().toString();

		// Checks run in form order and only the first missing item is reported. For example, with
		// both the name and the hand photo missing, only the name prompt is shown.
		if (TextUtils.isEmpty(name)) {
			showToast("请填写真实姓名");
			return;
		} else if (TextUtils.isEmpty(idCard)) {
			showToast("请填写身份证号码");
			return;
		} else if (mHandPath == null) {
			showToast("请拍摄手持身份证照");
			return;
		} else if (mFacePath == null) {
			showToast("请拍摄身份证正面照");
			return;
		} else if (mBackPath == null) {
			showToast("请拍摄身份证背面照");
			return;
		}

		showProcessDialog("提交中");

		User.checkRole(this, mUser, name, idCard, mHandPath, mFacePath,
				mBackPath, new ServerCallBack() {

					@Override
					public void onServerSuccess(JSONObject json,
							List<Cookie> cookies) {
						hideProgressDialog();

						if (ServerTask.isTaskSucc(json)) {
							showToast("提交成功");
							Intent it = new Intent();
							// The caller gets back the same User object that came in.
							it.putExtra("user", mUser);
							setResult(RESULT_OK, it);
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
		switch (v.getId()) {
		case R.id.hand_shot_btn:
			showShotList(SHOT_TYPE_HAND);
			break;
		case R.id.face_shot_btn:
			showShotList(SHOT_TYPE_FACE);
			break;
		case R.id.back_shot_btn:
			showShotList(SHOT_TYPE_BACK);
			break;
		case R.id.submit_btn:
			submit();
			break;
		case R.id.back_btn:
			finish();
			break;
		}
	}
}
