/*
 * Supplies the three pages of a ViewPager for a news screen: a grid of every headline, a list
 * grouped by category, and a list or grid grouped by source. instantiateItem inflates each page
 * and stores its list, loading view, empty view and refresh layout in fields. It then fills the
 * page from the NewsManager singleton's cached news or, when that cache is empty, posts a refresh
 * runnable that calls updateNews. Each request callback is recorded by track so release can detach
 * it from the manager when the screen ends. getPageTitle recounts the cached news on each call to
 * put item, category and source counts in the tab titles, and three click callbacks open a dialog
 * of a category's or source's items and hand a chosen item to the activity.
 */
package com.telrevan.android.newscut.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telrevan.android.newscut.NewsActivity;
import com.telrevan.android.newscut.NewsApplication;
import com.telrevan.android.newscut.R;
import com.telrevan.android.newscut.api.NewsManager;
import com.telrevan.android.newscut.models.NewsItem;
import com.telrevan.android.newscut.models.NewsSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Pager with three fixed pages: position 0 shows all headlines in a grid, 1 groups news by
 * category, 2 groups news by source. Each page has its own loading view, empty view and
 * swipe-to-refresh layout. These are held in fields so the refresh callbacks can reach them.
 */
public class NewsPagerAdapter extends PagerAdapter {
    private static final String TAG = "NewsPagerAdapter";

    /**
     * ListView for the source page; it is only assigned when the inflated page has no
     * large_wrapper, and the source callbacks branch on whether it is null.
     */
    private ListView mBySourceList;
    private ListView mByCategoryList;
    /**
     * Grid used for the source page in the large layout, backed by SourcesAdapter instead of
     * BySourceAdapter.
     */
    private RecyclerView mSourcesList;
    private RecyclerView mHeadlinesList;
    /**
     * Adapters are created on first data; the refresh callbacks test them for null to choose
     * between building a new adapter and adding items to the existing one.
     */
    private HeadlinesAdapter mHeadlinesAdapter;
    private SourcesAdapter mSourcesAdapter;
    private ByCategoryAdapter mByCategoryAdapter;
    private BySourceAdapter mBySourceAdapter;

    /**
     * Loading and empty overlays for each page, looked up in that page's layout. The callbacks
     * hide the loading view once a result or an error arrives, and show the empty view when
     * nothing is left to display.
     */
    private ViewGroup mHeadlinesLoadingView;

    private ViewGroup mHeadlinesEmptyView;

    private ViewGroup mByCategoryLoadingView;

    private ViewGroup mByCategoryEmptyView;

    private ViewGroup mBySourceLoadingView;

    private ViewGroup mBySourceEmptyView;

    /**
     * Each layout shows the spinner while its page's fetch runs, and its listener posts that
     * page's refresh runnable.
     */
    private SwipeRefreshLayout mHeadlinesRefreshLayout;
    private SwipeRefreshLayout mBySourceRefreshLayout;
    private SwipeRefreshLayout mByCategoryRefreshLayout;

    private NewsActivity mActivity;
    private NewsApplication mApplication;
    /**
     * Created without a looper argument, so it is bound to the looper of the thread that builds
     * the adapter; posting refresh runnables through it runs the fetch later instead of inside
     * instantiateItem or the swipe listener.
     */
    private Handler mHandler = new Handler();
    /**
     * Every callback handed to updateNews, in the order the fetches started; release detaches them
     * from the manager.
     */
    private List<NewsManager.RequestCallback> mRequestCallbacks = new ArrayList<>();

