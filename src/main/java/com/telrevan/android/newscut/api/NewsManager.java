/*
 * Singleton that loads the known news sources and category names from raw JSON resources, fetches
 * headlines from the news API in background tasks and stores new articles in the local database.
 * updateNews starts one UpdateNewsTask per category and collects their results into one shared
 * list. Once every task has reported success or failure, it hands that list to every registered
 * callback; while a batch is running, further calls only register their callback. Each task parses
 * articles in parseNews, which links every article to a known source or appends a new one, then
 * writes articles not yet stored on the main thread. Changing the country, range or language
 * preference cancels running tasks, deletes the database and starts a fresh batch.
 */
package com.telrevan.android.newscut.api;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telrevan.android.newscut.NewsApplication;
import com.telrevan.android.newscut.R;
import com.telrevan.android.newscut.models.NewsItem;
import com.telrevan.android.newscut.models.NewsSource;
import com.telrevan.android.newscut.userstore.DbContext;
import com.telrevan.android.newscut.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewsManager
{
    private final static String TAG = "NewsManager";
    private static NewsManager sInstance = null;
    /**
     * Filled once from the sources resource, then grown by parseNews whenever an article names an
     * unknown source. getSources returns this same list.
     */
    private List<NewsSource> mSources;
    /**
     * Category names from the categories resource. Each one becomes one request in updateNews, and
     * their count is the number of reports that completes a batch.
     */
    private List<String> mCategories = new ArrayList<>();
    /**
     * Tasks of the running batch. updateNews starts nothing while this list is non-empty, and each
     * task removes itself when it finishes or is cancelled.
     */
    private List<UpdateNewsTask> mUpdateTasks = new ArrayList<>();
    private SharedPreferences mSharedPreferences;
    /**
     * updateNews adds one callback per call, and only removeCallback takes one out, so a callback
     * registered once is notified for every later batch.
     */
    private List<RequestCallback> mCallbacks = new LinkedList<>();

    private NewsApplication mApplication;

    private NewsManager(final NewsApplication app) throws IOException
    {
        this.mApplication = app;
        this.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.mApplication);

        // An IOException from reading either resource aborts construction and propagates to
        // getInstance.
        loadSources();
        loadCategories();

        this.mApplication.registerOnSharedPreferenceChangeListener(
                new SharedPreferences.OnSharedPreferenceChangeListener()
                {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
                    {
                        Log.d(TAG, "reference changed, key = " + key);
                        // Only these three keys feed the request URL built in updateNews, so
                        // changes to other preferences leave stored news and running tasks alone.
                        if (key.equalsIgnoreCase("country") || key.equalsIgnoreCase("range") || key.equalsIgnoreCase("language"))
                        {
                            // Cancelling makes each task's onCancelled report an error to its old
                            // batch. Clearing the list afterwards lets the refresh below pass the
                            // running-batch guard in updateNews.
                            for (UpdateNewsTask task : mUpdateTasks) {
                                task.cancel(true);
                            }
                            mUpdateTasks.clear();
                            DbContext dbContext = new DbContext(mApplication, sInstance);
                            // Deleting the database drops articles fetched under the old settings,
                            // so the next batch compares its results against an empty store.
                            mApplication.deleteDatabase(dbContext.getDatabaseName());

                            // Posting to the main looper runs the refresh on the main thread,
                            // where AsyncTask.execute is meant to be called, after this listener
                            // returns. The refresh's own callback does nothing; registered
                            // callbacks still receive the new batch's results.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            Log.d(TAG, "Update News on preference change..");
                                            NewsManager.this.updateNews(new RequestCallback()
                                            {
                                                @Override
                                                public void onStart() {}

                                                @Override
                                                public void onError(Throwable t) {}

                                                @Override
                                                public void onComplete(Object result) {}
                                            });
                                        }
                                    }
                            );
                        }
                    }
                }
        );
    }

    public static final NewsManager getInstance(NewsApplication application)
    {
        // Double-checked locking. The outer check keeps later calls cheap, and the inner check
        // under the lock stops two threads from both building an instance. If the constructor
        // throws, the error is only printed, null is returned and the next call tries again.
        if (sInstance == null)
        {
            synchronized (NewsManager.class)
            {
                if (sInstance == null) {
                    try
                    {
                        sInstance = new NewsManager(application);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return sInstance;
    }

    private void loadSources() throws IOException
    {
        // Reads the whole resource as UTF-8 text in 1024-char chunks, closing the stream even when
        // reading fails.
        InputStream is = this.mApplication.getResources().openRawResource(R.raw.sources);
        final Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try
        {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }

        JSONTokener tokener = new JSONTokener(writer.toString());
        try
        {
            // The list exists before parsing starts, so a bad entry leaves the sources read so far
            // in place and the JSONException is only printed.
            mSources = new ArrayList<>();
            JSONArray jsonArray = (JSONArray) tokener.nextValue();
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                NewsSource source = new NewsSource();
                // Each entry needs src-id, logo and name. A missing key throws JSONException and
                // ends the loop at that entry.
                source.setId(jsonObject.getString("src-id"));
                source.setLogo(jsonObject.getString("logo"));
                source.setName(jsonObject.getString("name"));

                mSources.add(source);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void loadCategories() throws IOException
    {
        InputStream is = this.mApplication.getResources().openRawResource(R.raw.categories);
        final Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try
        {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }

        JSONTokener tokener = new JSONTokener(writer.toString());
        try
        {
            JSONArray jsonArray = (JSONArray) tokener.nextValue();
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                mCategories.add(jsonObject.getString("name"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        Log.v(TAG, "Loaded " + mCategories.size() + " categories");
    }

    public interface RequestCallback
    {
        void onStart();
        void onError(Throwable t);
        void onComplete(Object obj);
    }

    public List<NewsSource> getSources()
    {
        return this.mSources;
    }

    public List<String> getCategories()
    {
        return this.mCategories;
    }

    /**
     * Opens a new DbContext and reads the database on every call; nothing is cached here.
     */
    public List<NewsItem> getAllNews()
    {
        DbContext dbContext = new DbContext(this.mApplication, sInstance);
        List<NewsItem> items = dbContext.getAllNewsItems();
        Log.v(TAG, "DB Entries = " + items.size());
        return items;
    }

    public void removeCallback(RequestCallback callback)
    {
        this.mCallbacks.remove(callback);
    }

    /**
     * Delegates to the four-argument updateNews with no source, category or search term, giving an
     * English top-headlines request.
     */
    public boolean updateSourceNews(NewsItem.NewsFilter filter, RequestCallback callback)
    {
        Log.w(TAG, "Fetch news...");
        return updateNews(null, null, null, callback);
    }

    public void updateNews(RequestCallback callback)
    {
        // The callback is registered before the guard, so a call made during a running batch still
        // receives that batch's combined results.
        this.mCallbacks.add(callback);

        if (!this.mUpdateTasks.isEmpty()) return;

        // Both lists are shared by every task of this batch. completed only counts reports, one
        // per finished task, whether it succeeded or failed.
        final List<NewsItem> results = new ArrayList<>();
        final List<Integer> completed = new ArrayList<>();
        // With no categories, no task starts and no callback is ever called.
        for (String category : mCategories)
        {
            String url = Constants.BASE_PATH + "language=" + this.mSharedPreferences.getString("language", "en");
            // "oo" means no country filter; any other stored value adds a country parameter.
            if (!this.mSharedPreferences.getString("country", "oo").equalsIgnoreCase("oo"))
            {
                url += "&country=" + this.mSharedPreferences.getString("country", "us");
            }
            url += "&category=" + category.toLowerCase() + "&apiKey=" + Constants.API_KEY;

            // Range "0" adds nothing, and "1" adds only sortBy=popularity. "2", "3" and "4" also
            // add from and to dates covering today, the current week and the current month.
            if (!this.mSharedPreferences.getString("range", "0").equalsIgnoreCase("0"))
            {
                Date date = Calendar.getInstance().getTime();
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                switch (this.mSharedPreferences.getString("range", "0"))
                {
                    case "2": // Day
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        // The start is today's date with a midnight time, and the end is the
                        // current date and time, both in the device's default time zone.
                        url += "&from=" + format.format(date) + " 00:00:00" + "&to=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
                    break;
                    case "3": // Week
                        Calendar weekStart = (Calendar) cal.clone();
                        // Steps back to the locale's first day of the week. With Sunday (1) as
                        // first day on a Wednesday (4), (7 + 4 - 1) % 7 = 3 days back. With Monday
                        // (2) first on a Sunday (1), (7 + 1 - 2) % 7 = 6 days back. Adding 7 keeps
                        // the left operand non-negative.
                        weekStart.add(Calendar.DAY_OF_MONTH, -((7 + cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek()) % 7));
                        // Calendar months count from zero, hence the +1. Parts are not
                        // zero-padded, so March is written as "3".
                        url += "&from=" + weekStart.get(Calendar.YEAR) + "-" + (weekStart.get(Calendar.MONTH) + 1) + "-" + weekStart.get(Calendar.DAY_OF_MONTH)
                                + "&to=" + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
                    break;
                    case "4": // Month
                        url += "&from=" + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-01"
                                + "&to=" + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
                    break;
                    case "1": default: break;
                }
                url += "&sortBy=popularity";
            }

            Log.v(TAG, "Prepared Url = " + url.replace(Constants.API_KEY, "***"));
            UpdateNewsTask task = new UpdateNewsTask(
                    url,
                    category,
                    new RequestCallback()
                    {
                        @Override
                        public void onStart() {
                            // Called from doInBackground, so every registered onStart runs on the
                            // task's worker thread, not the main thread.
                            for (RequestCallback cb : mCallbacks) {
                                cb.onStart();
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            // Failures count toward completion just like successes, so a failed
                            // category still lets the batch finish. Callbacks then get onComplete
                            // with whatever the other tasks returned.
                            completed.add(completed.size() + 1);
                            if (completed.size() >= mCategories.size()) {
                                Log.e(TAG, "Some categories could not be fetched.");
                                for (RequestCallback cb : mCallbacks) {
                                    cb.onComplete(results);
                                }
                            }
                        }

                        @Override
                        public void onComplete(Object obj) {
                            results.addAll((List<NewsItem>) obj);
                            completed.add(completed.size() + 1);
                            // Delivery happens on the report that brings the count to the number
                            // of categories. With five categories, the fifth report triggers it,
                            // and every callback receives the same list object.
                            if (completed.size() >= mCategories.size()) {
                                Log.v(TAG, "Fetch news completed.");
                                for (RequestCallback cb : mCallbacks) {
                                    cb.onComplete(results);
                                }
                            }
                        }
                    }
            );
            this.mUpdateTasks.add(task);
            task.execute((Void) null);
        }
    }

    /**
     * Builds one request and starts a task outside the batch machinery, so the task is not tracked
     * in mUpdateTasks and its result goes only to the given callback. A search key uses the
     * everything endpoint sorted by popularity; searchKey "Mars" gives
     * everything?q=mars&sortBy=popularity&language=en&apiKey=…. Without one, it uses top-headlines
     * sorted by publish time, filtered by source and, unless the category is "general", by
     * category. Returns true in every case.
     */
    public boolean updateNews(String sourceId, String category, String searchKey, RequestCallback callback)
    {
        String url;

        if (searchKey != null)
        {
            url = Constants.API_PATH + "everything?q=" + searchKey.toLowerCase() + "&sortBy=popularity&";
        }
        else
        {
            url = Constants.API_PATH;
            url += "top-headlines?";
            if (sourceId != null) {
                url += "source=" + sourceId.toLowerCase() + "&";
                if (!"general".equals(category)) {
                    url += "category=" + category.toString().toLowerCase() + "&";
                }
            }
            url += "sortBy=publishedAt&";
        }
        url += "language=en&";
        url += "apiKey=" + Constants.API_KEY;

        new UpdateNewsTask(url, category, callback).execute((Void) null);

        return true;
    }

    /**
     * Fills a NewsItem from each article's optional fields, then links it to the first known
     * source whose id or name matches, ignoring case. The article joins that source's list unless
     * one with the same title is already there. An unmatched article gets a new NewsSource
     * appended to the shared list, so later articles from it match. Every article, duplicates
     * included, goes into entries, which is returned.
     */
    private List<NewsItem> parseNews(JSONArray jsonArray, List<NewsItem> entries) throws JSONException
    {
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject newsItem = jsonArray.getJSONObject(i);
            NewsItem entry = new NewsItem();
            if (newsItem.has("source"))
            {
                JSONObject src = newsItem.getJSONObject("source");
                if (src.has("id")) entry.setSourceId(src.getString("id"));
                if (src.has("name")) entry.setSourceName(src.getString("name"));
            }
            if (newsItem.has("author")) entry.setAuthor(newsItem.getString("author"));
            if (newsItem.has("title")) entry.setTitle(newsItem.getString("title"));
            if (newsItem.has("description")) entry.setContent(newsItem.getString("description"));
            if (newsItem.has("url")) entry.setUrl(newsItem.getString("url"));
            if (newsItem.has("urlToImage")) entry.setImage(newsItem.getString("urlToImage"));
            if (newsItem.has("publishedAt"))
            {
                try
                {
                    entry.setDate(parseDate(newsItem.getString("publishedAt")));
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                    // An unparseable date falls back to the current time instead of dropping the
                    // article.
                    entry.setDate(Calendar.getInstance().getTime());
                }
            }

            List<NewsSource> sources = this.getSources();

            boolean found = false;
            for (NewsSource source : sources)
            {
                if (source.getId().equalsIgnoreCase(entry.getSourceId())
                        || source.getName().equalsIgnoreCase(entry.getSourceName()))
                {
                    found = true;
                    entry.setSource(source);
                    boolean entryExist = false;
                    for (NewsItem item : source.getNews())
                    {
                        if (item.getTitle().equalsIgnoreCase(entry.getTitle()))
                        {
                            entryExist = true;
                            break;
                        }
                    }
                    if (!entryExist) {
                        source.getNews().add(entry);
                    }
                    break;
                }
            }

            if (!found)
            {
                NewsSource source = new NewsSource();
                source.setId(entry.getSourceId());
                source.setLogo(entry.getSourceLogo());
                source.setName(entry.getSourceName());
                entry.setSource(source);
                source.getNews().add(entry);
                sources.add(source);
            }

            entries.add(entry);
        }
        return entries;
    }

    /**
     * Tries three patterns in turn, each read as GMT: day-name style, a US slash form with AM/PM,
     * then ISO without a zone. DateFormat.parse accepts a leading match, so an ISO time's trailing
     * Z is ignored and the GMT zone supplies UTC. Null yields the current time; if all three fail,
     * the last ParseException is logged and rethrown.
     */
    public static Date parseDate(String date) throws ParseException
    {
        if (date == null) return Calendar.getInstance().getTime();
        try
        {
            DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss z", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.parse(date);
        }
        catch (ParseException ex)
        {
            try
            {
                DateFormat df = new SimpleDateFormat("MM/dd/yyyy kk:mm:ss a", Locale.ENGLISH);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                return df.parse(date);
            }
            catch (ParseException exc)
            {
                try
                {
                    SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                    // The API gives UTC times ("2026-12-01T08:00:00Z").
                    sd.setTimeZone(TimeZone.getTimeZone("GMT"));
                    return sd.parse(date);
                }
                catch (Exception ex2)
                {
                    Log.e(TAG, "Parse Date Failed = " + ex2.getMessage());
                    throw ex2;
                }
            }
        }
    }

    /**
     * As an inner class, it uses the manager's mUpdateTasks, mApplication and parseNews.
     * doInBackground fetches and parses one URL on a worker thread. Then either onPostExecute or
     * onCancelled runs on the main thread and reports one outcome to the callback.
     */
    public class UpdateNewsTask extends AsyncTask<Void, Void, List<NewsItem>>
    {
        private final static String TAG = "UpdateNewsTask";

        private final String mURL;

        private final RequestCallback mCallback;

        private final String mCategory;

        /**
         * Set only by a failure in doInBackground, and read in onPostExecute to report onError
         * instead of onComplete.
         */
        private Exception mError;

        UpdateNewsTask(String url, String category, RequestCallback callback) {
            this.mURL = url;
            this.mCallback = callback;
            this.mCategory = category;
        }

        @Override
        protected List<NewsItem> doInBackground(Void... params)
        {
            Log.v(TAG, "Fetch news with :> " + this.mURL.replace(Constants.API_KEY, "***"));
            this.mCallback.onStart();
            List<NewsItem> entries = new ArrayList<>();

            try
            {
                HttpURLConnection conn = (HttpURLConnection) HttpUtils.makeRequest("GET", this.mURL, "", "application/json", null);
                conn.connect();

                String response = HttpUtils.getInstance().parseResponse(conn);
                Log.v(TAG, "NEWS RESPONSE :: " + response);

                JSONObject jsonResponse = (JSONObject) (new JSONTokener(response)).nextValue();

                // A reply whose status is not ok is only logged. It yields an empty list with no
                // error, so the callback gets onComplete with nothing.
                if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase("ok"))
                {
                    Log.i(TAG, "Total Results = " + jsonResponse.getString("totalResults"));

                    JSONArray jsonArray = jsonResponse.getJSONArray("articles");

                    // parseNews fills entries in place. If it fails partway, the articles parsed
                    // before the failure are returned below and stored, and the error is reported
                    // too.
                    return parseNews(jsonArray, entries);
                }
                else
                {
                    Log.e(TAG, "Req. Failed with status = " + jsonResponse.getString("status"));
                }
            }
            catch (Exception e)
            {
                // Reported once, from onPostExecute, in place of onComplete.
                this.mError = e;
                e.printStackTrace();
            }
            return entries;
        }

        @Override
        protected void onPostExecute(List<NewsItem> result)
        {
            Log.v(TAG, "Found " + (result != null ? result.size() : 0) + " entries");
            // Removing itself lets updateNews start a new batch once every task of the current one
            // has finished.
            mUpdateTasks.remove(this);
            if (result != null && !result.isEmpty())
            {
                DbContext dbContext = new DbContext(mApplication, sInstance);

                List<NewsItem> items = dbContext.getAllNewsItems();
                for (NewsItem item : result)
                {
                    // Articles from the general category stay untagged; any other category is set
                    // on each result before storage.
                    if (this.mCategory != null && !this.mCategory.equalsIgnoreCase("general")) {
                        item.setCategory(this.mCategory);
                    }
                    boolean found = false;
                    for (NewsItem other : items)
                    {
                        // An article counts as already stored when both title and source name
                        // match, ignoring case; only unmatched articles are written.
                        if (other.getTitle().equalsIgnoreCase(item.getTitle()) &&
                                other.getSourceName().equalsIgnoreCase(item.getSourceName()))
                        {
                            found = true;
                            if (this.mCategory != null && this.mCategory.equalsIgnoreCase(other.getCategory())) {
                                other.setCategory(this.mCategory);
                            }
                            break;
                        }
                    }
                    if (!found) {
                        dbContext.createNews(item);
                    }
                }
                dbContext.close();
            }
            if (this.mError != null) {
                this.mCallback.onError(this.mError);
            } else {
                this.mCallback.onComplete(result);
            }
        }

        @Override
        protected void onCancelled()
        {
            // Cancellation is reported as an error, which still counts toward batch completion in
            // updateNews.
            mUpdateTasks.remove(this);
            this.mCallback.onError(new Exception("Task Cancelled"));
        }
    }
}
