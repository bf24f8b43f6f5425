/*
 * Hosts the settings screen, choosing between one flat list of preferences and a two-pane layout
 * of headers and fragments, based on screen size and API level. onCreate stores the activity in a
 * static field. onPostCreate then builds the flat screen from the general and notification XML
 * resources, while onBuildHeaders loads headers whose fragments add those same resources
 * separately. Each bound preference goes through bindPreferenceSummaryToValue, which reads its
 * stored value and passes it to one shared listener that rewrites the summary. Both that listener
 * and the value reader reach resources and shared preferences through the static activity
 * reference, so it must be set before any binding runs.
 */
package com.telrevan.android.newscut;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrevan.android.newscut.views.PreferencesCategory;

import java.util.List;

public class SettingsActivity extends AppCompatPreferenceActivity {

    private static final boolean ALWAYS_SIMPLE_PREFS = false;
    /**
     * Shared-preference keys; findPreference and the listener's switch look preferences up by
     * these exact strings, so they must equal the keys declared in the preference XML.
     */
    public static final String PREF_NOTIFICATIONS_ENABLED = "enable_notifications";
    public static final String PREF_ENABLE_UPDATES = "check_updates";
    public static final String PREF_WEAR_NOTIFICATIONS_ENABLED = "enable_notifications_wear";
    public static final String PREF_NOTIFICATION_MODE = "notification_mode";
    public static final String PREF_NOTIFICATION_TONE = "notif_tone";
    public static final String PREF_DATE_RANGE = "range";
    public static final String PREF_COUNTRY = "country";
    public static final String PREF_LANGUAGE = "language";
    private static final String TAG = "SettingsActivity";
    /**
     * Most recently assigned settings activity; the static listener and getPreference use it for
     * resources and default shared preferences, and both onCreate and onBuildHeaders assign it.
     */
    private static SettingsActivity sInstance;
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // toString also turns the Integer or Boolean values that getPreference can return into
            // text, so every stored type can take this path.
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                // For list preferences, look up the display value in the
                // matching resource array.
                ListPreference listPreference = (ListPreference) preference;
                // Each case finds the stored value's index in a values array, ignoring case, and
                // shows the entry at that same index from a parallel display array, so the two
                // arrays must keep the same order and length. For example, if the stored country
                // equals country_values[2], the summary becomes "Current country is " plus
                // country_names[2]. If nothing matches, the summary is left as it was.
                switch (listPreference.getKey()) {
                    case PREF_LANGUAGE:
                        String[] availableLanguages = sInstance.getResources().getStringArray(R.array.languages_values);
                        for (int j = 0; j < availableLanguages.length; j++) {
                            if (availableLanguages[j].equalsIgnoreCase(stringValue)) {
                                listPreference.setSummary("Current language is " + sInstance.getResources().getStringArray(R.array.languages_array)[j]);
                            }
                        }
                        break;
                    case PREF_COUNTRY:
                        String[] availableCountries = sInstance.getResources().getStringArray(R.array.country_values);
                        for (int j = 0; j < availableCountries.length; j++) {
                            if (availableCountries[j].equalsIgnoreCase(stringValue)) {
                                listPreference.setSummary("Current country is " + sInstance.getResources().getStringArray(R.array.country_names)[j]);
                                break;
                            }
                        }
                        break;
                    case PREF_NOTIFICATION_MODE:
                        String[] availableModes = sInstance.getResources().getStringArray(R.array.pref_notif_mode_values);
                        for (int j = 0; j < availableModes.length; j++) {
                            if (availableModes[j].equalsIgnoreCase(stringValue)) {
                                listPreference
                                        .setSummary("Current mode is " + sInstance.getResources().getStringArray(R.array.pref_notif_mode_titles)[j]);
                                break;
                            }
                        }
                        break;
                }

            } else if (preference instanceof RingtonePreference) {
            } else if (preference instanceof CheckBoxPreference) {
            } else if (preference instanceof EditTextPreference) {
                // Text preferences show the raw value; for example, a stored 7 gives "Current
                // value is 7".
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                editTextPreference.setSummary("Current value is " + stringValue);
            } else {
                // Any exception in this branch makes the listener return false, which tells the
                // preference framework not to save the new value.
                try {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                        if (preference instanceof SwitchPreference) {
                            SwitchPreference switchPreference = (SwitchPreference) preference;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            }
            // Returning true lets the framework save the value; ringtone and checkbox preferences
            // reach here with their summaries unchanged.
            return true;


        }


    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set first: fragments restored inside super.onCreate bind their summaries through it.
        sInstance = this;
        super.onCreate(savedInstanceState);
        // Called after super.onCreate so that the content view and any theme action bar exist
        // before the title is styled or a toolbar is added.
        setupActionBar();
    }

    /**
     * Styles the action bar title, or adds a toolbar when there is no action bar.
     */
    private void setupActionBar() {
        Log.d(TAG, "setupActionBar");

        // With a theme action bar, only its title is styled. Otherwise a Toolbar is inflated and
        // placed over the preference list by hand.
        if (getSupportActionBar() != null) {

            // Looks up the platform's own title view by resource name. When no such view is found,
            // the title is recolored instead with a white span over its full length.
            TextView textView = findViewById(getResources().getIdentifier("action_bar_title", "id", "android"));
            if (textView != null) {
                textView.setTextSize(18);
                textView.setTextColor(getResources().getColor(android.R.color.white));
            } else {
                Spannable spannable = new SpannableString(getSupportActionBar().getTitle());
                spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                getSupportActionBar().setTitle(spannable);
            }

            // Show the home icon in the action bar.
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        } else {

            Toolbar bar;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Climbs three parents up from the list and inserts the toolbar as the first child
                // of that ancestor, so it sits above the list; the cast requires that ancestor to
                // be a LinearLayout.
                LinearLayout root = (LinearLayout) findViewById(android.R.id.list)
                        .getParent().getParent().getParent();
                bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
                root.addView(bar, 0); // insert at top
            } else {
                // On older versions the list is taken out of the content frame and added back
                // first, and the toolbar is added after it so it draws on top; the list's top
                // padding below keeps its first row from being hidden.
                ViewGroup root = findViewById(android.R.id.content);
                ListView content = (ListView) root.getChildAt(0);
                root.removeAllViews();
                bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
                bar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

                int height;
                TypedValue tv = new TypedValue();
                // The height comes from the theme's actionBarSize, converted from a complex
                // dimension to pixels. If the attribute cannot be resolved, the code falls back to
                // the toolbar's own height, which is 0 before layout.
                if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                    height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                } else {
                    height = bar.getHeight();
                }
                content.setPadding(0, height, 0, 0);
                root.addView(content);
                root.addView(bar);
            }

            // The toolbar's navigation button closes the activity, just as the home item does in
            // onOptionsItemSelected.
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "onNavClick... ");
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs once onCreate has finished, so the list view exists; in two-pane mode this call
        // adds nothing.
        setupSimplePreferencesScreen();

        ListView list = getListView();
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
        // The density is cast to int before doubling. For example, density 1.5 gives 1 * 2 = 2
        // pixels, not 3, and density 0.75 gives 0.
        list.setDividerHeight((int) getResources().getDisplayMetrics().density * 2);

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public boolean isValidFragment(String fragmentName) {
        // Headers may launch only these two fragment classes, plus whatever the superclass
        // accepts.
        return GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName)
                || super.isValidFragment(fragmentName);
    }

    /**
     * Shows the simplified settings UI if the device configuration dictates
     * that a simplified, single-pane UI should be shown.
     */
    private void setupSimplePreferencesScreen() {
        if (!isSimplePreferences(this)) {
            return;
        }

        // Order matters here. Each resource and category is appended to the same screen in turn,
        // so a category title sits above the preferences added after it, and each findPreference
        // runs only after its resource is on the screen.
        addPreferencesFromResource(R.xml.pref_title);
        PreferencesCategory basicCategory = new PreferencesCategory(this);
        basicCategory.setTitle("Basic Settings");
        getPreferenceScreen().addPreference(basicCategory);
        addPreferencesFromResource(R.xml.pref_gen);
        bindPreferenceSummaryToValue(findPreference(PREF_LANGUAGE));
        bindPreferenceSummaryToValue(findPreference(PREF_COUNTRY));
        bindPreferenceSummaryToValue(findPreference(PREF_DATE_RANGE));
        PreferencesCategory notificationsCategory = new PreferencesCategory(this);
        notificationsCategory.setTitle("Notifications");
        getPreferenceScreen().addPreference(notificationsCategory);
        addPreferencesFromResource(R.xml.pref_notif);
        bindPreferenceSummaryToValue(findPreference(PREF_NOTIFICATIONS_ENABLED));
        bindPreferenceSummaryToValue(findPreference(PREF_WEAR_NOTIFICATIONS_ENABLED));
        bindPreferenceSummaryToValue(findPreference(PREF_NOTIFICATION_MODE));
        bindPreferenceSummaryToValue(findPreference(PREF_NOTIFICATION_TONE));

    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes are used only on extra-large screens on HONEYCOMB or later; every other case
        // uses the flat list.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks out the size bits of screenLayout and compares them with XLARGE; for example,
        // SCREENLAYOUT_SIZE_LARGE is below XLARGE, so the result is false.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if the device doesn't have newer APIs like
     * {@link PreferenceFragment} , or if the device
     * doesn't have an extra-large screen. In these cases, a single-pane
     * "simplified" settings UI should be shown.
     */
    private static boolean isSimplePreferences(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Headers are loaded only in two-pane mode; in single-pane mode the target list stays
        // empty and onPostCreate builds the flat screen instead.
        if (!isSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
            for (Header header : target) {
            }
            // Two-pane mode also locks the screen to landscape and turns on the Up arrow on
            // whichever action bar exists.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.d(TAG, "Loaded Multipane prefs..");
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } else if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // Reassigned here too, so the static reference points at the activity that is building
        // headers.
        sInstance = this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected :: " + item.getTitle());
        int id = item.getItemId();
        // The home/Up item closes the activity instead of going to a parent screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // The listener is attached, then called once by hand with the stored value, so the summary
        // is right on first display and is updated on later changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        Object prefValue = getPreference(preference.getKey());
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, prefValue);
    }

    // Reads the stored value as a string, int or boolean, whichever type matches.
    private static Object getPreference(String key) {
        // Tries getString first. A ClassCastException means the key holds another type, so getInt
        // is tried next, then getBoolean; for example, a key stored as true fails the first two
        // reads and returns Boolean.TRUE. A key with no stored value returns getString's default
        // without trying the others. Types that match none of the three return null.
        Object value;
        try {
            value = PreferenceManager.getDefaultSharedPreferences(sInstance).getString(key, "");
        } catch (ClassCastException e) {
            try {
                value = PreferenceManager.getDefaultSharedPreferences(sInstance).getInt(key, 0);
            } catch (ClassCastException ex) {
                try {
                    value = PreferenceManager.getDefaultSharedPreferences(sInstance).getBoolean(key, false);
                } catch (ClassCastException exc) {
                    exc.printStackTrace();
                    return null;
                }
            }
        }
        return value;
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Adds the general resource and binds the same three keys as the flat screen, so both
            // layouts show the same summaries.
            addPreferencesFromResource(R.xml.pref_gen);
            // Bind the summaries of these preferences to their values.
            bindPreferenceSummaryToValue(findPreference(PREF_LANGUAGE));
            bindPreferenceSummaryToValue(findPreference(PREF_COUNTRY));
            bindPreferenceSummaryToValue(findPreference(PREF_DATE_RANGE));
        }
    }

    /**
     * This fragment shows notification preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Adds the notification resource and binds the same four keys as the flat screen.
            addPreferencesFromResource(R.xml.pref_notif);

            // Bind the summaries of these preferences to their values.
            bindPreferenceSummaryToValue(findPreference(PREF_NOTIFICATIONS_ENABLED));
            bindPreferenceSummaryToValue(findPreference(PREF_WEAR_NOTIFICATIONS_ENABLED));
            bindPreferenceSummaryToValue(findPreference(PREF_NOTIFICATION_MODE));
            bindPreferenceSummaryToValue(findPreference(PREF_NOTIFICATION_TONE));
        }
    }

    /**
     * Fragment that adds no preferences of its own.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class RidesPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Only calls the superclass, so this fragment shows an empty list.
            super.onCreate(savedInstanceState);
        }
    }

}
