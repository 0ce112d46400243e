/*
 * A frame that switches between a loading view it owns as a child and a bound content view that it
 * only shows and hides, never adds.
 */
package com.peldelia.emp.client.core.nativeAbility.wps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 在绑定的内容与加载中之间切换的视图：加载中时盖住内容，成功时隐去自己、显示内容
 */
public class HHEmptyView extends FrameLayout {
	private View contentView;
	private View loadingView;

	public HHEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 绑定内容视图 */
	public void bindView(View view) {
		contentView = view;
	}

	/** 自定义的加载中视图 */
	public void setCustomLoadingView(View view) {
		if (loadingView != null) {
			removeView(loadingView);
		}
		loadingView = view;
		// Centered at its own size; any previous custom view is removed first, so only one stays a
		// child.
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void loading() {
		show(true);
	}

	public void success() {
		show(false);
	}

	private void show(boolean loading) {
		// On success the whole frame goes GONE, hiding every child, so the bound content must sit
		// outside this frame to be seen. Before bindView or setCustomLoadingView, only the frame
		// itself toggles.
		setVisibility(loading ? VISIBLE : GONE);
		if (loadingView != null) {
			loadingView.setVisibility(loading ? VISIBLE : GONE);
		}
		if (contentView != null) {
			contentView.setVisibility(loading ? GONE : VISIBLE);
		}
	}
}
