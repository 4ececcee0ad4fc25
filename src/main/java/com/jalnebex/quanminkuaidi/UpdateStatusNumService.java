/*
 * Polls the server for per-status order counts while a client is bound, passes the counts to
 * MainActivity's listener, and raises a notification when work is waiting. A client binds, gets
 * this instance through SimpleBinder and calls setOnUpdateListener, which starts the timer. The
 * timer fires at once and then at a fixed rate, and each tick calls updateStatusCount(true). The
 * role and login flags in KuaiDiApp decide whether a notification is shown, and the app's sound
 * flag decides whether it plays a sound.
 */
package com.jalnebex.quanminkuaidi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.jalnebex.quanminkuaidi.activity.MainActivity;
import com.jalnebex.quanminkuaidi.bean.OrderStatus;
import com.jalnebex.quanminkuaidi.common.ServerTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateStatusNumService extends Service {

	private Timer timer = null;
	public SimpleBinder sBinder;
	/**
	 * Set by setOnUpdateListener; the timer task skips its tick while this is null.
	 */
	public MainActivity.OnUpdateListener mOnUpdateListener;
	
	@Override
	public void onCreate() {
		super.onCreate();
		sBinder = new SimpleBinder();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return sBinder;
	}
	
	public KuaiDiApp getApp(){
		return (KuaiDiApp) getApplication();
	}
	
	/**
	 * Setting a listener restarts polling, so the first request goes out right away.
	 */
	public void setOnUpdateListener(MainActivity.OnUpdateListener onUpdateListener){
		this.mOnUpdateListener =  onUpdateListener;
		startUpdateTimer();
	}
	
	/**
	 * Builds one OrderStatus per array element holding only its id and count, then hands the whole
	 * list to the listener; a JSONException on any element drops that update. Store accounts are
	 * notified about orders waiting for stock-up, logged-in non-store users about orders waiting
	 * to be taken, and nobody else is notified. Example: a store user with status
	 * STATUS_WAIT_STOCK_UP and count 3 gets one notification naming 3 orders.
	 */
	public void updateStatusCount(final boolean needShowNotify){
		OrderStatus.getEachStatusCount(this, new ServerTask.ServerCallBack() {
			
			@Override
			public void onServerSuccess(JSONObject json, List<Cookie> cookies) {
				if(ServerTask.isTaskSucc(json)){
					JSONArray data = ServerTask.getTaskJsonArrayData(json);
					try {
						ArrayList<OrderStatus> osList = new ArrayList<OrderStatus>();
						for(int i = 0; i < data.length(); i++){
							JSONObject jObj = data.getJSONObject(i);
							int id = jObj.getInt("status");
							int num = jObj.getInt("count");
							osList.add(new OrderStatus(id, null, num));
							if(needShowNotify){
								if(getApp().mIsStore){
									if(id == OrderStatus.STATUS_WAIT_STOCK_UP && num > 0){
										showNotify("您有" + num + "条订单待备货，请尽快操作备货。", R.raw.bibu_mendian);
									}
								}else{
									if(getApp().mIsLogin){
										if(id == OrderStatus.STATUS_WAIT_GET_ORDER && num > 0){
											showNotify("您有" + num + "条订单可以接收配送哦，点击即刻抢单。", R.raw.bibu_kuaidiyuan);
										}										
									}
								}
							}
						}
						mOnUpdateListener.onStatusUpdate(osList);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Failed requests are ignored; the next timer tick tries again.
			@Override
			public void onServerError(String errMsg) {
			}
		});
	}
	
	/**
	 * Uses notification id 0, so each call replaces the previous notification instead of stacking.
	 * The sound is the raw resource passed in, addressed by an android.resource URI built from the
	 * package name and resource id, and is added only when sound is on. Tapping the notification
	 * opens MainActivity and dismisses it.
	 */
	public void showNotify(String text, int bibu){
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle("惠林快递")
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setTicker("惠林快递：您有一条新消息")
				.setWhen(System.currentTimeMillis())
				.setPriority(0)
				.setOngoing(false)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.logo_320);
		if(getApp().mIsSoundOn){
			builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + bibu));				
		}
		Notification notification = builder.build();
		notificationManager.notify(0, notification);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Polling ends with the service, once the activity that bound it has gone.
		if(timer != null){
			timer.cancel();
		}
	}
	
	public class SimpleBinder extends Binder{
		/**
		 * Bound clients receive the service object itself, so they can call its methods directly.
		 */
		public UpdateStatusNumService getService(){
			return UpdateStatusNumService.this;
		}
	}
	
	private void startUpdateTimer(){
		// Cancels any earlier timer, so registering a listener again does not leave a second
		// polling loop running.
		if(timer != null){
			timer.cancel();
		}
		timer = new Timer();
		// Starts with no delay and repeats every 1000 * 5 * 60 = 300000 ms.
		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				// refresh the status counts every 5 minutes
				if(mOnUpdateListener != null){
					updateStatusCount(true);					
				}
			}
		}, 0, 1000 * 5 * 60);
	}

}
