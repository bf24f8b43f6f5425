/*
 * Runs the app from its launcher entry and records what appears first. It resolves the launcher
 * activity through the package manager and builds it with that same intent. It then gives the
 * looper 2.5 seconds before printing the visible texts and drawing the window into a PNG.
 */
package com.telrevan.android.newscut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import newsapi.NewsApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users would, on Robolectric, its host here: the news API stand-in on its
 * sample data, then the launcher activity until the splash is over. Prints the texts on screen and
 * writes target/start-screen.png. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Port 0 lets the system pick a free port. The property is set before any activity is
        // built, since the app reads the address from it.
        NewsApiStub stub = new NewsApiStub(new File("stubs/sample-articles.json"), 0);
        System.setProperty("newscut.api", "http://127.0.0.1:" + stub.getPort());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity in this package that answers MAIN with the LAUNCHER category,
        // so the manifest decides what starts.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name), main).setup().get();
        // 2.5 seconds is longer than the 2.1 seconds SplashActivityTest waits for the splash to
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        for (View view : NewsTestBase.views(screen, true)) {
            // Keeps only text that is actually on screen: shown, partly inside the window, and not
            // empty.
            if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
                    && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
        }
        // The bitmap takes the decor view's size. A view that had not been laid out would have
        // zero size, and createBitmap throws on zero.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
        stub.stop();
    }
}
