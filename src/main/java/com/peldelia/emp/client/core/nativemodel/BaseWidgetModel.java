/*
 * Base of the native widgets: a string property map filled from the page description, plus a
 * native view and layout params. The view and params are transient, so only the properties, id,
 * type and parent survive serialization. Subclasses build the view in creatUi and extend render.
 * render here must run after creatUi because it uses the view directly.
 */
package com.peldelia.emp.client.core.nativemodel;

import android.view.View;
import android.view.ViewGroup;

import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.uitl.ImageUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A widget built from a page's JSON description: its properties, its native view and the
 * activity it lives in. BaseActivity.createUIModel makes one, creatUi() builds its view and
 * render() applies its properties.
 */
public class BaseWidgetModel implements Serializable {

    private static final long serialVersionUID = 1L;

    protected transient BaseActivity context;
    protected String modelId;
    private String type;
    /**
     * Values are kept as text, and setOpacity parses "opacity" only when render applies it.
     */
    private final Map<String, String> properties = new HashMap<String, String>();
    private transient View nativeWidget;
    private transient ViewGroup.LayoutParams layoutParams;
    /**
     * Not transient, so serializing a child also serializes its parent and, through the parent's
     * children list, the whole tree.
     */
    private BaseWidgetModel parent;

    public BaseWidgetModel() {
    }

    public BaseWidgetModel(BaseActivity context) {
        this.context = context;
    }

    /** Builds the native view. */
    public void creatUi() {
    }

    /** Applies the layout params and the opacity to the native view. */
    public void render() {
        if (layoutParams != null) {
            // Params come from a container's add. A widget rendered outside a container keeps
            // whatever params its view already has.
            nativeWidget.setLayoutParams(layoutParams);
        }
        setOpacity(getProperty("opacity"));
    }

    public void setValue(String value) {
        setProperty("value", value);
    }

    public String getValue() {
        return getProperty("value");
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Here it is the same as getProperty. NativeTab reads its "items" and "children" through this
     * method.
     */
    public String getFinalProperty(String name) {
        return getProperty(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public void setNativeWidget(View nativeWidget) {
        this.nativeWidget = nativeWidget;
    }

    public View getNativeWidget() {
        return nativeWidget;
    }

    public BaseActivity getContext() {
        return context;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
    }

    /** Opacity from 0 (clear) to 1 (opaque). */
    public void setOpacity(String opacity) {
        if (opacity != null) {
            // Float.parseFloat throws NumberFormatException for text that is not a number. For
            // example, "0.5" draws the view half transparent.
            nativeWidget.setAlpha(Float.parseFloat(opacity));
        }
    }

    public void setBackgroundImage(String path) {
        if (path != null) {
            // A null path leaves the current background unchanged.
            nativeWidget.setBackground(ImageUtil.bitmap2Drawable(ImageUtil.getBitmapFromSrc(path)));
        }
    }

    public String getTag() {
        return getProperty("tag");
    }

    public BaseWidgetModel getParent() {
        return parent;
    }

    public void setParent(BaseWidgetModel parent) {
        this.parent = parent;
    }
}
