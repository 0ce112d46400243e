/*
 * A ViewPager whose swiping can be switched off. With scrolling disabled it neither intercepts nor
 * handles touches, so they go to its children and parents, while page changes made in code still
 * work.
 */
package com.peldelia.emp.client.core.nativemodel.mydefined.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of a NativeViewPager (layout "viewpager"): swipes move it only while scrolling is
 * enabled.
 */
public class MyViewPager extends ViewPager {

	private NativeViewPager nv;
	private boolean enableScroll = true;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNv(NativeViewPager nv) {
		this.nv = nv;
	}

	public void setEnableScroll(boolean enableScroll) {
		this.enableScroll = enableScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Short-circuits, so while disabled the ViewPager does not see the events at all and keeps
		// no drag state.
		return enableScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return enableScroll && super.onTouchEvent(ev);
	}
}
