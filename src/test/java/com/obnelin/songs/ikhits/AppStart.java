/*
 * Boots the app in the Robolectric Host with native graphics and starts the launcher activity the
 * package manager reports. It then lays the window out at a fixed 720x1280 and prints an indented
 * outline of the visible texts, described images and lists to standard output. Finally it draws
 * the window into a bitmap saved as PNG.
 */
package com.obnelin.songs.ikhits;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: the launcher activity the manifest names, its services run by the
 * Host. Prints what the screen shows and writes target/screenshot.png. Not one of the tests: run it
 * with mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The activity class comes from the launch intent's component and is loaded by name, so
        // the launcher screen is not named in this code.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() drives the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Runs the work the activity queued while starting before the screen is read.
        host.pump();
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out explicitly to the screenshot size, so print and
        // draw see real bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("Screen: " + activity.getClass().getName() + ", title: " + activity.getTitle());
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first. An invisible or gone view is skipped together with its
     * whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id print with an empty name.
        String name = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
        // A TextView with text is reported as text before the ImageView check, and an ImageView
        // needs a content description to be reported as a button.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text " + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println(indent + "button " + name + ": " + view.getContentDescription());
        } else if (view instanceof RecyclerView) {
            System.out.println(indent + "list " + name + ":");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of a RecyclerView get "  row " appended to the indent, so a list nested
                // in a row prints as "  row   row ".
                print(((ViewGroup) view).getChildAt(i), view instanceof RecyclerView ? indent + "  row " : indent);
            }
        }
    }
}
