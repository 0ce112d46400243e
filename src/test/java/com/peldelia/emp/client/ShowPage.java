/*
 * Builds a start intent from files named by system properties and runs BaseActivity through
 * Robolectric. It then walks the content view depth-first and prints one line per view. A missing
 * -Dpage fails the run, because Paths.get gets null.
 */
package com.peldelia.emp.client;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldelia.emp.client.core.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's part of the start: launches BaseActivity with the page file named by -Dpage (and its
 * script, -Dscript, when there is one) and prints the view tree it shows.
 * Run: mvn -q test -Dtest=ShowPage -Dpage=FILE [-Dscript=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class ShowPage {

    @Test
    public void show() throws Exception {
        // Files are read whole as UTF-8, and the page text goes into the "page" extra unchanged.
        Intent intent = new Intent().putExtra("page", read(System.getProperty("page")));
        if (System.getProperty("script") != null) {
            intent.putExtra("script", read(System.getProperty("script")));
        }
        // setup() runs create, start, postCreate, resume and visible, so the tree printed is the
        // one on screen after start-up.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    private static void print(View view, String indent) {
        // Views without an id print no "#name"; getResourceEntryName would throw for NO_ID.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // GONE is the only case left after VISIBLE and INVISIBLE.
        String visibility = view.getVisibility() == View.VISIBLE ? "visible"
                : view.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
        // Example line at depth one: "  android.widget.TextView #label "Hello" visible", with two
        // more spaces for each level.
        System.out.println(indent + view.getClass().getName() + (id.isEmpty() ? "" : " #" + id) + text + " " + visibility);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are printed in index order, each indented two spaces deeper than its
                // parent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
