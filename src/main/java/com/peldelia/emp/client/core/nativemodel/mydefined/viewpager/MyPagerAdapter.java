/*
 * Feeds a fixed list of page views to the pager. As each page is placed, it asks the
 * NativeViewPager to preload that page.
 */
package com.peldelia.emp.client.core.nativemodel.mydefined.viewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The pages of a NativeViewPager. A looping adapter repeats them LOOP_TIMES times, so that the
 * pager can keep moving either way from its start page; position p shows page p % size.
 */
public class MyPagerAdapter extends PagerAdapter {

	private static final int LOOP_TIMES = 100;

	private final NativeViewPager nv;
	private final List<View> views;
	private final boolean loop;

	public MyPagerAdapter(NativeViewPager nv, List<View> views, boolean loop) {
		this.nv = nv;
		this.views = views;
		this.loop = loop;
	}

	@Override
	public int getCount() {
		// For example, 3 looping pages give 300 positions with a start of 150 (150 % 3 = 0),
		// leaving about 150 swipes either way before an end.
		return loop ? views.size() * LOOP_TIMES : views.size();
	}

	/** A position in the middle that shows page 0; 0 when not looping. */
	public int getStartPageIndex() {
		return loop ? views.size() * (LOOP_TIMES / 2) : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With 3 pages, position 151 shows page 1. Without looping, the position and the page are
		// equal.
		int page = position % views.size();
		View view = views.get(page);
		// When looping, one page's view can still be shown at a position the pager is leaving.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		// Called every time a page is placed, not only the first time.
		nv.preLoad(page);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// A looping page may already be shown again at another position, so it stays.
		if (!loop) {
			container.removeView((View) object);
		}
	}
}
