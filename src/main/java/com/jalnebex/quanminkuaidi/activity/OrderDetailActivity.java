/*
 * Shows one delivery order fetched from the server and offers the action that fits its status and
 * the viewer's role. onCreate reads the order id and the is_history flag from the launching
 * Intent, binds the views, then initValue requests the detail asynchronously. On success the
 * decoded OrderDetail is kept in mOrderDetail, and updateDetailInfo and updateOrderInfo fill the
 * page and choose which bottom buttons and tips appear, depending on the status and on
 * getApp().mIsStore. Button taps go through onClick to clickWhiteBtn or clickYellowBtn, which
 * confirm in a dialog and call the matching Order server method; on success they return the order
 * id and its next status with setResult and finish.
 */
package com.jalnebex.quanminkuaidi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnebex.quanminkuaidi.R;
import com.jalnebex.quanminkuaidi.adapter.OrderListAdapter;
import com.jalnebex.quanminkuaidi.adapter.ProductAdapter;
import com.jalnebex.quanminkuaidi.bean.Order;
import com.jalnebex.quanminkuaidi.bean.OrderDetail;
import com.jalnebex.quanminkuaidi.bean.OrderStatus;
import com.jalnebex.quanminkuaidi.common.ActivityUtils;
import com.jalnebex.quanminkuaidi.common.ServerTask;
import com.jalnebex.quanminkuaidi.common.Utils;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * One onClick serves all four views registered in initView, telling them apart by view id.
 */
public class OrderDetailActivity extends BaseActivity implements View.OnClickListener
{
	View mBackBtn;
	TextView mTitleTv;
	TextView mRightTxtBtnTv;
	
	// 基本信息
	TextView mStatusTv;
	TextView mStartTimeTv;
	TextView mEndTimeTv;
	TextView mOrderSnTv;
	TextView mGetOrderPersonTv;
	TextView mStartLocationTxtTv;
	TextView mStartLocationPhoneTv;
	TextView mEndLocationTxtTv;
	TextView mEndLocationPhoneTv;
	TextView mDistanceTv;
	TextView mPriceTv;
	TextView mTips1Tv;
	TextView mTips2Tv;
	TextView mBottomTips;
	LinearLayout mGetOrderPersonLayout;
	LinearLayout mTips1Layout;
	View mGetOrderPersonDivider;
	View mTips1Divider;
	View mTips2Divider;
	View mPriceImgV;
	
	ListView mProductListView;
	ProductAdapter mProductAdapter;
	Button mWhiteBtn;
	Button mYellowBtn;
	RelativeLayout mBottomBar;
	
	/**
	 * Stays null until the detail request succeeds, so both click handlers check it and ignore
	 * taps made before the data arrives.
	 */
	OrderDetail mOrderDetail;
	/**
	 * Read from the is_history extra, defaulting to false, and passed unchanged to
	 * OrderDetail.getOrderDetail.
	 */
	boolean mIsHistory;
	
	/**
	 * The warning thresholds are in seconds and are compared with the elapsed-second fields of
	 * Order, so 10*60 means 600 seconds.
	 */
	final int WAIT_STOCK_UP_WARNING_TIME = 10*60; //等待备货10分钟后，文字显示为红色
	final int WAIT_GET_ORDER_WARNING_TIME = 30*60; // 等待快递员抢单30分钟后，文字显示为红色
	final int WAIT_ENSURE_ORDER_WARNING_TIME = 30*60; // 等待快递员确认点单30分钟后，文字显示为红色
	/**
	 * 3*60*60 is 10800 seconds of delivery time before the receive line turns red.
	 */
	final int SENDING_WARNING_TIME = 3*60*60; //配送超过3小时，文字显示为红色
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		
		Intent it = getIntent();
		mIsHistory = it.getBooleanExtra("is_history", false);
		// A missing extra gives -1, which is still sent to the server; the failure branch of the
		// request then closes the page.
		int id = it.getIntExtra("id", -1);
		// initView must run first, because initValue and the request callbacks use the view fields
		// it assigns.
		initView();
		initValue(id);
		
