/*
 * Builds a native nested-scroll widget from JSON property strings and places it in an
 * EmpNestedScrollContainer, which is created once in the constructor. creatUi registers the
 * container as the native widget and forwards its scroll-percent changes to a script callback.
 * render reads the head, body, maxScrollY, nav, navBackgroundColor and footer properties, turns
 * each JSON description into a rendered child view, and places the views in the container before
 * calling the base render. A description that is empty or not valid JSON leaves its section out,
 * because the helpers then return null.
 */
package com.peldelia.emp.client.core.nativemodel.mydefined.nestscrollview;

import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.component.EventManager;
import com.peldelia.emp.client.core.nativemodel.BaseWidgetModel;
import com.peldelia.emp.client.uitl.Tools;

/**
 * @description emp嵌套滚动视图
 */
public class NativeNestScrollView extends BaseWidgetModel {

    /** 序列化 */
    private static final long serialVersionUID = -7349626959563241132L;
    
    /** 嵌套滚动视图容器 */
    private EmpNestedScrollContainer container;
    
    /**
     * @description 构造方法
     * @param context EMP上下文
     */
    public NativeNestScrollView(BaseActivity context) {
        super(context);
        container = new EmpNestedScrollContainer(context);
        setType("emp-nestedScroll");
    }

    @Override
    public void creatUi() {
        // The event name is the model id followed by "onTrickyScroll", so each widget instance
        // gets its own callback key; the percent comes straight from the container.
        container.setOnNestedScrollChangeListener(new EmpNestedScrollContainer.OnNestedScrollChangeListener() {
            
            @Override
            public void nestedScrollChanged(float percent) {
                /** JS中设置的事件回调 */
                EventManager.callBack(getContext(), 
                        getModelId() + "onTrickyScroll", percent);
            }
        });
        setNativeWidget(container);
    }

    @Override
    public void render() {
        
        // 设置可能出现冲突手势的视图(head＋body)
        setScrollArea(getFinalProperty("head"),getFinalProperty("body"),
                getFinalProperty("maxScrollY"));
        
        // 设置顶
        setNav(getFinalProperty("nav"),getFinalProperty("navBackgroundColor"));
        
        // 设置底
        setFooter(getFinalProperty("footer"));
        
        super.render();
    }
    
    /**
     * @description 设置可能出现手势冲突的两个视图head和body
     * @param headDesc head视图描述(JSON格式)
     * @param bodyDesc body视图描述(JSON格式)
     * @param maxScrollHeight 最大滚动高度 
     */
    private void setScrollArea(String headDesc, String bodyDesc, String maxScrollHeight) {
        // 嵌套滚动视图
        EmpNestedScrollView nsv = new EmpNestedScrollView(context);
        
        // 嵌套滚动视图里面的视图
        BaseWidgetModel headModel = getUIModel(headDesc);
        BaseWidgetModel bodyModel = getUIModel(bodyDesc);
        
        // 获取视图
        View head = getNativeView(headModel);
        View body = getNativeView(bodyModel);
        
        // Head is added before body, and EmpNestedScrollView's one-argument constructor makes it
        // vertical, so head sits above body; its scroll is later clamped between 0 and maxScrollY.
        if (head != null) {
            nsv.addView(head);
        }
        if (body != null) {
            nsv.addView(body);
        }
        
        // 设置嵌套视图的最大滚动高度
        nsv.setMaxScrollY(maxScrollHeight);
        
        // 设置对应的视图
        container.setScrollArea(nsv);
    }
    
    /**
     * @description 设置导航区(title)
     * @param nav 导航区描述(JSON格式)
     * @param backgroundColor 导航区背景色
     */
    private void setNav(String nav, String backgroundColor) {
        BaseWidgetModel model = getUIModel(nav);
        View v = getNativeView(model);
        if (v != null) {
            container.setNav(v, backgroundColor);
        }
    }

    /**
     * @description 设置底部(footer)
     * @param footer 底部描述(JSON格式)
     */
    private void setFooter(String footer) {
        // Same pattern as setNav: an empty or unparsable footer description gives a null view and
        // the footer is not set.
        BaseWidgetModel model = getUIModel(footer);
        View v = getNativeView(model);
        if (v != null) {
            container.setFooter(v);
        }
    }
    
    /**
     * @description 把UI描述转变成UI模型.
     * @param uiDesc JSON格式描述的视图
     * @return 视图模型
     */
    private BaseWidgetModel getUIModel(String uiDesc) {
        // Empty descriptions short-circuit to null, so optional sections such as nav or footer can
        // simply be omitted.
        if (Tools.isStrEmpty(uiDesc)) { return null; }
        JSONObject obj;
        BaseWidgetModel model = null;
        // Only a JSONException is caught here; on a parse failure model stays null and the caller
        // skips the section.
        try {
            obj = JSONObject.parseObject(uiDesc);
            model = context.createUIModel(obj);
        } catch (JSONException e) {
        }
        return model;
    }
    
    /**
     * @description 渲染UI模型并返回其UI组件。
     * @param model UI组件对象
     * @return UI组件
     */
    private View getNativeView(BaseWidgetModel model) {
        LinearLayout.LayoutParams params;
        View view = null;
        // A null model gives a null view, so callers only need to check the returned view.
        if (model != null) {
            // 默认让子节点的宽度充满，高度根据文本自适应
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            model.setLayoutParams(params);
            model.render();
            view = model.getNativeWidget();
        }
        return view;
    }
}
