/*
 * Routes start-up: a true loggedIn flag together with a non-empty stored user opens HomeActivity,
 * anything else opens SignInActivity, and this activity finishes in both cases.
 */
package com.cyroza.icommerce;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    public static final String PREFS_NAME = "userPrefs";
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_main);

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Both conditions must hold, so a set loggedIn flag with an empty stored user still goes
        // to sign-in.
        if(settings.getBoolean("loggedIn", false) && !settings.getString("user", "").isEmpty()) {
            Intent homeIntent = new Intent(this, HomeActivity.class);
            startActivity(homeIntent);

            // finish the current activity so theres not a way back
            finish();
        } else {
            Intent signInIntent = new Intent(this, SignInActivity.class);
            startActivity(signInIntent);

            // finish the current activity so theres not a way back
            finish();
        }

    }
}