    /**
     * The activity is kept for dialogs, display metrics and showing items, and its application for
     * the manager and for inflating the pages.
     */
    public NewsPagerAdapter(final NewsActivity activity) {
        mApplication = (NewsApplication) activity.getApplication();
        mActivity = activity;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getCount() {
        Log.v(TAG, "Get Count :: ...");
        return 3;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        LayoutInflater inflater = LayoutInflater.from(mApplication);
        // Inflated first even for the headlines page, because its large_wrapper check decides the
        // column width; that page then swaps in the list_item layout.
        View listView = inflater.inflate(R.layout.list, null, false);
        Log.v(TAG, "Get View at " + position);
        // The same manager instance is obtained from the application for every page and for
        // release.
        final NewsManager manager = NewsManager.getInstance(mApplication);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Column width in raw pixels. Columns are widthPixels / columnWidth with a floor of two. A
        // width of 1080 / 320 gives 3 columns. A width of 600 / 320 gives 1, which is raised to 2.
        // A 1920-wide large layout gives 1920 / 480 = 4.
        int columnWidth = 320;
        // A large_wrapper child in the inflated layout is the sign of a large layout, which widens
        // columns from 320 to 480 pixels.
        boolean isLargeLayout = (listView.findViewById(R.id.large_wrapper) != null);
        if(isLargeLayout)
            columnWidth = 480;
        // Read once here, and each branch uses it to choose between filling the page now and
        // posting a fetch. getAllNews must return a non-null list, since isEmpty is called on it
        // without a check.
        List<NewsItem> allNews = manager.getAllNews();

        switch(position){
            default:
                Log.v(TAG, "Load all news..");
                // Replaces the list layout with the layout holding a RecyclerView; the ids below
                // are looked up in this new view.
                listView = inflater.inflate(R.layout.list_item, null, false);
                mHeadlinesList = listView.findViewById(R.id.recyclerview);

                Log.v(TAG, "Width = " + displaymetrics.widthPixels + ",Using " +(displaymetrics.widthPixels/columnWidth)+" columns");
                // at least two columns, more on wide screens
                mHeadlinesList.setLayoutManager(new GridLayoutManager(mApplication, (displaymetrics.widthPixels/columnWidth)>2?(displaymetrics.widthPixels/columnWidth):2));
                mHeadlinesList.setBackgroundColor(mActivity.getResources().getColor(R.color.light_gray));

                mHeadlinesLoadingView = listView.findViewById(R.id.loading_wrapper);
                mHeadlinesEmptyView = listView.findViewById(R.id.empty_wrapper);
                mHeadlinesRefreshLayout = listView.findViewById(R.id.refresh);
                Log.v(TAG, "View 0, List is empty.. ");
                // Fetch for the headlines page. On success it creates the adapter on first data or
                // appends to the existing one; on error it rebuilds from the cache.
                final Runnable refreshHeadlines = new Runnable() {
                    @Override
                    public void run() {
                        // The spinner is set here as well as by the swipe, so the first load
                        // started from code also shows it.
                        mHeadlinesRefreshLayout.setRefreshing(true);
                        // track records the callback before the manager gets it, so release can
                        // remove it even if no result has arrived yet.
                        manager.updateNews(track(new NewsManager.RequestCallback() {
                            @Override
                            public void onStart() {
                                Log.w(TAG, "Start load news");
                            }

                            @Override
                            public void onComplete(Object result) {
                                List<NewsItem> allNews = (List<NewsItem>) result;
                                // A null or empty result leaves the adapter untouched; only the
                                // overlays below change.
                                if(allNews != null && allNews.size()>0) {
                                    if(mHeadlinesAdapter == null) {
                                        mHeadlinesAdapter = new HeadlinesAdapter(mActivity, allNews);
                                        mHeadlinesAdapter.getCallbacks().add(mNewsCallback);
                                        mHeadlinesList.setAdapter(mHeadlinesAdapter);
                                    } else {
                                        mHeadlinesAdapter.addAll(allNews);
                                        // After the pager instantiates this page again,
                                        // mHeadlinesList is a new view with no adapter while
                                        // mHeadlinesAdapter survives from before, so the old
                                        // adapter is attached to it here.
                                        if (mHeadlinesList.getAdapter() == null) {
                                            mHeadlinesList.setAdapter(mHeadlinesAdapter);
                                        }
                                    }
                                    // Notifies the RecyclerView adapter directly; the other two
                                    // pages call the pager's own notifyDataSetChanged instead.
                                    mHeadlinesAdapter.notifyDataSetChanged();
                                    Log.w(TAG, "all new Found " + allNews.size() + ", adapter has "+mHeadlinesList.getAdapter().getItemCount()+" items");
                                }
                                // Only the overlay and spinner changes are wrapped in
                                // runOnUiThread; the adapter work above runs directly in the
                                // callback.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mHeadlinesLoadingView.setVisibility(View.GONE);
                                        // The empty view follows the adapter's total item count,
                                        // so items from an earlier fetch still hide it when this
                                        // fetch returned nothing.
                                        if(mHeadlinesAdapter != null && mHeadlinesAdapter.getItemCount() > 0) {
                                            mHeadlinesEmptyView.setVisibility(View.GONE);
                                        } else {
                                            mHeadlinesEmptyView.setVisibility(View.VISIBLE);
                                        }
                                        mHeadlinesRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.w(TAG, "Load news failed.");
                                // On failure the page falls back to whatever the manager has
                                // cached, and a fresh adapter over that list replaces any existing
                                // one.
                                List<NewsItem> allNews = manager.getAllNews();
                                mHeadlinesAdapter = new HeadlinesAdapter(mActivity, allNews);
                                mHeadlinesAdapter.getCallbacks().add(mNewsCallback);
                                mHeadlinesList.setAdapter(mHeadlinesAdapter);
                                Log.v(TAG, "All news Found " + mHeadlinesAdapter.getItemCount());
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mHeadlinesLoadingView.setVisibility(View.GONE);
                                        if(mHeadlinesAdapter != null && mHeadlinesAdapter.getItemCount() > 0) {
                                            mHeadlinesEmptyView.setVisibility(View.GONE);
                                        } else {
                                            mHeadlinesEmptyView.setVisibility(View.VISIBLE);
                                        }
                                        mHeadlinesRefreshLayout.setRefreshing(false);
                                    }
                                });

                            }
                        }));
                    }
                };
                // A swipe posts the same runnable as the first load on an empty cache.
                mHeadlinesRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        mHandler.post(refreshHeadlines);
                    }
                });
                // An empty cache starts a fetch at once; otherwise the page is filled from the
                // cache and no request is made until the user swipes.
                if(allNews.isEmpty()) {
                    mHandler.post(refreshHeadlines);
                } else {
                    // A new adapter is built in this branch each time, so a page rebuilt by the
                    // pager does not reuse the previous grid's adapter.
                    mHeadlinesAdapter = new HeadlinesAdapter(mActivity, allNews);
                    mHeadlinesAdapter.getCallbacks().add(mNewsCallback);
                    mHeadlinesList.setAdapter(mHeadlinesAdapter);

                    mHeadlinesLoadingView.setVisibility(View.GONE);
                    if(mHeadlinesAdapter != null && mHeadlinesAdapter.getItemCount() > 0) {
                        mHeadlinesEmptyView.setVisibility(View.GONE);
                    } else {
                        mHeadlinesEmptyView.setVisibility(View.VISIBLE);
                    }
                    mHeadlinesRefreshLayout.setRefreshing(false);
                    Log.v(TAG, "All news Found " + mHeadlinesAdapter.getItemCount());
                }

                break;
            case 1:

                // The category page keeps the list layout and its ListView; no grid is used here.
                mByCategoryList = listView.findViewById(R.id.list);
                mByCategoryList.setBackgroundColor(mActivity.getResources().getColor(R.color.light_gray));
                mByCategoryLoadingView = listView.findViewById(R.id.loading_wrapper);
                mByCategoryEmptyView = listView.findViewById(R.id.empty_wrapper);
                mByCategoryRefreshLayout = listView.findViewById(R.id.refresh);
                // Same fetch pattern as the headlines page, but here the empty view follows the
                // size of the fetched list rather than the adapter's count, so an empty fetch
                // shows the empty view even when older items remain in the adapter.
                final Runnable refreshByCategory = new Runnable() {
                    @Override
                    public void run() {
                        mByCategoryRefreshLayout.setRefreshing(true);
                        manager.updateNews(track(new NewsManager.RequestCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onComplete(Object result) {
                                final List<NewsItem> news = (List<NewsItem>) result;
                                if(news != null && news.size()>0) {
                                    // First data creates the adapter and registers the category
                                    // click callback on it; later fetches append with addAll.
                                    if(mByCategoryAdapter == null) {
                                        mByCategoryAdapter = new ByCategoryAdapter(mActivity, news);
                                        mByCategoryAdapter.getCallbacks().add(mByCategoryCallback);
                                        mByCategoryList.setAdapter(mByCategoryAdapter);
                                    } else {
                                        mByCategoryAdapter.addAll(news);
                                        if(mByCategoryList.getAdapter() == null) {
                                            mByCategoryList.setAdapter(mByCategoryAdapter);
                                        }
                                    }
                                    // This is the pager's own notifyDataSetChanged, which signals
                                    // the ViewPager, not the ListView's adapter.
                                    notifyDataSetChanged();
                                    Log.w(TAG, "Found " + news + " business news");
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mByCategoryLoadingView.setVisibility(View.GONE);
                                        if(news != null && news.size() > 0) {
                                            mByCategoryEmptyView.setVisibility(View.GONE);
                                        } else {
                                            mByCategoryEmptyView.setVisibility(View.VISIBLE);
                                        }
                                        mByCategoryRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure the category list is rebuilt from the cache with a
                                // new adapter, and the empty view follows the cache size.
                                final List<NewsItem> news = manager.getAllNews();
                                mByCategoryAdapter = new ByCategoryAdapter(mActivity, news);
                                mByCategoryAdapter.getCallbacks().add(mByCategoryCallback);
                                mByCategoryList.setAdapter(mByCategoryAdapter);
                                Log.w(TAG, "Found " + news.size() + " by category items.");
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mByCategoryLoadingView.setVisibility(View.GONE);
                                        if(news.size() > 0) {
                                            mByCategoryEmptyView.setVisibility(View.GONE);
                                        } else {
                                            mByCategoryEmptyView.setVisibility(View.VISIBLE);
                                        }
                                        mByCategoryRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        }));
                    }
                };
                mByCategoryRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        mHandler.post(refreshByCategory);
                    }
                });
                if(allNews.isEmpty()) {
                    mHandler.post(refreshByCategory);
                } else {
                    // Filled from the cache; in this branch the empty view follows the adapter's
                    // getCount rather than the list size.
                    mByCategoryAdapter = new ByCategoryAdapter(mActivity, allNews);
                    mByCategoryAdapter.getCallbacks().add(mByCategoryCallback);
                    mByCategoryLoadingView.setVisibility(View.GONE);
                    if(mByCategoryAdapter.getCount() > 0) {
                        mByCategoryEmptyView.setVisibility(View.GONE);
                    } else {
                        mByCategoryEmptyView.setVisibility(View.VISIBLE);
                    }
                    mByCategoryList.setAdapter(mByCategoryAdapter);
                    Log.w(TAG, "Found " + allNews.size() + " by category items.");
                    mByCategoryRefreshLayout.setRefreshing(false);
                }

                break;


            case 2:
                // Without large_wrapper the source page is a ListView backed by BySourceAdapter.
                // With it the page is swapped for the grid layout backed by SourcesAdapter, and
                // mBySourceList is not assigned.
                if(listView.findViewById(R.id.large_wrapper) == null) {
                    mBySourceList = listView.findViewById(R.id.list);
                    mBySourceList.setBackgroundColor(mActivity.getResources().getColor(R.color.gray_holo_light));
                } else {
                    listView = inflater.inflate(R.layout.list_item, null, false);
                    mSourcesList = listView.findViewById(R.id.recyclerview);
                    // Same column rule as the headlines grid, using the column width chosen above.
                    mSourcesList.setLayoutManager(new GridLayoutManager(mApplication, (displaymetrics.widthPixels/columnWidth)>2?(displaymetrics.widthPixels/columnWidth):2));
                    mSourcesList.setBackgroundColor(mActivity.getResources().getColor(R.color.light_gray));
                }
                mBySourceLoadingView = listView.findViewById(R.id.loading_wrapper);
                mBySourceEmptyView = listView.findViewById(R.id.empty_wrapper);
                mBySourceRefreshLayout = listView.findViewById(R.id.refresh);
                // Fetch for the source page. On first data BySourceAdapter is created even in the
                // grid layout, where a SourcesAdapter over the same items is what the grid shows.
                final Runnable refreshBySource = new Runnable() {
                    @Override
                    public void run() {
                        mBySourceRefreshLayout.setRefreshing(true);
                        manager.updateNews(track(new NewsManager.RequestCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onComplete(Object result) {
                                final List<NewsItem> news = (List<NewsItem>) result;
                                Log.d(TAG, "Fetch by source, items = "+(news != null ? news.size() : 0));
                                if(news != null && news.size()>0) {
                                    if(mBySourceAdapter == null) {
                                        Log.w(TAG, "Adapter is null??!!!!!!!!!");
                                        mBySourceAdapter = new BySourceAdapter(mActivity, news);
                                        mBySourceAdapter.getCallbacks().add(mBySourceEntryCallback);
                                        if(mBySourceList != null) {
                                            mBySourceList.setAdapter(mBySourceAdapter);
                                        } else {
                                            mSourcesAdapter = new SourcesAdapter(mActivity, news);
                                            mSourcesAdapter.getCallbacks().add(mBySourceEntryCallback);
                                            mSourcesList.setAdapter(mSourcesAdapter);
                                        }
                                    } else {
                                        Log.i(TAG, "Send items to adapter..");
                                        mBySourceAdapter.addAllNewsItem(news);
                                        // Reattaches when the page was rebuilt and its ListView
                                        // has no adapter; in the grid case the stored
                                        // SourcesAdapter is set on the grid.
                                        if(mBySourceList == null || mBySourceList.getAdapter() == null) {
                                            if(mBySourceList != null) {
                                                mBySourceList.setAdapter(mBySourceAdapter);
                                            } else {
                                                mSourcesList.setAdapter(mSourcesAdapter);
                                            }
                                        }
                                    }
                                    notifyDataSetChanged();
                                    Log.w(TAG, "Found " + news.size() + " items (by source).");
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBySourceLoadingView.setVisibility(View.GONE);
                                        // The empty view follows BySourceAdapter's getCount even
                                        // in the grid layout, where that adapter is built on a
                                        // successful fetch but not displayed.
                                        if(mBySourceAdapter != null && mBySourceAdapter.getCount() > 0) {
                                            mBySourceEmptyView.setVisibility(View.GONE);
                                        } else {
                                            mBySourceEmptyView.setVisibility(View.VISIBLE);
                                        }
                                        mBySourceRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure the cache is shown in whichever view the layout uses,
                                // with a new adapter replacing the old one.
                                final List<NewsItem> news = manager.getAllNews();
                                if(mBySourceList != null) {
                                    mBySourceAdapter = new BySourceAdapter(mActivity, news);
                                    mBySourceAdapter.getCallbacks().add(mBySourceEntryCallback);
                                    mBySourceList.setAdapter(mBySourceAdapter);
                                } else {
                                    mSourcesAdapter = new SourcesAdapter(mActivity, news);
                                    mSourcesAdapter.getCallbacks().add(mBySourceEntryCallback);
                                    mSourcesList.setAdapter(mSourcesAdapter);
                                }
                                Log.w(TAG, "By Source Found " + news.size() + " by source items.");
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBySourceLoadingView.setVisibility(View.GONE);
                                        if(news.size() > 0) {
                                            mBySourceEmptyView.setVisibility(View.GONE);
                                        } else {
                                            mBySourceEmptyView.setVisibility(View.VISIBLE);
                                        }
                                        mBySourceRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        }));
                    }
                };
                mBySourceRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        mHandler.post(refreshBySource);
                    }
                });

                // With cached news the page is filled at once and the spinner stopped; otherwise a
                // fetch is posted.
                if(allNews.isEmpty()) {
                    mHandler.post(refreshBySource);
                } else {
                    mBySourceRefreshLayout.setRefreshing(false);
                    if(mBySourceList != null) {
                        mBySourceAdapter = new BySourceAdapter(mActivity, allNews);
                        mBySourceAdapter.getCallbacks().add(mBySourceEntryCallback);
                        mBySourceList.setAdapter(mBySourceAdapter);
                    } else {
                        mSourcesAdapter = new SourcesAdapter(mActivity, allNews);
                        mSourcesAdapter.getCallbacks().add(mBySourceEntryCallback);
                        mSourcesList.setAdapter(mSourcesAdapter);
                    }
                    mBySourceLoadingView.setVisibility(View.GONE);
                    // allNews is non-empty in this branch, so this hides the empty view.
                    if(allNews.size() > 0) {
                        mBySourceEmptyView.setVisibility(View.GONE);
                    } else {
                        mBySourceEmptyView.setVisibility(View.VISIBLE);
                    }
                    Log.w(TAG, "By Source Found " + allNews.size() + " by source items.");
                }

                break;
        }
        ((ViewPager) container).addView(listView);
        return listView;
    }

    /** The manager keeps each page's callback for every later fetch, until release. */
    private NewsManager.RequestCallback track(NewsManager.RequestCallback callback) {
        // Callbacks are only removed by release, so the list grows by one for each fetch started.
        mRequestCallbacks.add(callback);
        return callback;
    }

    /** Called when the screen is destroyed: its pages get no more fetch results. */
    public void release() {
        // Same singleton the pages fetched through, so removeCallback reaches the callbacks
        // registered there.
        NewsManager manager = NewsManager.getInstance(mApplication);
        for (NewsManager.RequestCallback callback : mRequestCallbacks) {
            manager.removeCallback(callback);
        }
        // Cleared so a second release does not remove them again; pages instantiated afterwards
        // start tracking afresh.
        mRequestCallbacks.clear();
    }

    /**
     * Removes the page view from the pager; the fields still point at its views until the page is
     * instantiated again, so a callback that arrives later updates views no longer in the pager.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        HashMap<String, Integer> categoryCounts = new HashMap<>();

        HashMap<String, Integer> sourceCounts = new HashMap<>();

        NewsManager newsManager = NewsManager.getInstance(mApplication);
        List<NewsItem> newsItems = newsManager.getAllNews();
        int total = 0;
        for(NewsItem item: newsItems){
            boolean existingSource = false;
            // Source names are matched ignoring case, so the first spelling seen becomes the key
            // and later case variants add no new key.
            for(String sourceName : sourceCounts.keySet()){
                if(sourceName.equalsIgnoreCase(item.getSourceName())){
                    sourceCounts.put(sourceName, sourceCounts.get(sourceName));
                    existingSource = true;
                }
            }
            if(!existingSource){
                sourceCounts.put(item.getSourceName(), 1);
            }

            boolean existingCat = false;
            for(String category : categoryCounts.keySet()){
                // Categories are compared by reference with ==, not equals. Equal strings that are
                // distinct objects still share one key, because put matches keys with equals.
                if(category == item.getCategory()){
                    categoryCounts.put(category, categoryCounts.get(category));
                    existingCat = true;
                }
            }
            if(!existingCat){
                categoryCounts.put(item.getCategory(), 1);
            }

            total++;
        }

        Log.v(TAG, "getTitle for 1");
        switch(position){
            case 0:
                return "All News"+(total==0?"":" ("+total+")");
            case 1:
                return "By Category"+(categoryCounts.size()==0?"":" ("+categoryCounts.size()+")");
            case 2:
                return "By Source"+(sourceCounts.size()==0?"":" ("+sourceCounts.size()+")");
            // Positions outside 0 to 2 get no title.
            default:
                return null;
        }
    }

    /**
     * Opens a dialog listing the clicked category's items in the list layout, with its loading and
     * empty views hidden and refresh disabled so only the list shows. Choosing an item opens it in
     * the activity and closes the dialog.
     */
    private ByCategoryAdapter.NewsCategoryCallback mByCategoryCallback = new ByCategoryAdapter.NewsCategoryCallback() {
        @Override
        public void onClick(final View view, final String category, final List<NewsItem> newsItems) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            // The category is upper-cased and wrapped in underline and bold tags, which
            // Html.fromHtml turns into styled title text.
            builder.setTitle(Html.fromHtml("<u><b>"+category.toUpperCase()+" NEWS</b></u>"));
            final View listView = LayoutInflater.from(mActivity).inflate(R.layout.list, null);
            listView.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
            listView.findViewById(R.id.empty_wrapper).setVisibility(View.GONE);
            // Disabled so pulling the dialog's list does not trigger the refresh gesture; no
            // refresh listener is set on this layout.
            listView.findViewById(R.id.refresh).setEnabled(false);
            ListView list = listView.findViewById(R.id.list);
            list.setBackgroundColor(mActivity.getResources().getColor(R.color.gray_holo_light));
            final NewsAdapter newsAdapter = new NewsAdapter(mApplication, newsItems);
            list.setAdapter(newsAdapter);
            builder.setView(listView);
            builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The dialog is created and shown before the item callback is added, because that
            // callback must dismiss this dialog instance.
            final Dialog dlg = builder.create();
            dlg.show();
            newsAdapter.getNewsItemCallbacks().add(new NewsAdapter.NewsItemCallbacks() {
                @Override
                public void onClick(View view, NewsItem newsItem) {
                    mActivity.showNewsItem(newsItem);
                    dlg.dismiss();
                }

                @Override
                public void onViewMore(View view, NewsItem newsItem) {

                }
            });
        }

        @Override
        public void onLongClick(View view, final String category, final List<NewsItem> newsItems) {

        }
    };

    /**
     * Same dialog as the category callback, filled with the news the clicked NewsSource carries;
     * it is registered on both BySourceAdapter and SourcesAdapter.
     */
    private BySourceAdapter.NewsSourceCallback mBySourceEntryCallback = new BySourceAdapter.NewsSourceCallback() {
        @Override
        public void onClick(View view, final NewsSource newsSource) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(Html.fromHtml("<u>News published by '<b>" + newsSource.getName() + "'</b></u>"));
            final View listView = LayoutInflater.from(mActivity).inflate(R.layout.list, null);
            listView.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
            listView.findViewById(R.id.empty_wrapper).setVisibility(View.GONE);
            listView.findViewById(R.id.refresh).setEnabled(false);
            ListView list = listView.findViewById(R.id.list);
            list.setBackgroundColor(mActivity.getResources().getColor(R.color.gray_holo_light));
            final NewsAdapter newsAdapter = new NewsAdapter(mApplication, newsSource.getNews());
            list.setAdapter(newsAdapter);
            builder.setView(listView);
            builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final Dialog dlg = builder.create();
            dlg.show();
            newsAdapter.getNewsItemCallbacks().add(new NewsAdapter.NewsItemCallbacks() {
                @Override
                public void onClick(View view, NewsItem newsItem) {
                    mActivity.showNewsItem(newsItem);
                    dlg.dismiss();
                }

                @Override
                public void onViewMore(View view, NewsItem newsItem) {

                }
            });

        }

        @Override
        public void onLongClick(View view, final NewsSource newsSource) {

        }
    };

    /**
     * Registered on every HeadlinesAdapter the pager builds; clicking a source in the headlines
     * grid opens the same kind of dialog with that source's news.
     */
    private HeadlinesAdapter.SourceCallback mNewsCallback = new HeadlinesAdapter.SourceCallback() {
        @Override
        public void onClick(View v, final NewsSource newsSource) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(Html.fromHtml("<u>Headlines from <b>'" + newsSource.getName() + "'</b></u>"));
            final View listView = LayoutInflater.from(mActivity).inflate(R.layout.list, null);
            listView.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
            listView.findViewById(R.id.empty_wrapper).setVisibility(View.GONE);
            listView.findViewById(R.id.refresh).setEnabled(false);
            ListView list = listView.findViewById(R.id.list);
            list.setBackgroundColor(mActivity.getResources().getColor(R.color.gray_holo_light));
            final NewsAdapter newsAdapter = new NewsAdapter(mActivity, newsSource.getNews());
            list.setAdapter(newsAdapter);
            builder.setView(listView);
            builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final Dialog dlg = builder.create();
            dlg.show();
            newsAdapter.getNewsItemCallbacks().add(new NewsAdapter.NewsItemCallbacks() {
                @Override
                public void onClick(View view, NewsItem newsItem) {
                    mActivity.showNewsItem(newsItem);
                    dlg.dismiss();
                }

                @Override
                public void onViewMore(View view, NewsItem newsItem) {

                }
            });

        }

    };
}
