/*
 * Keeps a widget's children in order and mirrors them in a view group. add builds or takes a
 * child, sets its parent and layout params, and adds its native view. remove and removeAll keep
 * the list and the group in step. Subclasses change the group or the params by overriding creatUi
 * or createLayoutParams.
 */
package com.peldelia.emp.client.core.nativemodel;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.core.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A widget that holds child widgets: each child's view goes into its view group, one under
 * another unless a subclass lays them out itself.
 */
public class BaseContainerUIModel extends BaseWidgetModel {

    private static final long serialVersionUID = 1L;

    private final List<BaseWidgetModel> children = new ArrayList<BaseWidgetModel>();
    /**
     * Transient like the views themselves. Children added while it is null are only listed, and
     * this class never adds their views to the group later.
     */
    private transient ViewGroup viewGroup;

    public BaseContainerUIModel(BaseActivity context) {
        super(context);
    }

    /** Builds a vertical layout that is both the native view and the children's group. */
    @Override
    public void creatUi() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        setNativeWidget(layout);
        setViewGroup(layout);
    }

    /** Builds the widget a JSON description names as a child, renders it and shows it. */
    public void add(String json) {
        // The child is added before it renders, so its layout params are already set when render
        // applies them to its view.
        BaseWidgetModel model = context.createUIModel(JSONObject.parseObject(json), this);
        add(model);
        model.render();
    }

    /** Takes the child in; its view joins the view group when there is one. */
    public void add(BaseWidgetModel child) {
        // When there is a view group, the child's creatUi must already have run, because its
        // native view is added to the group as it is.
        children.add(child);
        child.setParent(this);
        ViewGroup.LayoutParams params = createLayoutParams(child);
        child.setLayoutParams(params);
        if (viewGroup != null) {
            viewGroup.addView(child.getNativeWidget(), params);
        }
    }

    /** Drops the child of that model id and its view. */
    public void remove(String modelId) {
        // The loop runs over a copy, so removing from children does not break it. Every child with
        // that id is dropped, not just the first one.
        for (BaseWidgetModel child : new ArrayList<BaseWidgetModel>(children)) {
            if (modelId.equals(child.getModelId())) {
                children.remove(child);
                if (viewGroup != null) {
                    viewGroup.removeView(child.getNativeWidget());
                }
            }
        }
    }

    public void removeAll() {
        children.clear();
        if (viewGroup != null) {
            viewGroup.removeAllViews();
        }
    }

    /** The layout params of a child's view in the view group. */
    public ViewGroup.LayoutParams createLayoutParams(BaseWidgetModel child) {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public List<BaseWidgetModel> getChildren() {
        return children;
    }

    public void setViewGroup(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }
}
