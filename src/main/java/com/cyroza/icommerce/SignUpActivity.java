/*
 * Registration screen. On create, it fetches sponsor names from getSignUpData to fill the sponsor
 * field's autocomplete, showing a spinner until the call ends or the device is found offline.
 * signUp posts the form fields to the signUp endpoint and passes the reply to signedIn. signedIn
 * stores the login keys in the userPrefs preferences and opens HomeActivity on success.
 * isNetworkAvailable and signedIn are static and take the activity or context as arguments, so
 * they hold no state from this instance.
 */
package com.cyroza.icommerce;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class SignUpActivity extends AppCompatActivity {

    /**
     * Form fields bound once in onCreate; signUp reads their text when the button is pressed.
     */
    EditText name, email, phone, password, rpassword, ibo;
    AutoCompleteTextView sponsor;
    /**
     * Name of the private preferences file where signedIn writes loggedIn, userId, userToken and
     * user.
     */
    public static final String PREFS_NAME = "userPrefs";
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Lets the layout draw behind a translucent status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_sign_up);

        name = (EditText)findViewById(R.id.nameEditText);
        email = (EditText)findViewById(R.id.emailEditText);
        phone = (EditText)findViewById(R.id.phoneEditText);
        password = (EditText)findViewById(R.id.passEditText);
        rpassword = (EditText)findViewById(R.id.rpassEditText);
        sponsor = (AutoCompleteTextView)findViewById(R.id.sponsorEditText);
        // All seven views must exist in activity_sign_up, or the setSingleLine calls below throw.
        ibo = (EditText)findViewById(R.id.iboEditText);

        name.setSingleLine(true);
        sponsor.setSingleLine(true);
        ibo.setSingleLine(true);

        // An untitled, indeterminate spinner; each of the three paths below dismisses it, so the
        // form does not stay blocked.
        final ProgressDialog ringProgressDialog = ProgressDialog.show(SignUpActivity.this, "", getString(R.string.loading), true);

        if (isNetworkAvailable(this)) {
            JsonObject json = new JsonObject();
            // A fixed one-property body is sent, so no form data goes with this request.
            json.addProperty("foo", "bar");
            Ion
                    .with(SignUpActivity.this)
                    .load(getResources().getString(R.string.api_url) + "getSignUpData")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // The spinner is dismissed and the method returns before result is
                            // read, since it holds no data when e is set.
                            if (e != null) {
                                ringProgressDialog.dismiss();
                                Toast.makeText(SignUpActivity.this, getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                                return;
                            }
                            List<String> sponsorOptions = new ArrayList<>();
                            // Each entry in "sponsors" is read as a plain string.
                            JsonArray sponsors = result.getAsJsonArray("sponsors");
                            for (int i = 0; i < sponsors.size() ; i++) {
                                sponsorOptions.add(sponsors.get(i).getAsString());
                            }
                            // The one-line dropdown layout lists the names as suggestions while
                            // the sponsor field is typed in.
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseContext(),android.R.layout.simple_dropdown_item_1line, sponsorOptions);
                            sponsor.setAdapter(adapter);
                            // Dismissed only after the adapter is set, so suggestions are ready
                            // when the form becomes usable.
                            ringProgressDialog.dismiss();
                        }
                    });
        } else {
            ringProgressDialog.dismiss();
            Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when an active network exists and reports itself connected. Sign-in asks it too.
     */
    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Both parts are needed: a network can be active but not yet connected, and with no active
        // network the info is null.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void goToSignIn (View v) {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        // Finishing means Back from the sign-in screen does not return here.
        finish();
    }

    public void signUp (View v) {

        if(isNetworkAvailable(this)) {
            JsonObject user = new JsonObject();

            // Values are sent as typed with no local checks; the password and its confirmation
            // both go to the server to compare.
            user.addProperty("name", name.getText().toString());
            user.addProperty("email", email.getText().toString());
            user.addProperty("phone", phone.getText().toString());
            user.addProperty("password", password.getText().toString());
            user.addProperty("password_confirmation", rpassword.getText().toString());
            user.addProperty("sponsor", sponsor.getText().toString());
            user.addProperty("ibo", ibo.getText().toString());

            // Captured so the static handler gets this screen to start HomeActivity from and to
            // finish.
            final Activity activity = SignUpActivity.this;

            Ion.with(this)
                    .load(getResources().getString(R.string.api_url) + "signUp")
                    .setJsonObjectBody(user)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // The same handler also serves sign-in replies, so both screens store
                            // the login the same way.
                            signedIn(activity, settings, e, result);
                        }
                    });
        } else {
            Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles a signUp or signIn reply. A status of 1 means success: the keys are stored, HomeActivity
     * opens and the calling screen finishes. Any other value shows the server's "error" text, and a
     * failed request (e set, no result) shows request_failed.
     */
    static void signedIn(Activity activity, SharedPreferences settings, Exception e, JsonObject result) {
        if (e != null) {
            Toast.makeText(activity, activity.getString(R.string.request_failed), Toast.LENGTH_LONG).show();
        } else if (result.get("status").getAsInt() == 1) {
            SharedPreferences.Editor editor = settings.edit();
            JsonObject user = result.get("user").getAsJsonObject();
            editor.putBoolean("loggedIn", true);
            // userId and userToken are the keys the fragments read to sign their requests, with
            // defaults of 0 and "".
            editor.putInt("userId", user.get("id").getAsInt());
            editor.putString("userToken", user.get("remember_token").getAsString());
            // The whole user object is kept as a JSON string next to the separate id and token.
            editor.putString("user", user.toString());
            // apply writes in the background, so the values are already readable in memory when
            // HomeActivity starts.
            editor.apply();

            Intent intent = new Intent(activity, HomeActivity.class);
            activity.startActivity(intent);
            // Finishing here keeps the calling screen out of the back stack
            // after login.
            activity.finish();
        } else {
            // Any status other than 1 expects an "error" string in the reply and shows it as
            // given.
            Toast.makeText(activity, result.get("error").getAsString(), Toast.LENGTH_LONG).show();
        }
    }
}
