/*
 * A ViewPager that lets one registered listener see every touch event before the pager itself
 * handles it.
 */
package com.jalnebex.quanminkuaidi.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {

	public interface OnInterceptTouchListener {
		public boolean onInterceptTouchEvent(MotionEvent ev);
	};
	
	private OnInterceptTouchListener onInterceptTouchListener;
	public MyViewPager(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(onInterceptTouchListener != null)
		{
			// The listener's return value is ignored, so it can watch events but never stop them
			// reaching the pager.
			onInterceptTouchListener.onInterceptTouchEvent(ev);
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	public void setOnInterceptTouchLintener(OnInterceptTouchListener i)
	{
		onInterceptTouchListener = i;
	}
}
