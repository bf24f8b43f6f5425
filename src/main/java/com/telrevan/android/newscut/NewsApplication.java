package com.telrevan.android.newscut;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedList;
import java.util.List;

public class NewsApplication extends Application {

    /**
     * SharedPreferences holds its listeners weakly, so the application keeps them alive for as long
     * as it runs.
     */
    private final List<SharedPreferences.OnSharedPreferenceChangeListener> mListeners = new LinkedList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before any listener is registered, so that opening the settings for the first time
        // does not count as a change of language, country or range.
        PreferenceManager.setDefaultValues(this, R.xml.pref_gen, false);
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mListeners.add(listener);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(listener);
    }
}