		ScrollView scollView = (ScrollView) findViewById(R.id.scroll_view);
		scollView.smoothScrollTo(0, 0); //使scroll view滚动到开头
	}
	
	public void initView()
	{
		mBackBtn = findViewById(R.id.back_btn);
		mTitleTv = (TextView) findViewById(R.id.title_txt);
		mRightTxtBtnTv = (TextView) findViewById(R.id.right_txt_btn);
		
		mStatusTv = (TextView) findViewById(R.id.status);
		mStartTimeTv = (TextView) findViewById(R.id.start_time);
		mEndTimeTv = (TextView) findViewById(R.id.end_time);
		mOrderSnTv = (TextView) findViewById(R.id.order_sn);
		mGetOrderPersonTv = (TextView) findViewById(R.id.get_order_person);
		mStartLocationTxtTv = (TextView) findViewById(R.id.start_location_txt);
		mStartLocationPhoneTv = (TextView) findViewById(R.id.start_location_phone);
		mEndLocationTxtTv = (TextView) findViewById(R.id.end_location_txt);
		mEndLocationPhoneTv = (TextView) findViewById(R.id.end_location_phone);
		mDistanceTv = (TextView) findViewById(R.id.distance);
		mPriceTv = (TextView) findViewById(R.id.price);
		mTips1Tv = (TextView) findViewById(R.id.tips1);
		mTips2Tv = (TextView) findViewById(R.id.tips2);
		mBottomTips = (TextView) findViewById(R.id.bottom_tips);
		mGetOrderPersonLayout = (LinearLayout) findViewById(R.id.get_order_person_layout);
		mTips1Layout = (LinearLayout) findViewById(R.id.tips1_layout);
		mGetOrderPersonDivider = findViewById(R.id.get_order_person_divider);
		mTips1Divider = findViewById(R.id.tips1_divider);
		mTips2Divider = findViewById(R.id.tips2_divider);
		mPriceImgV = findViewById(R.id.price_img);
		
		mProductListView = (ListView) findViewById(R.id.product_list);
		mWhiteBtn = (Button) findViewById(R.id.white_btn);
		mYellowBtn = (Button) findViewById(R.id.yellow_btn);
		mBottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
		
		// The adapter starts empty and gets its goods list in updateDetailInfo.
		mProductAdapter = new ProductAdapter(this);
		mProductListView.setAdapter(mProductAdapter);
		
		mBackBtn.setOnClickListener(this);
		mRightTxtBtnTv.setOnClickListener(this);
		mWhiteBtn.setOnClickListener(this);
		mYellowBtn.setOnClickListener(this);
	}
	
	public void initValue(int id)
	{
		mBackBtn.setVisibility(View.VISIBLE);
		mRightTxtBtnTv.setVisibility(View.VISIBLE);
		
		mTitleTv.setText("订单详情");
		mRightTxtBtnTv.setText("佣金说明");
		
		// The progress dialog opened here is closed in both callbacks, so every outcome hides it.
		showProcessDialog("");
		OrderDetail.getOrderDetail(this, id, mIsHistory, new ServerTask.ServerCallBack()
		{
			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies)
			{
				hideProgressDialog();
				
				if (ServerTask.isTaskSucc(json))
				{
					JSONObject data = ServerTask.getTaskJsonObjectData(json);
					// The decoded detail is stored before updateDetailInfo runs, because
					// updateOrderInfo reads the courier name and phone from mOrderDetail rather
					// than from its argument.
					mOrderDetail = OrderDetail.decode(data);
					updateDetailInfo(mOrderDetail);
				}
				else
				{
					String msg = ServerTask.getTaskErrMsg(json);
					showToast(msg);
					// A server-side failure closes the page, while a network error in
					// onServerError only shows a toast and leaves the page open without data.
					finish();
				}
			}

			@Override
			public void onServerError(String errMsg)
			{
				hideProgressDialog();
				showToast(errMsg);
			}
		});
	}
	
	/**
	 * 根据订单信息（状态、时间），更新页面
	 */
	public void updateOrderInfo(Order order)
	{
		// Each status sets the status label, the time lines and the bottom action; an unknown
		// status changes none of these and keeps the layout defaults.
		switch (order.mStatus)
		{
		case OrderStatus.STATUS_WAIT_STOCK_UP:
			mStatusTv.setText("待备货");
			mStartTimeTv.setText("下单时间："+order.mPayTime+" 已下单 "+Utils.getFormatAlreadyTime(order.mPayToNowSecond));
			mEndTimeTv.setVisibility(View.GONE);
			if(order.mPayToNowSecond > WAIT_STOCK_UP_WARNING_TIME)
			{
				// The marker is three characters followed by a space, so adding 4 skips both. For
				// example, if the marker starts at index 20, index 24 is passed to
				// Utils.setTextColor, which marks where the elapsed-time text begins.
				int redStartIndex = mStartTimeTv.getText().toString().indexOf("已下单")+4;
				Utils.setTextColor(mStartTimeTv, getResources().getColor(R.color.red), redStartIndex);
			}
			showYellowBtn("备货完成");
			break;
		case OrderStatus.STATUS_WAIT_GET_ORDER:
			mStatusTv.setText("待抢单");
			mStartTimeTv.setText("发布时间："+order.mStartTime+" 已发布 "+Utils.getFormatAlreadyTime(order.mStartToNowSecond));
			mEndTimeTv.setVisibility(View.GONE);
			if(order.mStartToNowSecond > WAIT_GET_ORDER_WARNING_TIME)
			{
				int redStartIndex = mStartTimeTv.getText().toString().indexOf("已发布")+4;
				Utils.setTextColor(mStartTimeTv, getResources().getColor(R.color.red), redStartIndex);
			}
			// With mIsStore true only a tip is shown; otherwise the yellow button offers to take
			// the order.
			if(getApp().mIsStore)
				showNoneBtn("订单外放中");
			else
				showYellowBtn("我要抢单");
			break;
		case OrderStatus.STATUS_WAIT_ENSURE_ORDER:
			mStatusTv.setText("待确认");
			mTips2Tv.setVisibility(View.VISIBLE);
			mTips2Divider.setVisibility(View.VISIBLE);
			
			mStartTimeTv.setText("发布时间："+order.mStartTime);
			mEndTimeTv.setText("接收时间："+order.mReceiveTime+" 已接收 "+Utils.getFormatAlreadyTime(order.mReceiveToNowSecond));
			if(order.mReceiveToNowSecond > WAIT_ENSURE_ORDER_WARNING_TIME)
			{
				int redStartIndex = mEndTimeTv.getText().toString().indexOf("已接收")+4;
				Utils.setTextColor(mEndTimeTv, getResources().getColor(R.color.red), redStartIndex);
			}
			if(getApp().mIsStore)
			{
				// Both buttons keep their positions from the layout, because this helper changes
				// neither visibility nor layout params.
				showWhiteBtnAndYellowBtn("放弃配送", "确认配送");
				
				// 显示快递员信息
				mGetOrderPersonLayout.setVisibility(View.VISIBLE);
				mGetOrderPersonDivider.setVisibility(View.VISIBLE);
				// Reads mOrderDetail, not the order argument, so it depends on mOrderDetail having
				// been set before this call.
				mGetOrderPersonTv.setText(mOrderDetail.mGetOrderPersonName+" "+mOrderDetail.mGetOrderPersonPhone);
			}
			else
				showNoneBtn("已接收任务，请到门店取货");
			break;
		case OrderStatus.STATUS_SENDING:
			mStatusTv.setText("配送中");
			mTips2Tv.setVisibility(View.VISIBLE);
			mTips2Divider.setVisibility(View.VISIBLE);
			
			mStartTimeTv.setText("发布时间："+order.mStartTime);
			mEndTimeTv.setText("接收时间："+order.mReceiveTime+" 已接收 "+Utils.getFormatAlreadyTime(order.mReceiveToNowSecond));
			if(order.mReceiveToNowSecond > SENDING_WARNING_TIME)
			{
				int redStartIndex = mEndTimeTv.getText().toString().indexOf("已接收")+4;
				Utils.setTextColor(mEndTimeTv, getResources().getColor(R.color.red), redStartIndex);
			}
			if(getApp().mIsStore)
			{
				showWhiteBtn("放弃配送");
				
				// 显示快递员信息
				mGetOrderPersonLayout.setVisibility(View.VISIBLE);
				mGetOrderPersonDivider.setVisibility(View.VISIBLE);
				mGetOrderPersonTv.setText(mOrderDetail.mGetOrderPersonName+" "+mOrderDetail.mGetOrderPersonPhone);
			}
			else
				showYellowBtn("确认送达");
			break;
		case OrderStatus.STATUS_ARRIVE:
			mStatusTv.setText("已送达");
			mStartTimeTv.setText("发布时间："+order.mStartTime);
			mEndTimeTv.setText("完成时间："+order.mArrivalTime);

			if(getApp().mIsStore)
			{
				// 显示快递员信息
				mGetOrderPersonLayout.setVisibility(View.VISIBLE);
				mGetOrderPersonDivider.setVisibility(View.VISIBLE);
				mGetOrderPersonTv.setText(mOrderDetail.mGetOrderPersonName+" "+mOrderDetail.mGetOrderPersonPhone);
			}

			// The whole bottom bar is hidden for finished orders, so neither button can be tapped.
			goneBottomBar();
			break;
		case OrderStatus.STATUS_ABANDON:
			mStatusTv.setText("已放弃");
			mStartTimeTv.setText("发布时间："+order.mStartTime);
			mEndTimeTv.setText("放弃时间："+order.mAbandonTime);
			goneBottomBar();
			break;
		case OrderStatus.STATUS_RETURNING:
			mStatusTv.setText("退货中");
			mStartTimeTv.setText("申请退货时间："+order.mRejectTime);
			mEndTimeTv.setVisibility(View.GONE);
			// clickYellowBtn handles this status by calling handleReturn.
			showYellowBtn("处理退货");
			break;
		default:
			break;
		}
		
		// 佣金和配送距离
		int price = 2; //价格为2到12元，显示不同的图片
		if(order.mPrice > 2.0 && order.mPrice <= 12.0)
			price = (int)(order.mPrice);
		mStartLocationTxtTv.setText(order.mShopAddress);
		mDistanceTv.setText("配送距离："+Utils.getFormatDistance(order.mDistance));
		mPriceTv.setText("佣金："+order.mPrice+" 元");
		mPriceImgV.setBackgroundResource(OrderListAdapter.PRICE_IMG_ID[price-2]);
		
		// 未接收任务时，收货地址做脱敏处理
		if (!getApp().mIsStore && OrderStatus.STATUS_WAIT_GET_ORDER == order.mStatus)
			mEndLocationTxtTv.setText(Utils.encodeAddressInfo(order.mDestination));
		else
			mEndLocationTxtTv.setText(order.mDestination);

	}
	
	public void updateDetailInfo(OrderDetail orderDetail)
	{
		// Status-dependent fields come first, then the fields that only OrderDetail carries.
		updateOrderInfo(orderDetail.mOrder);
		
		mOrderSnTv.setText("No."+orderDetail.mSn);
		mStartLocationPhoneTv.setText(orderDetail.mShopTel);

		mPriceImgV.setVisibility(View.VISIBLE);
		
		// 未接收任务时，不显示收货人信息
		if (!getApp().mIsStore && OrderStatus.STATUS_WAIT_GET_ORDER == orderDetail.mOrder.mStatus)
		{
			mEndLocationPhoneTv.setVisibility(View.GONE);
		}
		else
		{
			mEndLocationPhoneTv.setText(orderDetail.mConsignee+" "+orderDetail.mMobile);
		}
		
		// 用户订单留言
		if(!TextUtils.isEmpty(orderDetail.mPostscript))
		{
			mTips1Layout.setVisibility(View.VISIBLE);
			mTips1Divider.setVisibility(View.VISIBLE);
			mTips1Tv.setText(orderDetail.mPostscript);
		}
		
		// The list only redraws after notifyDataSetChanged, so setData alone would leave the old
		// rows on screen.
		mProductAdapter.setData(orderDetail.mGoodsList);
		mProductAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Hides both buttons and puts the text in the bottom tips view; that view's visibility is not
	 * changed here, so it relies on the layout default.
	 */
	public void showNoneBtn(String content)
	{
		mWhiteBtn.setVisibility(View.GONE);
		mYellowBtn.setVisibility(View.GONE);
		mBottomTips.setText(content);
	}
	
	/**
	 * The white button's visibility is not set here, so it shows only if the layout leaves it
	 * visible.
	 */
	public void showWhiteBtn(String content)
	{
		mWhiteBtn.setText(content);
		mYellowBtn.setVisibility(View.GONE);
		mBottomTips.setVisibility(View.GONE);
		
		// The existing layout params are changed in place and applied again, which zeroes the left
		// margin and centres the lone button.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mWhiteBtn.getLayoutParams();
		lp.leftMargin = 0;
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		mWhiteBtn.setLayoutParams(lp);
	}
	
	public void showYellowBtn(String content)
	{
		mWhiteBtn.setVisibility(View.GONE);
		mYellowBtn.setText(content);
		mBottomTips.setVisibility(View.GONE);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mYellowBtn.getLayoutParams();
		lp.rightMargin = 0;
		// Passing 0 removes the ALIGN_PARENT_RIGHT rule, so CENTER_HORIZONTAL can take effect.
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		mYellowBtn.setLayoutParams(lp);
	}
	
	public void showWhiteBtnAndYellowBtn(String whiteContent, String yellowContent)
	{
		mWhiteBtn.setText(whiteContent);
		mYellowBtn.setText(yellowContent);
		mBottomTips.setVisibility(View.GONE);
	}
	
	public void goneBottomBar()
	{
		mBottomBar.setVisibility(View.GONE);
	}
	
	/**
	 * The white button only ever abandons delivery. In WAIT_ENSURE_ORDER the dialog shows just a
	 * message; in any other status it also shows a title and asks for the goods to be checked.
	 */
	public void clickWhiteBtn()
	{
		if(mOrderDetail != null)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			if (mOrderDetail.mOrder.mStatus == OrderStatus.STATUS_WAIT_ENSURE_ORDER)
			{
				dialog.setMessage("确认同意放弃配送此订单");
			}
			else
			{
				dialog.setTitle("确认同意放弃配送此订单");
				dialog.setMessage("确定核实货物无误后才可确定同意放弃配送");
			}
			
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showProcessDialog("处理中");
					// Abandon is keyed by the order number mSn, while most other actions use
					// mOrder.mId.
					Order.abandon(OrderDetailActivity.this, mOrderDetail.mSn, new ServerTask.ServerCallBack()
					{
						@Override
						public void onServerSuccess(JSONObject json, List<Cookie> cookies)
						{
							hideProgressDialog();
							if(ServerTask.isTaskSucc(json))
							{
								showToast("处理成功");
								// The result hands the caller the order id and the status the
								// order moves to, here back to waiting to be taken.
								Intent it = new Intent();
								it.putExtra("id", mOrderDetail.mOrder.mId);
								it.putExtra("status", OrderStatus.STATUS_WAIT_GET_ORDER);
								setResult(RESULT_OK, it);
								finish();
							}
							else
							{
								String msg = ServerTask.getTaskErrMsg(json);
								showToast(msg);
							}
						}
						
						@Override
						public void onServerError(String errMsg)
						{
							hideProgressDialog();
							showToast(errMsg);
						}
					});
				}
			});
			
			dialog.setNegativeButton("取消", null);
			dialog.create().show();
		}
	}
	public void clickYellowBtn()
	{
		if(mOrderDetail != null)
		{
			// Each handled status gets its own confirmation dialog and server call; any other
			// status does nothing.
			switch(mOrderDetail.mOrder.mStatus)
			{
			case OrderStatus.STATUS_WAIT_STOCK_UP:
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage("确定备货完成？");
				
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showProcessDialog("处理中");
						// On success the result reports the order as waiting to be taken.
						Order.stockUp(OrderDetailActivity.this, mOrderDetail.mOrder.mId, new ServerTask.ServerCallBack()
						{
							@Override
							public void onServerSuccess(JSONObject json, List<Cookie> cookies)
							{
								hideProgressDialog();
								if (ServerTask.isTaskSucc(json))
								{
									showToast("处理成功");
									Intent it = new Intent();
									it.putExtra("id", mOrderDetail.mOrder.mId);
									it.putExtra("status", OrderStatus.STATUS_WAIT_GET_ORDER);
									setResult(RESULT_OK, it);
									finish();
								}
								else
								{
									String msg = ServerTask.getTaskErrMsg(json);
									showToast(msg);
								}
							}

							@Override
							public void onServerError(String errMsg)
							{
								hideProgressDialog();
								showToast(errMsg);
							}
						});
					}
				});
				
				dialog.setNegativeButton("取消", null);
				dialog.create().show();
				
				break;
			case OrderStatus.STATUS_WAIT_GET_ORDER:
				AlertDialog.Builder grabDialog = new AlertDialog.Builder(this);
				grabDialog.setTitle("确认抢这个单？");
				// The dialog warns that the order must be delivered within 1 hour 15 minutes once
				// it is accepted.
				grabDialog.setMessage("接收订单后必须在1小时15分钟内送达");
				grabDialog.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showProcessDialog("处理中");
						Order.getOrder(OrderDetailActivity.this, mOrderDetail.mOrder.mId, new ServerTask.ServerCallBack()
						{
							@Override
							public void onServerSuccess(JSONObject json, List<Cookie> cookies)
							{
								hideProgressDialog();
								if (ServerTask.isTaskSucc(json))
								{
									showToast("处理成功");
									Intent it = new Intent();
									it.putExtra("id", mOrderDetail.mOrder.mId);
									it.putExtra("status", OrderStatus.STATUS_WAIT_ENSURE_ORDER);
									setResult(RESULT_OK, it);
									finish();
								}
								else
								{
									// When the server reports that login is needed, the login
									// screen opens and the error toast is still shown.
									if (ServerTask.isNeedLogin(json))
									{
										ActivityUtils.goLoginAct(OrderDetailActivity.this);
									}
									String msg = ServerTask.getTaskErrMsg(json);
									showToast(msg);
								}
							}
							
							@Override
							public void onServerError(String errMsg)
							{
								hideProgressDialog();
								showToast(errMsg);
							}
						});
					}
				});
				
				grabDialog.setNegativeButton("取消", null);
				grabDialog.create().show();
				break;
			case OrderStatus.STATUS_WAIT_ENSURE_ORDER:
				AlertDialog.Builder ensureDialog = new AlertDialog.Builder(this);
				ensureDialog.setMessage("是否已经与快递员确认完毕？");
				ensureDialog.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showProcessDialog("处理中");
						// Confirming moves the order to sending, and that is the status reported
						// back.
						Order.ensureOrder(OrderDetailActivity.this, mOrderDetail.mOrder.mId, new ServerTask.ServerCallBack()
						{
							@Override
							public void onServerSuccess(JSONObject json, List<Cookie> cookies)
							{
								hideProgressDialog();
								if (ServerTask.isTaskSucc(json))
								{
									showToast("处理成功");
									Intent it = new Intent();
									it.putExtra("id", mOrderDetail.mOrder.mId);
									it.putExtra("status", OrderStatus.STATUS_SENDING);
									setResult(RESULT_OK, it);
									finish();
								}
								else
								{
									String msg = ServerTask.getTaskErrMsg(json);
									showToast(msg);
								}
							}

							@Override
							public void onServerError(String errMsg)
							{
								hideProgressDialog();
								showToast(errMsg);
							}
						});
					}
				});
				
				ensureDialog.setNegativeButton("取消", null);
				ensureDialog.create().show();
				break;
			case OrderStatus.STATUS_SENDING:
				// The field is final so that the positive-button listener can read the entered
				// code.
				final EditText codeEt = new EditText(this);
				AlertDialog.Builder arriveDialog = new AlertDialog.Builder(this);
				arriveDialog.setTitle("请输入送达验证码？");
				arriveDialog.setView(codeEt);
				arriveDialog.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String code = codeEt.getText().toString();
						// An empty code only shows a toast; the dialog still closes because the
						// positive button dismisses it, and no request is sent.
						if(code.length() == 0)
						{
							showToast("请输入验证码");
						}
						else
						{
							showProcessDialog("处理中");
							Order.arrive(OrderDetailActivity.this, mOrderDetail.mOrder.mId, code, new ServerTask.ServerCallBack()
							{
								@Override
								public void onServerSuccess(JSONObject json, List<Cookie> cookies)
								{
									hideProgressDialog();
									if(ServerTask.isTaskSucc(json))
									{
										showToast("处理成功");
										Intent it = new Intent();
										it.putExtra("id", mOrderDetail.mOrder.mId);
										it.putExtra("status", OrderStatus.STATUS_ARRIVE);
										setResult(RESULT_OK, it);
										finish();
									}
									else
									{
										String msg = ServerTask.getTaskErrMsg(json);
										showToast(msg);
									}
								}
								
								@Override
								public void onServerError(String errMsg)
								{
									hideProgressDialog();
									showToast(errMsg);
								}
							});
						}
					}
				});
				
				arriveDialog.setNegativeButton("取消", null);
				arriveDialog.create().show();
				break;
			case OrderStatus.STATUS_RETURNING:
				AlertDialog.Builder returnDialog = new AlertDialog.Builder(this);
				returnDialog.setMessage("请核对退货物品及数量确认无误后方可点击确定按钮");
				returnDialog.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showProcessDialog("处理中");
						// Like abandon, handleReturn is keyed by mSn; on success the order is
						// reported as arrived.
						Order.handleReturn(OrderDetailActivity.this, mOrderDetail.mSn, new ServerTask.ServerCallBack()
						{
							@Override
							public void onServerSuccess(JSONObject json, List<Cookie> cookies)
							{
								hideProgressDialog();
								if (ServerTask.isTaskSucc(json))
								{
									showToast("处理成功");
									Intent it = new Intent();
									it.putExtra("id", mOrderDetail.mOrder.mId);
									it.putExtra("status", OrderStatus.STATUS_ARRIVE);
									setResult(RESULT_OK, it);
									finish();
								}
								else
								{
									String msg = ServerTask.getTaskErrMsg(json);
									showToast(msg);
								}
							}

							@Override
							public void onServerError(String errMsg)
							{
								hideProgressDialog();
								showToast(errMsg);
							}
						});
					}
				});
				
				returnDialog.setNegativeButton("取消", null);
				returnDialog.create().show();
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Ids that match no case are ignored.
		int viewId = v.getId();
		switch (viewId)
		{
		case R.id.white_btn:
			clickWhiteBtn();
			break;
		case R.id.yellow_btn:
			clickYellowBtn();
			break;
		case R.id.back_btn:
			finish();
			break;
		case R.id.right_txt_btn:
			Intent it = new Intent(this, ProtocolActivity.class);
			// The right-hand text button set up in initValue opens the commission page.
			it.putExtra("protocol_type", ProtocolActivity.PROTOCOL_SEND_MONEY);
			startActivity(it);
			break;
		}
	}
}
