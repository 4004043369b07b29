/*
 * Lets the user ask for a password recovery by email. recoverPassword posts the typed email to
 * forgotPassword and, on a true status, opens ResetActivity and closes this screen. goToSignIn
 * opens SignInActivity and closes this screen the same way.
 */
package com.cyroza.icommerce;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class ForgotActivity extends AppCompatActivity {

    EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw under a translucent status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_forgot);
        email = (EditText) findViewById(R.id.emailEditText);
    }

    /**
     * Takes a View so it has the signature a layout onClick attribute requires. The view itself is
     * not used.
     */
    public void goToSignIn(View view){
        startActivity(new Intent(this, SignInActivity.class));
        finish();
    }

    public void recoverPassword(View view){
        JsonObject jsonObject = new JsonObject();
        // The text is sent as typed, with no check for empty or malformed input.
        jsonObject.addProperty("email", email.getText().toString());
        // Captured for the callback, where this refers to the anonymous callback object.
        final Activity activity = this;
        Ion.with(this)
                .load(getResources().getString(R.string.api_url) + "forgotPassword")
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // On a failed request or a false status the user stays here with a toast.
                        if (e != null) {
                            Toast.makeText(activity, getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                        } else if(result.get("status").getAsBoolean()){
                            Intent intent = new Intent(activity, ResetActivity.class);
                            startActivity(intent);
                            // finish removes this screen, so Back from ResetActivity does not
                            // return here.
                            finish();
                        } else {
                            Toast.makeText(activity, getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
