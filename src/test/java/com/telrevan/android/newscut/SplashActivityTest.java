/*
 * Tests SplashActivity once launch has run the main looper past the splash. With no stored email
 * it shows a four-page intro whose pager and radio-button dots must stay in step both ways. With a
 * stored email it opens NewsActivity and finishes. The intro's last page must refuse to continue
 * until the agree box is checked.
 */
package com.telrevan.android.newscut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashActivityTest extends NewsTestBase {

    private SplashActivity launch() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs 2.1 seconds of main-looper time. The tests below expect the logo to be hidden by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        return activity;
    }

    @Test
    public void introFollowsDotsAndSkip() {
        SplashActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wrapper).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.logo_wrapper).getVisibility());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        RadioGroup dots = activity.findViewById(R.id.radiogroup0);
        assertEquals(4, pager.getAdapter().getCount());

        // Skip on the first page moves to the second page and checks its dot; it does not leave
        // the intro.
        pager.getChildAt(0).findViewById(R.id.skip).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.id.radio1, dots.getCheckedRadioButtonId());

        // A dot click moves the pager, and setCurrentItem below checks the matching dot, so both
        // directions are tested.
        activity.findViewById(R.id.radio3).performClick();
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals(R.id.radio2, dots.getCheckedRadioButtonId());
        // No activity was started, so skip and the dots only move within the intro.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedEmailOpensTheNews() {
        // With uemail stored, the intro is skipped.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("uemail", "reader@news.test").commit();
        SplashActivity activity = launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishNeedsTheAgreeBox() {
        SplashActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        View page = null;
        // The last page is found by its id among every view under the pager, keeping the visible
        // one.
        for (View view : views(pager)) {
            if (view.getId() == R.id.finish_layout && view.getVisibility() == View.VISIBLE) page = view;
        }

        page.findViewById(R.id.finish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Matched anywhere in the window's visible texts, whichever view shows the warning.
        assertTrue(texts(activity.getWindow().getDecorView()).toString().contains("You have to accept"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        ((CheckBox) page.findViewById(R.id.agree)).setChecked(true);
        // Once the box is checked, the same click opens AccountsActivity and finishes the splash.
        page.findViewById(R.id.finish).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
