/*
 * Styles the header row of a preference category: primary-colour row background, accent-colour
 * title background, title upper-cased, start-aligned and vertically centred at 18 sp. onCreateView
 * styles the freshly inflated row and also sets white title text. onBindView, which runs after
 * creation whenever the row is filled, applies the same styling again. The styling is reapplied
 * after super.onBindView because that call writes the title text back in its original case.
 */
package com.telrevan.android.newscut.views;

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

public class PreferencesCategory extends PreferenceCategory {

    public PreferencesCategory(Context context) {
        super(context);
    }

    public PreferencesCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferencesCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleTextView = view.findViewById(android.R.id.title);
        // View.setBackground was added in API 16; older releases only have setBackgroundDrawable.
        // Passing a colour resource to getDrawable yields a solid colour drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(getContext().getResources()
                    .getDrawable(R.color.colorPrimary));
            titleTextView.setBackgroundDrawable(getContext().getResources()
                    .getDrawable(R.color.colorAccent));
        } else {
            view.setBackground(getContext().getResources()
                    .getDrawable(R.color.colorPrimary));
            titleTextView.setBackground(getContext().getResources()
                    .getDrawable(R.color.colorAccent));
        }
        // Locale.US keeps the casing independent of the device language, so letters such as "i"
        // map the same way on every phone.
        titleTextView.setText(titleTextView.getText().toString().toUpperCase(Locale.US));
        titleTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The float overload takes scaled pixels (sp), so the size follows the user's font scale.
        titleTextView.setTextSize(18f);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        TextView titleTextView = view.findViewById(android.R.id.title);
        titleTextView.setText(titleTextView.getText().toString().toUpperCase(Locale.US));
        titleTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        titleTextView.setTextSize(18f);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(getContext().getResources()
                    .getDrawable(R.color.colorPrimary));
            titleTextView.setBackgroundDrawable(getContext().getResources()
                    .getDrawable(R.color.colorAccent));
        } else {
            view.setBackground(getContext().getResources()
                    .getDrawable(R.color.colorPrimary));
            titleTextView.setBackground(getContext().getResources()
                    .getDrawable(R.color.colorAccent));
        }
        // The white text colour is set only here, not in onBindView, so it relies on the bind step
        // not resetting the title colour.
        titleTextView.setTextColor(getContext().getResources()
                .getColor(android.R.color.white));
        return view;
    }
}
