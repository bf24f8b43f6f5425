/*
 * Drives AccountsActivity through Robolectric against the user store. One account is registered,
 * then signed in to first with a wrong password and then with the right one. Each attempt uses a
 * fresh activity from fill. assertOpensNews checks both results of a successful sign-in:
 * NewsActivity is started and the e-mail is stored under uemail.
 */
package com.telrevan.android.newscut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AccountsActivityTest extends NewsTestBase {

    private AccountsActivity fill(String email, String password) {
        // setup() runs create, start and resume, so the click listeners exist before the fields
        // are filled.
        AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.name)).setText("Reader");
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        return activity;
    }

    private void assertOpensNews(AccountsActivity activity, SharedPreferences preferences) {
        assertEquals(NewsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("reader@news.test", preferences.getString("uemail", null));
    }

    @Test
    public void registerThenSignIn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        AccountsActivity register = fill("reader@news.test", "secret");
        register.findViewById(R.id.register).performClick();
        assertOpensNews(register, preferences);
        // Reads the password column straight from the userstore database to check that the typed
        // password is not kept as plain text.
        try (Cursor stored = SQLiteDatabase.openDatabase(register.getDatabasePath("userstore").getPath(), null,
                SQLiteDatabase.OPEN_READONLY).rawQuery("SELECT password FROM users", null)) {
            stored.moveToFirst();
            assertFalse(stored.getString(0).contains("secret"));
        }

        // commit() writes at once, so the null check after the failed sign-in cannot see the
        // e-mail left behind by registering.
        preferences.edit().remove("uemail").commit();
        AccountsActivity wrong = fill("reader@news.test", "guess");
        wrong.findViewById(R.id.sign_in).performClick();
        assertNotNull(((EditText) wrong.findViewById(R.id.password)).getError());
        assertNull(shadowOf(wrong).getNextStartedActivity());
        // A failed sign-in must leave the screen open and start nothing.
        assertFalse(wrong.isFinishing());
        assertNull(preferences.getString("uemail", null));

        AccountsActivity right = fill("reader@news.test", "secret");
        right.findViewById(R.id.sign_in).performClick();
        assertOpensNews(right, preferences);
    }
}
