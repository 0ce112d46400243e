/*
 * A tab container. render builds a bar of equal-width title items from the "items" JSON array and
 * selects the first one. It then builds and adds each child described in the "children" array. The
 * bar is the first view in the vertical layout, so the children's views stack below it.
 */
package com.peldelia.emp.client.core.nativemodel.mydefined.tab;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.nativemodel.BaseContainerUIModel;

import java.util.ArrayList;

/**
 * A tab: a row of tab items (property "items", their titles) over its child widgets (property
 * "children", widget descriptions). A NativeViewPager tagged "inTab" among its children moves the
 * selected item with its pages.
 */
public class NativeTab extends BaseContainerUIModel {

	private static final long serialVersionUID = 1L;
	private transient LinearLayout bar;
	private final transient ArrayList<TextView> items = new ArrayList<TextView>();

	public NativeTab(BaseActivity context) {
		super(context);
	}

	@Override
	public void creatUi() {
		super.creatUi();
		bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		((LinearLayout) getNativeWidget()).addView(bar);
	}

	@Override
	public void render() {
		super.render();
		JSONArray titles = JSONArray.parseArray(getFinalProperty("items"));
		for (int i = 0; titles != null && i < titles.size(); i++) {
			TextView item = new TextView(context);
			item.setText(titles.getString(i));
			item.setGravity(Gravity.CENTER);
			item.setTextColor(Color.BLACK);
			items.add(item);
			// Width 0 with weight 1 shares the bar equally, so three titles get a third each.
			bar.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		if (!items.isEmpty()) {
			// Passing 0 twice first clears item 0 and then selects it, so the first item ends up
			// cyan and selected.
			switchItem(0, 0);
		}
		JSONArray children = JSONArray.parseArray(getFinalProperty("children"));
		for (int i = 0; children != null && i < children.size(); i++) {
			// Each child is turned back into text and parsed again by add, which creates, adds and
			// renders it.
			add(children.get(i).toString());
		}
	}

	/** Shows item newIndex as selected and item oldIndex as not. */
	public void switchItem(int oldIndex, int newIndex) {
		// Both indexes must lie within the items list, or get throws IndexOutOfBoundsException.
		items.get(oldIndex).setSelected(false);
		items.get(oldIndex).setBackgroundColor(Color.LTGRAY);
		items.get(newIndex).setSelected(true);
		items.get(newIndex).setBackgroundColor(Color.CYAN);
	}
}
