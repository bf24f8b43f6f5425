package com.telrevan.android.newscut;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrevan.android.newscut.api.NewsManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import newsapi.NewsApiStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the news API stand-in once for the whole run (the app reads its address once), gives
 * every test an empty article file and a fresh NewsManager for the test's own application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NewsTestBase {
    protected static NewsApiStub stub;
    private static File data;
    private static int port;

    @Before
    public void startStub() throws Exception {
        if (stub == null) {
            if (data == null) data = File.createTempFile("articles", ".json");
            stub = new NewsApiStub(data, port);
            port = stub.getPort();
            System.setProperty("newscut.api", "http://127.0.0.1:" + port);
        }
        articles();
        stub.getRequests().clear();
        Field instance = NewsManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Lets the fetches that are still running finish inside this test. */
    @After
    public void finishTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void stopStub() {
        stub.stop();
        stub = null;
    }

    protected static void articles(JSONObject... articles) throws IOException {
        Files.write(data.toPath(), new JSONArray(Arrays.asList(articles)).toString().getBytes("UTF-8"));
    }

    /** An article as the data file holds it, published on the given ISO instant. */
    protected static JSONObject article(String sourceId, String sourceName, String title, String category,
                                        String country, String language, String publishedAt) throws Exception {
        return new JSONObject()
                .put("source", new JSONObject().put("id", sourceId).put("name", sourceName))
                .put("author", "Staff").put("title", title).put("description", "About " + title)
                .put("url", "https://news.test/" + title.replace(' ', '-'))
                .put("urlToImage", "android.resource://com.telrevan.android.newscut/drawable/img0")
                .put("publishedAt", publishedAt)
                .put("category", category).put("country", country).put("language", language);
    }

    /** Every view under root, root first; with onlyVisible, none inside a view that is not visible. */
    protected static List<View> views(View root, boolean onlyVisible) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup && (!onlyVisible || all.get(i).getVisibility() == View.VISIBLE)) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int j = 0; j < group.getChildCount(); j++) all.add(group.getChildAt(j));
            }
        }
        return all;
    }

    protected static List<View> views(View root) {
        return views(root, false);
    }

    /** The texts of the visible views under root. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : views(root, true)) {
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** Runs the main looper, frames included, until the condition holds while background tasks go on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
