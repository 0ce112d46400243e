/*
 * Holds a view and its layout params, then creates dialogs that show them. The theme is looked up
 * by style name at create time.
 */
package com.peldelia.emp.client.core.nativemodel.other;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.peldelia.emp.client.core.BaseActivity;

/**
 * Builds a dialog that shows one view, themed with a style named in the app's resources.
 */
public class MyDialog {

    private final BaseActivity context;
    private View view;
    private ViewGroup.LayoutParams layoutParams;

    public MyDialog(BaseActivity context) {
        this.context = context;
    }

    /** The view the dialog shows, laid out with layoutParams. */
    public void setView(View view, String styleName, ViewGroup.LayoutParams layoutParams) {
        this.view = view;
        this.layoutParams = layoutParams;
    }

    /** A new dialog themed with style styleName, showing the view. */
    public Dialog create(String styleName) {
        // getIdentifier gives 0 for an unknown style name, and Dialog then falls back to the
        // context's default dialog theme.
        int theme = context.getResources().getIdentifier(styleName, "style", context.getPackageName());
        Dialog dialog = new Dialog(context, theme);
        // setView must run first, since the view and params are used as they are.
        dialog.setContentView(view, layoutParams);
        return dialog;
    }
}
