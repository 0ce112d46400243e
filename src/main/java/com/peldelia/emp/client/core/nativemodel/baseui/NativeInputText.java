/*
 * A text input widget whose value lives in its EditText rather than in the property map. render
 * copies the "value" property in once, and after that reads and writes go to the view.
 */
package com.peldelia.emp.client.core.nativemodel.baseui;

import android.widget.EditText;

import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.nativemodel.BaseWidgetModel;

/**
 * Text input widget: an EditText showing its value.
 */
public class NativeInputText extends BaseWidgetModel {

    private static final long serialVersionUID = 1L;

    public NativeInputText(BaseActivity context) {
        super(context);
    }

    @Override
    public void creatUi() {
        setNativeWidget(new EditText(context));
    }

    @Override
    public void render() {
        super.render();
        setValue(getProperty("value"));
    }

    @Override
    public void setValue(String value) {
        ((EditText) getNativeWidget()).setText(value);
    }

    @Override
    public String getValue() {
        // Returns what the user has typed, which can differ from the "value" property that was
        // rendered.
        return ((EditText) getNativeWidget()).getText().toString();
    }
}
