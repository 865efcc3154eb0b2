/*
 * Runs the app the way a launcher would and reports what it draws. It applies optional resource
 * qualifiers from a system property, binds the service through Host, resolves the launcher
 * activity through the package manager and builds it, then lays the window out at a fixed 1080 by
 * 2400 pixel size. Visible non-empty texts are gathered, printed and checked for "Send logs", and
 * the drawn window is written as a PNG whose path is printed.
 */
package com.syterex.assistantTrigger;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity inside the
 * application. Prints the texts the screen shows and writes target/screenshot.png.
 * {@code -Dqualifiers=night} starts it in the dark theme.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Qualifiers are set before any activity is built, since its resources are resolved with
        // them.
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        // Bound before launch so the activity's bind is answered with the service's binder.
        Host.bindService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; an empty result makes get(0) throw, so the manifest must declare
        // a launcher activity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to 1080 by 2400 px whatever the configured screen,
        // and layout puts it at the origin; both must happen before texts are collected or the
        // view is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        for (String t : texts) {
            System.out.println(t);
        }
        Bitmap bitmap = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888);
        // With NATIVE graphics mode the view tree draws real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; if the target directory is
        // missing the stream constructor throws.
        File out = new File("target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        assertTrue(texts.contains("Send logs"));
    }

    /**
     * Unlike Host.texts, prunes the whole subtree of any view that is not VISIBLE and leaves out
     * empty texts; order is depth first, parent before children.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
