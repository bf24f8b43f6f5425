/*
 * Styles a preference category title during binding: primary-colour text on an accent-colour
 * background, upper-cased and start-aligned at 18 sp. Unlike PreferencesCategory, it leaves the
 * row background alone and does no styling at view creation.
 */
package com.telrevan.android.newscut.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrevan.android.newscut.R;

import java.util.Locale;

public class PreferencesCategoryHeader extends PreferenceCategory {

    public PreferencesCategoryHeader(Context context) {
        super(context);
    }

    public PreferencesCategoryHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferencesCategoryHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onBindView(View view) {
        // Called first because it fills in the title text; the upper-casing below must act on that
        // text.
        super.onBindView(view);
        TextView titleTextView = view.findViewById(android.R.id.title);
        titleTextView.setTextColor(getContext().getResources()
                .getColor(R.color.colorPrimary));
        titleTextView.setBackgroundColor(getContext().getResources()
                .getColor(R.color.colorAccent));
        // Locale.US makes the upper-casing give the same result whatever the device language.
        titleTextView.setText(titleTextView.getText().toString().toUpperCase(Locale.US));
        titleTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        titleTextView.setTextSize(18f);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        // Only delegates, so a new row looks like a stock category until onBindView styles it.
        return super.onCreateView(parent);
    }
}
