/*
 * Tests SettingsActivity. The single-pane preference list must show its group headers and
 * summaries. After a restore on an extra-large landscape screen, the activity must show a two-pane
 * header list. Picking a new country must make NewsManager fetch again from the local news API
 * server. Values are set through pick, which applies a choice only when the preference's change
 * listener accepts it.
 */
package com.telrevan.android.newscut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.telrevan.android.newscut.api.NewsManager;
import com.telrevan.android.newscut.views.PreferencesCategory;
import com.telrevan.android.newscut.views.PreferencesCategoryHeader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@SuppressWarnings("deprecation")
public class SettingsActivityTest extends NewsTestBase {

    /** Picks a value as the list's dialog does: the listener first, then the stored value. */
    private static void pick(ListPreference preference, String value) {
        // setValue runs only if the listener returns true, so a rejected pick leaves the stored
        // value as it was. The listener is read from the preference, so a preference with none
        // bound throws NullPointerException here.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) preference.setValue(value);
    }

    @Test
    public void singlePaneShowsGroupsAndSummaries() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) titles.add(String.valueOf(screen.getPreference(i).getTitle()));
        // These are only the screen's direct children, in order. Index 5 is the category, so the
        // Notifications that follows is a separate entry, not the category's title again.
        assertEquals(Arrays.asList("News Reader", "Basic Settings", "Language", "Country", "Headlines", "Notifications",
                "Notifications", "Notifications on wearables", "Notification mode", "Notification tone"), titles);
        assertTrue(screen.getPreference(0) instanceof PreferencesCategoryHeader);
        assertTrue(screen.getPreference(5) instanceof PreferencesCategory);

        ListPreference language = (ListPreference) activity.findPreference("language");
        assertEquals("Current language is English", language.getSummary());
        // With no country stored yet, the summary reads All countries.
        assertEquals("Current country is All countries", activity.findPreference("country").getSummary());
        assertEquals("Current mode is Sound and vibration", activity.findPreference("notification_mode").getSummary());
        pick(language, "fr");
        assertEquals("Current language is French", language.getSummary());
        assertEquals("fr", language.getValue());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void extraLargeScreenHasTwoPanes() throws Exception {
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        Bundle state = new Bundle();
        // Saves the state, then tears the first activity down the way the system does before the
        // process is killed.
        first.saveInstanceState(state).pause().stop().destroy();
        // A restart after the process was killed: the restored fragments bind their summaries at once.
        Field instance = SettingsActivity.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Nulling the static field means nothing from the first activity is reachable, as in a
        // fresh process.
        instance.set(null, null);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup(state).get();
        // The fragment that the saved state brought back. Its summary must already be set without
        // any user action.
        PreferenceFragment shown = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        assertEquals("Current language is English", shown.findPreference("language").getSummary());
        assertTrue(activity.onIsMultiPane());
        ListAdapter headers = activity.getListView().getAdapter();
        // Two headers: Basic Settings first, then the notification fragment.
        assertEquals(2, headers.getCount());
        assertEquals("Basic Settings", ((PreferenceActivity.Header) headers.getItem(0)).getTitle(activity.getResources()));
        assertEquals(SettingsActivity.NotificationPreferenceFragment.class.getName(),
                ((PreferenceActivity.Header) headers.getItem(1)).fragment);
    }

    @Test
    public void changingTheCountryFetchesAgain() throws Exception {
        // One US and one British article. With no country stored, the first fetch keeps both.
        articles(article("cnn", "CNN", "Senate vote", "general", "us", "en", "2026-12-01T08:00:00Z"),
                article("bbc-news", "BBC News", "Rail strike", "general", "gb", "en", "2026-12-02T08:00:00Z"));
        NewsManager manager = NewsManagerTest.manager();
        assertEquals(new TreeSet<>(Arrays.asList("Rail strike", "Senate vote")),
                NewsManagerTest.titles(NewsManagerTest.fetchAll(manager)));
        // Cleared so the seven requests counted below are only those caused by the country change.
        stub.getRequests().clear();

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Nothing calls updateNews here, so the change alone must start the fetch.
        pick((ListPreference) activity.findPreference("country"), "gb");
        // Waits for both conditions, because the requests reach the server before their results
        // are stored.
        waitFor(() -> stub.getRequests().size() == 7
                && NewsManagerTest.titles(manager.getAllNews()).equals(new TreeSet<>(Arrays.asList("Rail strike"))));
        // Both separators are required, so a country code that merely begins with gb would not
        // pass.
        assertTrue(stub.getRequests().get(0).contains("&country=gb&"));
    }
}
