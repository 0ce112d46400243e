/*
 * A vertical page that remembers the url it was made for. Its loaded flag starts false and changes
 * only through setLoaded.
 */
package com.peldelia.emp.client.core.nativemodel.mydefined.viewpager;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A slide page given by url: it stays empty until its script is loaded (NativeViewPager.loadPage)
 * and widgets are put into it (NativeViewPager.addPage).
 */
public class ViewPageLayout extends LinearLayout {

	/** The page's url, e.g. "x.html". */
	String file;
	private boolean loaded = false;

	public ViewPageLayout(Context context, String file) {
		super(context);
		setOrientation(VERTICAL);
		this.file = file;
	}

	public String getFile() {
		return file;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
}
