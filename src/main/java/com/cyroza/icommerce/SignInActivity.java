/*
 * Collects an email and a password and posts them to the API's signIn call through Ion. The
 * outcome, error or reply, goes to SignUpActivity.signedIn together with this activity and its
 * userPrefs preferences, and that method stores the user and moves on. The network check comes
 * first; with no connection, only not_connected is toasted. The public methods that take a View
 * are the screen's click handlers, for signing in and for leaving to sign-up or the forgotten
 * password screen.
 */
package com.cyroza.icommerce;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * Sign-in screen. On success it stores the same keys as SignUpActivity and opens HomeActivity; it
 * also leads to sign-up and to the forgotten password screen.
 */
public class SignInActivity extends AppCompatActivity {

    EditText email, password;
    /**
     * AccountTest and AppTestBase read the same preferences file by this name.
     */
    public static final String PREFS_NAME = "userPrefs";
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened in onCreate, so the sign-in callback can hand it to signedIn.
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Lets the layout draw behind a translucent status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_sign_in);

        email = (EditText) findViewById(R.id.emailEditText);
        password = (EditText) findViewById(R.id.passEditText);
    }

    public void signIn(View v) {

        // The static check needs a Context, so this activity is passed in.
        if (SignUpActivity.isNetworkAvailable(this)) {
            JsonObject user = new JsonObject();

            user.addProperty("email", email.getText().toString());
            user.addProperty("password", password.getText().toString());

            Ion.with(this)
                    .load(getResources().getString(R.string.api_url) + "signIn")
                    .setJsonObjectBody(user)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // Runs for a failure and for a reply alike; signedIn gets both e and
                            // result and decides between them.
                            SignUpActivity.signedIn(SignInActivity.this, settings, e, result);
                        }
                    });
        } else {
            Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }

    public void goToSignUp(View v) {
        startActivity(new Intent(this, SignUpActivity.class));
        // finish() removes this screen, so Back from sign-up does not return here.
        finish();
    }

    public void goToForgot(View v) {
        startActivity(new Intent(this, ForgotActivity.class));
        // Finished as with sign-up, so Back from ForgotActivity doesn't return to this screen.
        finish();
    }
}
