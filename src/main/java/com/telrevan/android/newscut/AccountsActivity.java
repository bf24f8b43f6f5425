/*
 * Turns the three text fields into a UserAccount and then either stores it as a new user or checks
 * it against the stored users, using a DbContext that is opened and closed inside each click. On
 * success, signedIn records the e-mail in the default shared preferences and replaces this screen
 * with NewsActivity. A failed sign-in only marks the password field, and the screen stays open.
 * readAccount fills in only e-mail and password, so the name is set only on the register path.
 */
package com.telrevan.android.newscut;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.telrevan.android.newscut.models.UserAccount;
import com.telrevan.android.newscut.userstore.DbContext;

/**
 * Registers a local account or signs in to one; either opens the news screen.
 */
public class AccountsActivity extends AppCompatActivity {

    /**
     * Bound once in onCreate; both click handlers read these fields at click time, so they always
     * see the current text.
     */
    private EditText mName;
    private EditText mEmail;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts_layout);
        mName = findViewById(R.id.name);
        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserAccount account = readAccount();
                account.setName(mName.getText().toString());
                // Opened for this one write and closed before the handler returns, so no database
                // handle outlives the click.
                DbContext dbContext = new DbContext(AccountsActivity.this, null);
                dbContext.createUser(account);
                dbContext.close();
                signedIn(account);
            }
        });
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserAccount account = readAccount();
                DbContext dbContext = new DbContext(AccountsActivity.this, null);
                boolean found = dbContext.findUser(account);
                dbContext.close();
                if (found) {
                    signedIn(account);
                } else {
                    // The error is shown on the field and no activity is started, so the user
                    // stays here to try again.
                    mPassword.setError(getString(R.string.error_sign_in));
                }
            }
        });
    }

    private UserAccount readAccount() {
        UserAccount account = new UserAccount();
        account.setEmail(mEmail.getText().toString());
        account.setPassword(mPassword.getText().toString());
        return account;
    }

    /**
     * Stores the e-mail that SplashActivity looks for, so the next start goes straight to the news.
     */
    private void signedIn(UserAccount account) {
        // apply() writes in the background. finish() below removes this screen, so pressing Back
        // on the news screen does not return here.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("uemail", account.getEmail()).apply();
        startActivity(new Intent(this, NewsActivity.class));
        finish();
    }
}
