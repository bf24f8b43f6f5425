/*
 * Runs NewsActivity in Robolectric against the stub inherited from NewsTestBase, which open seeds
 * with six articles from three sources in four categories. The helpers find a page's ListView or
 * RecyclerView by its adapter type, wait for it to fill, and read a row's texts. openFirstHeadline
 * checks the dialog that a row opens, then checks that tapping its first headline starts an
 * ACTION_VIEW intent and closes the dialog. The tests cover the counts on page titles and rows, a
 * refetch after a settings change, a destroyed screen, the large-screen source grid, the empty
 * view when the server is down, and the settings menu item.
 */
package com.telrevan.android.newscut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telrevan.android.newscut.adapters.ByCategoryAdapter;
import com.telrevan.android.newscut.adapters.BySourceAdapter;
import com.telrevan.android.newscut.adapters.HeadlinesAdapter;
import com.telrevan.android.newscut.adapters.SourcesAdapter;
import com.telrevan.android.newscut.models.NewsSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class NewsActivityTest extends NewsTestBase {

    private ActivityController<NewsActivity> controller;
    private NewsActivity activity;
    private ViewPager pager;

    private void open() throws Exception {
        open(0);
    }

    /** Opens the news screen on the page, which is built before any fetch has begun. */
    private void open(int page) throws Exception {
        // One source has three articles (two business, one sports), a second has one (sports), and
        // a third has two (health and general). That gives six articles, three sources and four
        // categories, the counts the page titles show.
        articles(article("bbc-news", "BBC News", "Markets rise", "business", "us", "en", "2026-12-01T08:00:00Z"),
                article("bbc-news", "BBC News", "Cup final", "sports", "us", "en", "2026-12-02T08:00:00Z"),
                article("bbc-news", "BBC News", "Rates hold", "business", "us", "en", "2026-12-03T08:00:00Z"),
                article("cnn", "CNN", "Title race", "sports", "us", "en", "2026-12-04T08:00:00Z"),
                article("daily-planet", "Daily Planet", "Hero returns", "health", "us", "en", "2026-12-05T08:00:00Z"),
                article("daily-planet", "Daily Planet", "Storm warning", "general", "us", "en", "2026-12-06T08:00:00Z"));
        // The lifecycle is stepped by hand so the page can be chosen after resume and before
        // visible(), that is, before the pager is first laid out.
        controller = Robolectric.buildActivity(NewsActivity.class)
                .create().start().postCreate(null).resume();
        activity = controller.get();
        pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(page);
        controller.visible();
    }

    /**
     * Walks every view under the pager and returns the first one of the given type whose adapter
     * is of the given class, or null. The type test runs first, so the cast to ListView or
     * RecyclerView only ever meets views of the requested type.
     */
    private <T extends View> T shown(Class<T> type, Class<?> adapter) {
        for (View view : views(pager)) {
            if (type.isInstance(view) && adapter.isInstance(view instanceof ListView
                    ? ((ListView) view).getAdapter() : ((RecyclerView) view).getAdapter())) {
                return type.cast(view);
            }
        }
        return null;
    }

    private ListView list(Class<? extends ListAdapter> adapter) throws Exception {
        waitFor(() -> shown(ListView.class, adapter) != null);
        return shown(ListView.class, adapter);
    }

    private RecyclerView grid(Class<? extends RecyclerView.Adapter> adapter) throws Exception {
        // A RecyclerView counts as ready only once position 0 has a laid-out view holder, since
        // callers read rows through findViewHolderForAdapterPosition.
        waitFor(() -> shown(RecyclerView.class, adapter) != null
                && shown(RecyclerView.class, adapter).findViewHolderForAdapterPosition(0) != null);
        return shown(RecyclerView.class, adapter);
    }

    /** The row of the list whose texts hold the name. */
    private static View row(ListView list, String name) {
        // getView with no view to reuse builds each row afresh, so rows the list has not laid out
        // can be checked too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(name)) return row;
        }
        throw new AssertionError(name);
    }

    /** Checks the dialog's headlines and taps the first: the article opens and the dialog closes. */
    private void openFirstHeadline(String title, List<String> headlines, String url) {
        // ShadowAlertDialog returns the dialog shown most recently, which is the one the row click
        // just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        ListView list = null;
        for (View view : views(dialog.getWindow().getDecorView())) if (view instanceof ListView) list = (ListView) view;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A headline is the first text of its row.
            titles.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        assertEquals(headlines, titles);
        list.getAdapter().getView(0, null, list).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void allNewsGridsSourcesByArticleCount() throws Exception {
        open();
        RecyclerView grid = grid(HeadlinesAdapter.class);
        View first = grid.findViewHolderForAdapterPosition(0).itemView;
        // Sources are ordered by article count: the source with three articles leads, then the one
        // with two, then the one with one. Each grid row shows the name followed by the count in
        // brackets.
        assertEquals("[BBC News, (3)]", texts(first).toString());
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("[Daily Planet, (2)]", texts(grid.findViewHolderForAdapterPosition(1).itemView).toString());
        assertEquals("All News (6)", pager.getAdapter().getPageTitle(0));
        assertEquals("By Category (4)", pager.getAdapter().getPageTitle(1));
        assertEquals("By Source (3)", pager.getAdapter().getPageTitle(2));
        // The All News title must also appear on the pager's own title strip, not only in the
        // adapter.
        assertTrue(texts(pager).contains("All News (6)"));

        first.performClick();
        // The dialog lists all three articles of the tapped source.
        openFirstHeadline("Headlines from 'BBC News'", List.of("Markets rise", "Rates hold", "Cup final"),
                "https://news.test/Markets-rise");
    }

    @Test
    public void byCategoryListsCategoriesWithCounts() throws Exception {
        open();
        ListView categories = list(ByCategoryAdapter.class);
        assertTrue(texts(row(categories, "SPORTS")).contains("(2)"));
        assertTrue(texts(row(categories, "BUSINESS")).contains("(2)"));
        row(categories, "SPORTS").performClick();
        openFirstHeadline("SPORTS NEWS", List.of("Cup final", "Title race"), "https://news.test/Cup-final");

        // Another range in Settings fetches again while this screen is open; its pages get the same
        // news, general ones included, once more.
        int rows = categories.getAdapter().getCount();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("range", "1").commit();
        // Waits until the stub has had fourteen requests in all, then lets the remaining tasks
        // finish before reading the list.
        waitFor(() -> stub.getRequests().size() == 14);
        finishTasks();
        // The refetch replaces the data rather than adding to it: the row count and each
        // category's count stay as before, and the general article shows under UNSORTED NEWS.
        assertEquals(rows, categories.getAdapter().getCount());
        assertTrue(texts(row(categories, "UNSORTED NEWS")).contains("(1)"));
        assertTrue(texts(row(categories, "SPORTS")).contains("(2)"));
    }

    @Test
    public void aClosedNewsScreenGetsNoLaterFetches() throws Exception {
        open();
        ListView categories = list(ByCategoryAdapter.class);
        // Destroying the activity runs NewsActivity.onDestroy, which releases the pager adapter
        // before the new technology article is fetched.
        controller.pause().stop().destroy();
        articles(article("wired", "Wired", "Chip shortage", "technology", "us", "en", "2026-12-07T08:00:00Z"));
        NewsManagerTest.fetchAll(NewsManagerTest.manager());
        // The list kept from before still shows the technology row at zero, so the released
        // adapter received nothing.
        assertTrue(texts(row(categories, "TECHNOLOGY")).contains("(0)"));
    }

    @Test
    public void bySourceListsSources() throws Exception {
        open();
        // The category page is awaited first, so the screen has built its pages before the test
        // turns to the source page.
        list(ByCategoryAdapter.class);
        pager.setCurrentItem(2);
        ListView sources = list(BySourceAdapter.class);
        assertTrue(texts(row(sources, "CNN")).contains("(1)"));
        row(sources, "DAILY PLANET").performClick();
        openFirstHeadline("News published by 'Daily Planet'", List.of("Storm warning", "Hero returns"),
                "https://news.test/Storm-warning");

        ((BySourceAdapter) sources.getAdapter()).addItem(source("Morning Gazette"));
        waitFor(() -> texts(sources).contains("MORNING GAZETTE"));
    }

    @Test
    @Config(qualifiers = "large")
    public void bySourceOnALargeScreenShowsTheFetchedSourcesInAGrid() throws Exception {
        // With the large qualifier, the source page is a RecyclerView grid backed by a
        // SourcesAdapter instead of a list.
        open(2);
        RecyclerView grid = grid(SourcesAdapter.class);
        assertTrue(texts(gridRow(grid, "BBC NEWS")).contains("(3)"));
        gridRow(grid, "DAILY PLANET").performClick();
        openFirstHeadline("News published by 'Daily Planet'", List.of("Storm warning", "Hero returns"),
                "https://news.test/Storm-warning");

        List<String> told = new ArrayList<>();
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told.add("changed");
            }
        });
        ((SourcesAdapter) grid.getAdapter()).addItem(source("Morning Gazette"));
        // addItem must notify observers through onChanged exactly once.
        assertEquals(List.of("changed"), told);
        waitFor(() -> texts(grid).contains("MORNING GAZETTE"));
    }

    private static NewsSource source(String name) {
        NewsSource source = new NewsSource();
        source.setName(name);
        return source;
    }

    /** The grid's row, bound as the grid binds it, whose texts hold the name. */
    @SuppressWarnings("unchecked")
    private static View gridRow(RecyclerView grid, String name) {
        // Builds and binds a view holder for each position directly, without the grid's layout, so
        // rows that are off screen can be checked.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (texts(holder.itemView).contains(name)) return holder.itemView;
        }
        throw new AssertionError(name);
    }

    @Test
    public void withTheServerDownTheAllNewsPageShowsItsEmptyView() throws Exception {
        // The stub is stopped before the screen exists, so its first fetch fails.
        stopStub();
        activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        View page = null;
        for (View view : views(activity.findViewById(R.id.pager))) {
            // The page sought holds both a recyclerview and an empty_wrapper; the last such view
            // found is the one used.
            if (view.findViewById(R.id.recyclerview) != null && view.findViewById(R.id.empty_wrapper) != null) page = view;
        }
        View loading = page.findViewById(R.id.loading_wrapper);
        // Once loading is hidden, the failed fetch must show the empty view rather than an empty
        // grid.
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.empty_wrapper).getVisibility());
    }

    @Test
    public void settingsMenuItemOpensSettings() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
