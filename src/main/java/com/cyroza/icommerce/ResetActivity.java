/*
 * Lets the user reset a password with a code. resetPassword sends the two typed fields as JSON to
 * the resetPassword endpoint under the api_url resource. On a true "status" it shows a notice and
 * moves to SignInActivity through goToSignIn. A failed request and a false status each only show a
 * toast and leave the screen open.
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

public class ResetActivity extends AppCompatActivity {

    EditText code, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw under a translucent status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_reset);

        code = (EditText)findViewById(R.id.codeEditText);
        password = (EditText)findViewById(R.id.passwordEditText);
    }

    /**
     * Also called from the request callback with a null view, which it never reads. finish()
     * removes this screen so back does not return to it.
     */
    public void goToSignIn(View view) {
        Intent intent = new Intent(this, SignInActivity.class);

        startActivity(intent);
        finish();
    }

    public void resetPassword(View view) {
        // Kept so the anonymous callback can hand this activity to Toast.
        final Activity activity = this;

        JsonObject data = new JsonObject();

        data.addProperty("code", code.getText().toString());
        data.addProperty("password", password.getText().toString());

        Ion.with(this)
                .load(getResources().getString(R.string.api_url) + "resetPassword")
                .setJsonObjectBody(data)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null) {
                            Toast.makeText(activity, getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                        } else if (result.get("status").getAsBoolean()) {
                            Toast.makeText(activity, getString(R.string.password_reset), Toast.LENGTH_LONG).show();
                            goToSignIn(null);
                        }
                        else {
                            Toast.makeText(activity, getString(R.string.invalid_code), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
