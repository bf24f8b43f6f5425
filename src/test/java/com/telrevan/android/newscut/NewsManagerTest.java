/*
 * Tests NewsManager against the local news API server that NewsTestBase starts. Each test writes
 * the articles the server may return and sets the reader's preferences. It then starts a fetch and
 * polls the main looper until a Recorder callback fires. Assertions read the requests the server
 * logged and the news the manager stored or passed back. SettingsActivityTest also uses these
 * static helpers. Every test gets a new manager because the base class clears the singleton first.
 */
package com.telrevan.android.newscut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.telrevan.android.newscut.api.NewsManager;
import com.telrevan.android.newscut.models.NewsItem;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NewsManagerTest extends NewsTestBase {

    /** What a callback was given: the result, or the error. */
    static class Recorder implements NewsManager.RequestCallback {
        /**
         * Each onComplete call adds one entry. Tests wait for this list to be non-empty, and some
         * assert its exact size to catch a callback that fires twice.
         */
        final List<Object> results = new ArrayList<>();
        final List<Throwable> errors = new ArrayList<>();

        /**
         * onStart is ignored; only the outcome matters to these tests.
         */
        public void onStart() {}

        public void onError(Throwable t) { errors.add(t); }

        public void onComplete(Object obj) { results.add(obj); }
    }

    /**
     * The base class nulls sInstance before each test, so the first call in a test builds a new
     * manager for that test's application.
     */
    static NewsManager manager() {
        return NewsManager.getInstance((NewsApplication) RuntimeEnvironment.getApplication());
    }

    /**
     * A sorted set makes the comparison independent of the stored order and folds repeated titles
     * into one.
     */
    static Set<String> titles(List<NewsItem> items) {
        Set<String> titles = new TreeSet<>();
        for (NewsItem item : items) titles.add(item.getTitle());
        return titles;
    }

    /**
     * commit writes synchronously, so the values are in place before the next fetch reads them.
     */
    static void preferences(String language, String country, String range) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("language", language).putString("country", country).putString("range", range).commit();
    }

    /**
     * Returns what the manager holds once updateNews has called onComplete. If only onError fires,
     * waitFor gives up after 15 seconds with an AssertionError.
     */
    static List<NewsItem> fetchAll(NewsManager manager) throws Exception {
        Recorder recorder = new Recorder();
        manager.updateNews(recorder);
        waitFor(() -> !recorder.results.isEmpty());
        return manager.getAllNews();
    }

    @Test
    public void fetchSendsOneRequestPerCategoryAndStoresTheNews() throws Exception {
        // Only Cup final and Markets rise are English and from the US. Coupe finale is French and
        // Rates hold is British, so both must be left out.
        articles(article("bbc-news", "BBC News", "Markets rise", "business", "us", "en", "2026-12-01T08:00:00Z"),
                article("espn", "ESPN", "Cup final", "sports", "us", "en", "2026-12-02T08:00:00Z"),
                article("espn", "ESPN", "Coupe finale", "sports", "us", "fr", "2026-12-02T09:00:00Z"),
                article("reuters", "Reuters", "Rates hold", "business", "gb", "en", "2026-12-03T08:00:00Z"));
        preferences("en", "us", "0");
        TimeZone zone = TimeZone.getDefault();
        // New York is UTC-5 in December, so reading publishedAt as local time instead of UTC would
        // move 08:00Z to 13:00Z and fail the date check. The finally block restores the zone for
        // later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        List<NewsItem> stored;
        try {
            stored = fetchAll(manager());
        } finally {
            TimeZone.setDefault(zone);
        }

        List<String> expected = new ArrayList<>();
        for (String category : manager().getCategories()) {
            // Built the way the server logs a request: the path plus the decoded query.
            expected.add("/v2/top-headlines?language=en&country=us&category=" + category + "&apiKey=YOUR_NEWSAPI_KEY");
        }
        assertEquals(new TreeSet<>(expected), new TreeSet<>(stub.getRequests()));
        // The set comparison would hide a category requested twice; this size check catches it.
        assertEquals(7, stub.getRequests().size());
        assertEquals(new TreeSet<>(Arrays.asList("Cup final", "Markets rise")), titles(stored));
        for (NewsItem item : stored) {
            assertEquals(item.getTitle().equals("Cup final") ? "sports" : "business", item.getCategory());
            assertEquals(Instant.parse(item.getTitle().equals("Cup final") ? "2026-12-02T08:00:00Z" : "2026-12-01T08:00:00Z"),
                    item.getDate().toInstant());
        }
    }

    @Test
    public void aSettingsChangeDuringAFetchCancelsIt() throws Exception {
        // Senate vote matches only a US fetch and Rail strike only a British one, so the stored
        // titles show which fetch won.
        articles(article("cnn", "CNN", "Senate vote", "general", "us", "en", "2026-12-01T08:00:00Z"),
                article("bbc-news", "BBC News", "Rail strike", "sports", "gb", "en", "2026-12-02T08:00:00Z"));
        preferences("en", "us", "0");
        manager().updateNews(new Recorder());
        // This changes the country while the US fetch is running. updateNews is not called again,
        // so the manager must start the British fetch on its own.
        preferences("en", "gb", "0");
        waitFor(() -> stub.getRequests().stream().filter(r -> r.contains("country=gb")).count() == 7);
        // Drains the cancelled fetch as well, so a late US result would appear in the assertion
        // below.
        finishTasks();
        assertEquals(new TreeSet<>(Arrays.asList("Rail strike")), titles(manager().getAllNews()));
    }

    @Test
    public void thisWeekAsksFromTheDayTheWeekBegan() throws Exception {
        int first = Calendar.getInstance().getFirstDayOfWeek();
        // Calendar counts SUNDAY as 1, so first - 1 days after Sunday is the locale's first
        // weekday. With first = 2 that is Monday, and previousOrSame gives this week's Monday, or
        // today if today is Monday.
        LocalDate start = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY.plus(first - 1)));
        ZoneId zone = ZoneId.systemDefault();
        // One article is a minute after the week began and one twelve hours before it, so only the
        // first may be stored.
        articles(article("cnn", "CNN", "This week", "general", "us", "en",
                        start.atStartOfDay(zone).plusMinutes(1).toInstant().toString()),
                article("cnn", "CNN", "Last week", "general", "us", "en",
                        start.atStartOfDay(zone).minusHours(12).toInstant().toString()));
        // The articles are from the US but the country setting is oo, so This week can only come
        // from a request the server did not filter by country=oo.
        preferences("en", "oo", "3");

        List<NewsItem> stored = fetchAll(manager());

        // Month and day are unpadded, as the server's date pattern reads them: March is written 3,
        // not 03.
        String from = "&from=" + start.format(DateTimeFormatter.ofPattern("uuuu-M-d"))
                + "&to=" + LocalDate.now().format(DateTimeFormatter.ofPattern("uuuu-M-d")) + "&sortBy=popularity";
        assertTrue(stub.getRequests().get(0), stub.getRequests().get(0).contains(from));
        assertEquals(new TreeSet<>(Arrays.asList("This week")), titles(stored));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void filteredFetchAndSearch() throws Exception {
        articles(article("espn", "ESPN", "Mars rover wins", "sports", "us", "en", "2026-12-01T08:00:00Z"),
                article("espn", "ESPN", "Cup final", "sports", "us", "en", "2026-12-03T08:00:00Z"),
                article("espn", "ESPN", "Stadium deal", "business", "us", "en", "2026-12-02T08:00:00Z"),
                article("wired", "Wired", "Mars mission", "science", "us", "en", "2026-12-04T08:00:00Z"));
        NewsManager manager = manager();

        Recorder search = new Recorder();
        Recorder filtered = new Recorder();
        Recorder all = new Recorder();
        // The query is MARS in capitals and must still find both Mars titles. The three fetches
        // start without waiting for each other, and each reports to its own Recorder.
        manager.updateNews(null, null, "MARS", search);
        manager.updateNews("espn", "sports", null, filtered);
        manager.updateSourceNews(new NewsItem.NewsFilter(), all);
        waitFor(() -> !search.results.isEmpty() && !filtered.results.isEmpty() && !all.results.isEmpty());

        assertEquals(new TreeSet<>(Arrays.asList("Mars mission", "Mars rover wins")),
                titles((List<NewsItem>) search.results.get(0)));
        List<NewsItem> espn = (List<NewsItem>) filtered.results.get(0);
        // Newest first: Cup final was published two days after Mars rover wins. Stadium deal is
        // business, so the sports filter drops it.
        assertEquals("Cup final", espn.get(0).getTitle());
        assertEquals("Mars rover wins", espn.get(1).getTitle());
        assertEquals(2, espn.size());
        assertEquals(4, ((List<NewsItem>) all.results.get(0)).size());
        // An empty filter keeps all four articles, with Mars mission, the newest, first.
        assertEquals("Mars mission", ((List<NewsItem>) all.results.get(0)).get(0).getTitle());
    }

    @Test
    public void withTheServerDownEachFetchReportsOnce() throws Exception {
        // With the server stopped every request fails. NewsTestBase starts a new server on the
        // same port before the next test.
        stopStub();
        Recorder search = new Recorder();
        Recorder all = new Recorder();
        manager().updateNews(null, null, "mars", search);
        manager().updateNews(all);
        waitFor(() -> !search.errors.isEmpty() && !all.results.isEmpty());
        // Lets every queued fetch end before counting, so a second callback would still be caught.
        finishTasks();
        assertEquals(1, search.errors.size());
        assertEquals(0, search.results.size());
        // The full fetch reports through onComplete, not onError, even though all its requests
        // failed.
        assertEquals(1, all.results.size());
    }
}
