/*
 * Builds the whole page in onCreate: a vertical LinearLayout inside a ScrollView, filled with
 * widget models made by reflection from JSON. The activity owns the one JS engine all its widgets
 * share. It forwards its lifecycle as "activityEvent" broadcasts, permission results to the camera
 * widget and activity results to cordova. createUIModel is the single place widgets are made, so
 * it is also where named widgets enter the engine's scope and where the camera widget is
 * remembered.
 */
package com.peldelia.emp.client.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.core.cameraview.NativeCameraView;
import com.peldelia.emp.client.core.javascriptEngine.IJavascriptEngine;
import com.peldelia.emp.client.core.javascriptEngine.RhinoJavascriptEngine;
import com.peldelia.emp.client.core.nativemodel.BaseWidgetModel;
import com.peldelia.emp.client.core.nativemodel.mydefined.nestscrollview.NativeNestScrollView;
import com.peldelia.emp.client.core.nativemodel.mydefined.tab.NativeTab;
import com.peldelia.emp.client.core.nativemodel.mydefined.viewpager.NativeViewPager;

import org.apache.cordova.CordovaInterfaceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The launcher activity: shows the page described by its intent's "page" extra (a JSON array of
 * widget descriptions), one widget under another, and runs the page's scripts in its JS engine:
 * first its own (the "script" extra), then, by name, each widget reaches the script.
 */
public class BaseActivity extends Activity {

    /**
     * Joined with type and model: type "mydefined.tab" and model "NativeTab" give
     * com.peldelia.emp.client.core.nativemodel.mydefined.tab.NativeTab.
     */
    private static final String NATIVE_MODEL_PACKAGE = "com.peldelia.emp.client.core.nativemodel.";

    /**
     * Filled by callers through getReceiverList; onDestroy unregisters every entry, so each one
     * must already be registered with this activity, or unregisterReceiver throws
     * IllegalArgumentException.
     */
    private final List<BroadcastReceiver> receiverList = new ArrayList<BroadcastReceiver>();
    private final List<String> allUrls = new ArrayList<String>();
    private String parentUrl;
    /**
     * Set before any widget is made, because createUIModel puts named widgets into it.
     */
    private IJavascriptEngine javascriptEngine;
    /** The Cordova side of a web widget on this page; it gets the results its plugins asked for. */
    public CordovaInterfaceImpl cordova;
    /** The page shows itself as an activity: its camera reopens on resume. */
    public boolean selfIsActivity = true;
    /** The camera widget of the page, handed the permission results. */
    private NativeCameraView cameraView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        javascriptEngine = new RhinoJavascriptEngine(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        String script = getIntent().getStringExtra("script");
        if (script != null) {
            // The page script runs before any widget exists: functions it defines are ready for
            // widget callbacks, but widget names are not yet in scope, so its top-level code
            // cannot use them.
            javascriptEngine.evaluate(script);
        }
        String page = getIntent().getStringExtra("page");
        if (page != null) {
            JSONArray widgets = JSONArray.parseArray(page);
            for (int i = 0; i < widgets.size(); i++) {
                // One element per top-level widget, hence a null parent; the two-argument
                // createUIModel takes a parent for nested widgets.
                BaseWidgetModel model = createUIModel(widgets.getJSONObject(i));
                // createUIModel has already run creatUi; render is left to the caller and must
                // happen before the view is added.
                model.render();
                // A pager, a tab (which holds a pager) or a nested scroll view shares the height the other widgets leave.
                boolean fills = model instanceof NativeViewPager || model instanceof NativeNestScrollView || model instanceof NativeTab;
                // A weight of 1 with WRAP_CONTENT height shares the leftover height among the
                // filling widgets: two of them with 600px left over get 300px each on top of their
                // own height.
                layout.addView(model.getNativeWidget(), new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, fills ? 1 : 0));
            }
        }
        ScrollView scrollView = new ScrollView(this);
        // The page gets at least the screen's height, for the pagers and nested scroll views to share.
        scrollView.setFillViewport(true);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendActivityEvent("onResume");
    }

    @Override
    protected void onPause() {
        sendActivityEvent("onPause");
        super.onPause();
    }

    /** Tells the widgets listening for "activityEvent" (the camera) of this activity's lifecycle. */
    private void sendActivityEvent(String eventType) {
        // sendBroadcast is asynchronous, so receivers handle the event after this method has
        // returned.
        sendBroadcast(new Intent("activityEvent").putExtra("eventType", eventType));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Null when the page has no camera widget; with several, only the last one created gets
        // the results.
        if (cameraView != null) {
            cameraView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        sendActivityEvent("onDestroy");
        for (BroadcastReceiver receiver : receiverList) {
            unregisterReceiver(receiver);
        }
        receiverList.clear();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (cordova != null) {
            // Only set when the page has a web widget; otherwise results go to super alone.
            cordova.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public BaseWidgetModel createUIModel(JSONObject json) {
        // Top-level widget, so the parent is null.
        return createUIModel(json, null);
    }

    /**
     * Makes the widget a description names and builds its view; the caller renders it.
     * "constructionInfo" {type, model} names the class in core.nativemodel, or model alone its
     * full name; the other keys are its properties, "modelId" its name in callbacks.
     */
    public BaseWidgetModel createUIModel(JSONObject json, BaseWidgetModel parent) {
        // constructionInfo is required; without it the next line throws NullPointerException.
        JSONObject info = json.getJSONObject("constructionInfo");
        String type = info.getString("type");
        String model = info.getString("model");
        // With type null, model must be a fully qualified class name and is used unchanged.
        String className = type == null ? model : NATIVE_MODEL_PACKAGE + type + "." + model;
        BaseWidgetModel widget;
        try {
            // The class needs a public constructor taking BaseActivity. A missing class, a missing
            // constructor or a failing constructor all become IllegalArgumentException; a class
            // that is not a BaseWidgetModel throws ClassCastException instead.
            widget = (BaseWidgetModel) Class.forName(className)
                    .getConstructor(BaseActivity.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no widget " + className, e);
        }
        // Every other key, modelId included, is passed as a string; nested objects and arrays
        // arrive as their JSON text and null values are skipped. Properties are all set before
        // creatUi runs, so it sees the full set.
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            if (!"constructionInfo".equals(entry.getKey()) && entry.getValue() != null) {
                widget.setProperty(entry.getKey(), entry.getValue().toString());
            }
        }
        String modelId = json.getString("modelId");
        widget.setModelId(modelId);
        if (modelId != null) {
            // Named widgets become script globals under their id; a repeated id replaces the
            // earlier widget in scope.
            javascriptEngine.put(modelId, widget);
        }
        // The parent is set before creatUi, so the UI build can read it.
        widget.setParent(parent);
        widget.creatUi();
        if (widget instanceof NativeCameraView) {
            cameraView = (NativeCameraView) widget;
        }
        return widget;
    }

    public List<BroadcastReceiver> getReceiverList() {
        return receiverList;
    }

    public IJavascriptEngine getJavascriptEngine() {
        return javascriptEngine;
    }

    /** The script urls of the pages loaded into this one. */
    public List<String> getAllUrls() {
        return allUrls;
    }

    public void setParentUrl(String parentUrl) {
        this.parentUrl = parentUrl;
    }
}
