/*
 * Hosts a ViewPager whose pages come from a NewsPagerAdapter built with this activity. The adapter
 * is kept in a field so that onDestroy can release it before the activity is torn down. The
 * options menu opens SettingsActivity, and showNewsItem hands an article's URL to whichever app
 * can view it.
 */
package com.telrevan.android.newscut;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.telrevan.android.newscut.adapters.NewsPagerAdapter;
import com.telrevan.android.newscut.models.NewsItem;

/**
 * The news screen: three pages (all news, by category, by source) with their titles on a strip.
 */
public class NewsActivity extends AppCompatActivity {

    private NewsPagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_layout);
        ViewPager pager = findViewById(R.id.pager);
        mPagerAdapter = new NewsPagerAdapter(this);
        pager.setAdapter(mPagerAdapter);
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, so the pages stop receiving news once the screen
        // closes.
        mPagerAdapter.release();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the article's page.
     */
    public void showNewsItem(NewsItem newsItem) {
        // If no installed app can view the URL, startActivity throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newsItem.getUrl())));
    }
}
