/*
 * Shows a set of pages in a pager with an optional row of indicator dots, the pages being either
 * widget models rendered in place or ViewPageLayout pages named by a slide page URL. creatUi
 * inflates the layout and must run before render, which reads the widget's properties, fills
 * `list` through setPages/add, and builds the adapter (initPage) and the dots (init). Any later
 * change to `list` calls both again. Page selection updates the dots, sets a JavaScript global and
 * fires the modelId+"onChange" callback. URL pages report first load and refresh through
 * modelId+"onLoadPage", and in either debug mode a "_refresh" broadcast refreshes the matching
 * page.
 */
package com.peldelia.emp.client.core.nativemodel.mydefined.viewpager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.component.EventManager;
import com.peldelia.emp.client.core.nativemodel.BaseContainerUIModel;
import com.peldelia.emp.client.core.nativemodel.BaseWidgetModel;
import com.peldelia.emp.client.core.nativemodel.mydefined.tab.NativeTab;
import com.peldelia.emp.client.debug.Log;
import com.peldelia.emp.client.manager.GlobalManager;
import com.peldelia.emp.client.manager.ResourceManager;
import com.peldelia.emp.client.uitl.FileUtil;
import com.peldelia.emp.client.uitl.ImageUtil;
import com.peldelia.emp.client.uitl.Log4j;
import com.peldelia.emp.client.uitl.ResourceUtil;
import com.peldelia.emp.client.uitl.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeViewPager extends BaseContainerUIModel implements ViewPager.OnPageChangeListener {
	private static final long serialVersionUID = 1L;
	private LinearLayout linearLayout;
	private boolean enableLoop = false;
	private boolean tipVisible = true;
	/**
	 * Stays null until setTipPosition runs; init applies it to the dot group only when it is set.
	 */
	RelativeLayout.LayoutParams layoutParams = null;
	private MyViewPager viewPager = null;
	/**
	 * Pages in display order. Indexes used by remove and preLoad, and the modulo arithmetic in the
	 * page callbacks, all refer to positions in this list.
	 */
	private ArrayList<View> list = null;
	/**
	 * URL pages in the order they were first loaded, not their order in `list`. This position is
	 * the index passed to onLoadPage and the one addPage expects.
	 */
	private ArrayList<ViewPageLayout> urlPages = new ArrayList<ViewPageLayout>();
	private ArrayList<View> imageList = null;
	private ImageView imageView = null;
	private ViewGroup group = null;
	/**
	 * Zero-based page position in `list`. Before render it holds the requested start page, which
	 * init uses to highlight a dot.
	 */
	private int selectedIndex = 0;
	private int oldSelectedIndex = 0;
	private String tipImage = "";
	private String tipSelectedImage = "";
	private MyPagerAdapter adapter = null;
	/**
	 * Set only after render has built the adapter. add, setSelectedIndex and setTipVisible act
	 * differently before and after.
	 */
	private boolean isRender = false;
	/**
	 * Keyed by "/src" plus the converted file name, the same form the refresh receiver receives in
	 * its "url" extra.
	 */
	private HashMap<String , ViewPageLayout> pageLayouts;
	private boolean enableScroll = true;
	/**
	 * Stays true until onPageSelected first reports page 0 with a matching scroll index. While
	 * true, initPage leaves the pager's position alone.
	 */
	private boolean isFirst = true;

	public NativeViewPager(BaseActivity context) {
		super(context);
	}

	@Override
	public void creatUi() {
		super.creatUi();
		// The inflated layout must contain the "viewGroup" and "viewPager" ids that render looks
		// up.
		View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "viewpager"), null);
		this.setNativeWidget(view);
		// Created here rather than in render because add, called from render's setPages, stores
		// URL pages in it.
		pageLayouts = new HashMap<String , ViewPageLayout>();
		// Either debug flag registers the same "_refresh" receiver, and the receiver is also kept
		// in the activity's receiver list.
		if (GlobalManager.isDebugMode) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("_refresh");
			MyBroadcastReceiver receiver = new MyBroadcastReceiver();
			context.getReceiverList().add(receiver);
			context.registerReceiver(receiver, filter);
		} else if (GlobalManager.isJSDebugEnable) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("_refresh");
			MyBroadcastReceiver receiver = new MyBroadcastReceiver();
			context.getReceiverList().add(receiver);
			context.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void render() {
		super.render();
		group = (ViewGroup) this.getNativeWidget().findViewById(ResourceUtil.getId(context, "viewGroup"));
		viewPager = (MyViewPager) this.getNativeWidget().findViewById(ResourceUtil.getId(context, "viewPager"));
		// Keeps one page on each side of the current page alive.
		viewPager.setOffscreenPageLimit(1);
		// Must exist before setPages, which appends to it through add.
		list = new ArrayList<View>();

		// setEnableScroll calls the pager directly, so it has to come after the findViewById
		// above.
		this.setEnableScroll(getFinalProperty("enableScroll"));

		this.setEnableLoop(this.getFinalProperty("enableLoop"));
		this.setTipVisible(this.getFinalProperty("tipVisible"));

		String top = this.getFinalProperty("tipTop");
		String left = this.getFinalProperty("tipLeft");
		// Applies a tip position when either coordinate is given, and setTipPosition supplies a
		// default for the missing one. At this point the list is still empty, so the adapter and
		// dots it rebuilds are built again below.
		if (top != null || left != null) {
			this.setTipPosition(left, top);
		}
		// isRender is still false here, so add only grows the list and doesn't rebuild anything
		// per page.
		this.setPages(this.getFinalProperty("pages"));
		this.tipImage = getFinalProperty("tipImage");
		this.tipSelectedImage = getFinalProperty("tipSelectedImage");
		if (this.isTipVisible()) {
			init();
		}
		// isRender is set after the adapter exists, so the setSelectedIndex call that follows
		// moves the pager. An empty selectedIndex returns it to the start page.
		initPage();
		isRender = true;
		this.setSelectedIndex(getFinalProperty("selectedIndex"));
	}

	private void initPage() {
		// Looping needs at least three pages. With two pages and enableLoop true, the adapter is
		// still built without looping.
		if (list.size() < 3) {
			adapter = new MyPagerAdapter(this, list, false);
		} else {
			adapter = new MyPagerAdapter(this, list, enableLoop);
		}
		viewPager.setAdapter(adapter);
		viewPager.setNv(this);
		viewPager.setEnableScroll(enableScroll);
		viewPager.setOnPageChangeListener(this);
		Log4j.debug("viewpager", "选中页面：" + selectedIndex);
		// On the first build the position is left to render's setSelectedIndex call.
		if (!isFirst) {
			viewPager.setCurrentItem(adapter.getStartPageIndex(), false);
		}
	}

	@SuppressLint("NewApi")
	private void init() {
		// Old dots are removed first, so repeated calls never stack duplicates. When tips are
		// hidden, the group is left empty.
		group.removeAllViews();
		if (this.isTipVisible()) {
			if (layoutParams != null) {
				group.setLayoutParams(layoutParams);
			}
			imageList = new ArrayList<View>();
			// One dot per page, so imageList position i matches list position i.
			for (int i = 0; i < list.size(); i++) {
				imageView = new ImageView(context);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Margins are in pixels: 5 on the left and 5 on the right.
				lp.setMargins(5, 0, 5, 0);
				imageView.setLayoutParams(lp);
				imageList.add(imageView);
				setImageBackground(imageView, i, this.selectedIndex);
				group.addView(imageView);
			}
		}
	}

	public void setEnableLoop(String enableLoop) {
		// An empty value keeps the current setting. Any text other than "true" (in any case) turns
		// looping off.
		if (!Tools.isStrEmpty(enableLoop)) {
			this.enableLoop = Boolean.parseBoolean(enableLoop);
		}
	}

	@Override
	public void add(String page) {
		// A page object without slidePageUrl becomes a child widget model that is rendered now.
		// One with slidePageUrl becomes a ViewPageLayout that is registered by URL and loaded
		// later through loadPage.
		if (!Tools.isStrEmpty(page)) {
			try {
				View view;
				JSONObject json = JSONObject.parseObject(page);
				String slidePageUrl = json.getString("slidePageUrl");
				if (slidePageUrl == null) {
					BaseWidgetModel model = context.createUIModel(json, null);
					add(model);
					model.render();
					view = model.getNativeWidget();
					list.add(view);
				} else {
					ViewPageLayout layout = new ViewPageLayout(context, slidePageUrl);
					list.add(layout);
					String jsUrl = "/src" + ResourceManager.convertHtmlFileName(slidePageUrl);
					pageLayouts.put(jsUrl , layout);
					context.getAllUrls().add(jsUrl);
				}
				// Before render only the list grows. After render the adapter and tips are rebuilt
				// so the new page is shown at once. Invalid JSON is dropped with its stack trace.
				if (this.isRender) {
					initPage();
					init();
					viewPager.getAdapter().notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 
	 * @Description : 如果slidePage有这个对象，添加到指定的slidepage中
	 * @param params
	 */
	public void addPage(String params) {
		// The params object carries "index", a position in urlPages (load order), and "page", the
		// widget JSON. The rendered view is added inside that already loaded URL page.
		if (!Tools.isStrEmpty(params)) {
			try {
				JSONObject json = JSONObject.parseObject(params);
				int index = json.getIntValue("index");
				BaseWidgetModel model = context.createUIModel(json.getJSONObject("page"), null);
				add(model);
				model.render();
				View view = model.getNativeWidget();
				urlPages.get(index).addView(view);
				viewPager.getAdapter().notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void remove(String modelId) {
		// The argument is read as an integer position in `list`, not as a model id. A non-numeric
		// value throws NumberFormatException.
		list.remove(Integer.parseInt(modelId));
		initPage();
		init();

	}

	@Override
	public void removeAll() {
		Log4j.debug("viewpager", "清空所有page!");
		// Child models and page views are both cleared, and the rebuild then shows an empty pager
		// with no dots.
		super.getChildren().clear();
		list.clear();
		initPage();
		init();
	}

	public void setPages(String pages) {
		if (!Tools.isStrEmpty(pages)) {
			// The list is cleared only when a non-empty value is given. Each array element is
			// turned back into text and goes through add's rules. Invalid array text stops the
			// whole load after the clear.
			list.clear();
			try {
				JSONArray jsArray = JSONArray.parseArray(pages);
				Log4j.debug("viewpage", "下传page个数为：" + jsArray.size());
				for (int i = 0; i < jsArray.size(); i++) {
					add(jsArray.get(i).toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public ViewGroup.LayoutParams createLayoutParams(BaseWidgetModel child) {
		// Children are placed in the layout held by linearLayout, sized to wrap their content.
		this.setViewGroup(this.getLinearLayout());
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	public String getSelectedIndex() {
		return selectedIndex + "";
	}

	public void setSelectedIndex(String selectedIndex) {
		if (!Tools.isStrEmpty(selectedIndex)) {
			// Before render the value is only stored, for init and render to use.
			if (!isRender) {
				this.selectedIndex = Integer.parseInt(selectedIndex);
			} else {
				int currentItem = viewPager.getCurrentItem();
				int index = Integer.parseInt(selectedIndex);
				// If the pager is still at position 0 with looping on, it goes to the requested
				// index counted from the start page.
				if (currentItem == 0 && enableLoop) {
					viewPager.setCurrentItem(adapter.getStartPageIndex() + index, false);
				} else {
					// This branch sets the same position, so the result doesn't depend on
					// currentItem. For example, index 2 goes to getStartPageIndex()+2 without
					// animation.
					viewPager.setCurrentItem(adapter.getStartPageIndex() + index, false);
				}

			}
		} else {
			// An empty value resets to the start page. This reads the adapter, so it only works
			// after render.
			viewPager.setCurrentItem(adapter.getStartPageIndex(), false);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (list.size() != 0) {
			// Pager positions can exceed the page count when looping, so they are reduced modulo
			// the count. For example, position 7 with 3 pages gives page 1.
			oldSelectedIndex = position % list.size();
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (list.size() != 0) {
			int tempIndex = position % list.size();
			if (tipVisible) {
				setImageBackground(tempIndex);
			}
			this.selectedIndex = position % list.size();

			Log4j.debug("viewPager", "当前选中index:" + tempIndex);
			// When the last scrolled page equals the new one, the previous page is inferred. The
			// first selection of page 0 keeps 0 and clears isFirst. Otherwise the page after it is
			// used: with 3 pages and page 2 selected, the previous page becomes 0.
			if (oldSelectedIndex == tempIndex) {
				if (isFirst && oldSelectedIndex == 0) {
					isFirst = false;
					oldSelectedIndex = 0;
				} else {
					oldSelectedIndex = (oldSelectedIndex + 1) % list.size();
				}
			}
			// When tagged "inTab", the parent is treated as a NativeTab and told the previous and
			// new index.
			if ("inTab".equals(this.getTag())) {
				NativeTab tab = (NativeTab) this.getParent();
				tab.switchItem(oldSelectedIndex, this.selectedIndex);
			}
			// The script global is updated before the onChange callback, which receives the
			// previous and the new page index.
			this.getContext().getJavascriptEngine().evaluate("Emp.SlidePageSelectedIndex=" + tempIndex);
			EventManager.callBack(this.getContext(), getModelId() + "onChange",
					oldSelectedIndex, tempIndex);
		}
	}

	private void setImageBackground(int selectItems) {
		for (int i = 0; i < imageList.size(); i++) {
			setImageBackground(imageList.get(i), i, selectItems);
		}
	}

	private void setImageBackground(View imageView, int i, int selectItems) {

		// The selected dot uses tipSelectedImage through the image cache when it is non-empty,
		// else the "page_focused" drawable. The other dots use tipImage or "page_unfocused".
		if (i == selectItems) {
			if (tipSelectedImage != null && !"".equals(tipSelectedImage)) {
				ImageUtil.getIImageCache().setViewsBackGround(imageView, tipSelectedImage);
			} else {
				imageView.setBackgroundResource(ResourceUtil.getDrawableId(context, "page_focused"));
			}
		} else {
			if (tipImage != null && !"".equals(tipImage)) {
				ImageUtil.getIImageCache().setViewsBackGround(imageView, tipImage);
			} else {
				imageView.setBackgroundResource(ResourceUtil.getDrawableId(context, "page_unfocused"));
			}
		}
	}

	public boolean isTipVisible() {
		return tipVisible;
	}

	public void setTipVisible(String tipVisible) {
		if (!Tools.isStrEmpty(tipVisible)) {
			// After render, an actual change rebuilds the dots. The field is set first because
			// init reads it.
			if (this.isRender && this.tipVisible != Boolean.parseBoolean(tipVisible)) {
				this.tipVisible = Boolean.parseBoolean(tipVisible);
				init();
			}
			this.tipVisible = Boolean.parseBoolean(tipVisible);
		}
	}

	public void setTipPosition(String left, String top) {
		// Each call replaces the previous params. With no left value the dots are centred
		// horizontally, and top defaults to 30 dip.
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (left == null || "".equals(left)) {
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		} else {
			layoutParams.leftMargin = Tools.dip2px(context, left);

		}
		if (top == null || "".equals(top)) {
			layoutParams.topMargin = Tools.dip2px(context, "30");
		} else {
			layoutParams.topMargin = Tools.dip2px(context, top);
		}
		// Rebuilding needs the pager and group from render's lookups, so this can only run after
		// they are found.
		initPage();
		init();
	}

	public void setEnableScroll(String enableScroll) {
		if (!Tools.isStrEmpty(enableScroll)) {
			// The value is stored for later initPage calls and also passed to the pager now, so
			// the pager must already be looked up.
			this.enableScroll = Boolean.parseBoolean(enableScroll);
			viewPager.setEnableScroll(Boolean.valueOf(enableScroll));
		}
	}

	public LinearLayout getLinearLayout() {
		return linearLayout;
	}

	public void setLinearLayout(LinearLayout linearLayout) {
		this.linearLayout = linearLayout;
	}

	public void loadFile(String params) {
		// The "url" is resolved to a resource path and converted name. If no file exists there,
		// the asset path is used instead.
		if (!Tools.isStrEmpty(params)) {
			try {
				JSONObject json = JSONObject.parseObject(params);
				String file = json.getString("url");
				file = ResourceManager.getResourcePathFromSrc(file);
				file = ResourceManager.convertHtmlFileName(file);
				if (!FileUtil.isFileExist(file)) {
					file = ResourceManager.convertToAssetPath(file);
				}
				StringBuffer buffer = new StringBuffer();
				// The script runs inside an anonymous function with a local Emp that shadows
				// window.Emp and holds a new page of its own. Emp.page.isInclude is set on the
				// outer page first.
				buffer.append("Emp.page.isInclude=true;new function (){"); // 在匿名函数中执行被加载的脚本
				buffer.append("var Emp ={};");
				// Only a shallow copy: the local Emp shares every property value with window.Emp
				// until Emp.page is replaced just below.
				buffer.append("for(var a in window.Emp) Emp[a] = window.Emp[a];"); // 复制window.Emp的属性
				buffer.append("Emp.page = new Emp.Page({");
				buffer.append("\tlayout : 'VBox',");
				buffer.append("\twidth : Emp.ViewSize.FillParent,");
				buffer.append("\theight : Emp.ViewSize.FillParent,");
				buffer.append("\thasNav : false,");
				buffer.append("\ttag : 'page'");
				buffer.append("}); ");
				// During an include, window.Emp.page is swapped to the local page around the
				// bridge call and then restored.
				buffer.append("Emp.includeFile = function(filePath) {"); // include时临时把window.Emp.page换成当前page
				buffer.append("var temp = window.Emp.page;");
				buffer.append("window.Emp.page= Emp.page;");
				buffer.append("empBridge.includeFile(filePath);");
				buffer.append("window.Emp.page=temp;");
				buffer.append("};");
				buffer.append("Emp.page.isRender=true;");
				// Navigation from the loaded page first pushes its model id onto
				// window.Emp.SlidePageId, then delegates to the outer page.
				buffer.append("Emp.page.goTo=function(url, params, isInTab, isDestroySelf){");
				buffer.append("\twindow.Emp.SlidePageId.push(Emp.page.modelId);");
				buffer.append("\twindow.Emp.page.goTo(url, params, isInTab, isDestroySelf);");
				buffer.append("};");

				buffer.append("Emp.Form = Emp.extend(Emp.Component, {");
				buffer.append("\tinit : function(params) {");
				buffer.append("\tEmp.Form.superclass.init.call(this, params);");
				buffer.append("\tthis.content.constructionInfo = {");
				buffer.append("\t\ttype : 'baseui',");
				buffer.append("\t\tmodel : 'NativeForm'");
				buffer.append("\t};");
				buffer.append("\tthis.ajax = null;");
				buffer.append("\tthis.action = null;");
				buffer.append("},");
				buffer.append("setAction : function(action) {");
				buffer.append("\tthis.action = action;");
				buffer.append("},");
				buffer.append("submit : function(success, failure) {");
				buffer.append("\tEmp.formKeyValue.length=0;");
				buffer.append("\tEmp.page.getKeyValueByName();");
				buffer.append("\tthis.ajax = new Emp.Ajax();");
				buffer.append("\tthis.ajax.addParams(util.jsonToString(Emp.formKeyValue));");
				buffer.append("\tthis.ajax.setAction(this.action);");
				buffer.append("\tthis.ajax.submit(success, failure);");
				buffer.append("}");
				buffer.append("});");
				buffer.append("$M=Emp;");
				// In the loaded script, "Emp.page.render();" is rewritten to
				// "Emp.page.setRender();" before it is appended.
				String temp = new String(FileUtil.read(file)).replace("Emp.page.render();", "Emp.page.setRender();");
				buffer.append(temp);
				// After the script runs, the local page becomes window.Emp.page and is marked
				// rendered and no longer included.
				buffer.append("window.Emp.page=Emp.page;Emp.page.isRender=true;Emp.page.isInclude=false;}();");
				context.getJavascriptEngine().evaluate(buffer.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public StringBuffer checkHasIncludeFile(String jsString) {
		StringBuffer myStrBuf = new StringBuffer();
		// Comments are stripped before searching, so a commented-out include is skipped. The
		// line-comment pattern only matches up to a newline, so a comment on a final line with no
		// newline stays.
		String withoutBlockComments = jsString.replaceAll("/\\*{1,2}[\\s\\S]*?\\*/", "");
		String withoutComments = withoutBlockComments.replaceAll("//[\\s\\S]*?\n", "");
		if (withoutComments.indexOf("$M.includeFile") != -1) {
			// For example, $M.includeFile('a.js'); captures a.js. The group is greedy, so two
			// includes on one line are captured as one span.
			Pattern p = Pattern.compile("\\$M\\.includeFile\\([\"'](.*)['\"]\\);");
			Matcher m = p.matcher(withoutComments);
			// Each includeFile match is loaded, in the order the script gives them.
			while (m.find()) {
				String includePath = m.group(1);
				String file = ResourceManager.getResourcePathFromSrc(includePath);
				file = ResourceManager.convertHtmlFileName(file);
				if (!FileUtil.isFileExist(file)) {
					file = ResourceManager.convertToAssetPath(file);
				}
				String temp = new String(FileUtil.read(file)).replace("Emp.page.render();", "Emp.page.setRender();");
				// Each included file is processed the same way, and its text is placed before the
				// including script.
				myStrBuf.append(checkHasIncludeFile(temp));
			}
			// This works on the original text: each "$M.includeFile" token becomes "//", which
			// comments out the rest of its line.
			myStrBuf.append(jsString.replace("$M.includeFile", "//").replace("Emp.page.render();",
					"Emp.page.setRender();"));
		} else {
			myStrBuf.append(jsString.replace("Emp.page.render();", "Emp.page.setRender();"));
		}
		return myStrBuf;
	}

	/**
	 * 
	 * @Description : 每个page(ViewPageLayout)第一次加载时，触发该回调
	 * @param container
	 */
	public void loadPage(ViewPageLayout container) {
		// Null or already loaded pages are ignored. On first load the page is appended to
		// urlPages, so its callback index is its load order: the third URL page loaded gets 2.
		if (container != null && !container.isLoaded()) {
			urlPages.add(container);
			container.setLoaded(true);
			String jsUrl = "/src" + ResourceManager.convertHtmlFileName(container.file);
			// Sets the parent URL, in the same "/src" form used as pageLayouts keys, before the
			// script callback runs.
			context.setParentUrl(jsUrl);
			EventManager.callBack(getContext(), getModelId() + "onLoadPage",
					urlPages.size() - 1, container.getFile());
		}
	}

	public void refreshPage(ViewPageLayout container) {
		// A page not seen before goes through loadPage. A known page repeats the onLoadPage
		// callback with its existing index.
		int index = urlPages.indexOf(container);
		if (index == -1) { // 尚未加载过该page
			loadPage(container);
		} else {
			String jsUrl = "/src" + ResourceManager.convertHtmlFileName(container.file);
			context.setParentUrl(jsUrl);
			EventManager.callBack(getContext(), getModelId() + "onLoadPage", index,
					container.getFile());
		}
	}

	/**
	 * 
	 * @Description : 预加载指定位置的page
	 * @param i
	 */
	public void preLoad(final int i) {
		// Out-of-range positions and widget pages are ignored, so only URL pages are loaded.
		if (i < list.size() && i >= 0) {
			View v = list.get(i);
			if (v instanceof ViewPageLayout) {
				loadPage((ViewPageLayout) v);
			}
		}
	}

	/**
	 * 
	 * @Description : 接收刷新通知并刷新对应page的广播接收器
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String refreshUrl = intent.getStringExtra("url");
			if (Log.isDebug())
				Log.d("refresh", "在viewpager 中收到刷新通知,要刷新url为：" + refreshUrl);
			// An unregistered URL gives null. refreshPage then finds no index and calls
			// loadPage(null), which does nothing.
			ViewPageLayout layout = pageLayouts.get(refreshUrl);
			refreshPage(layout);
		}
	}

}
