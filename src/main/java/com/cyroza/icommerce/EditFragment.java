/*
 * Lets the signed-in user edit their profile and send it to the server. onCreateView fills the
 * form from the "user" JSON stored in the "userPrefs" shared preferences. It then calls the
 * getSignUpData endpoint to load sponsor and city suggestions into the two autocomplete fields.
 * The save button calls saveUser, which posts the form with the user id and token from
 * HomeActivity's settings to updateUser. On success it writes the returned user back to the same
 * "user" preference, so the next opening of this screen shows the saved data. Both requests need
 * the hosting activity to be a HomeActivity.
 */
package com.cyroza.icommerce;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class EditFragment extends Fragment {

    EditText name;
    EditText ibo;
    AutoCompleteTextView country;
    EditText phone;
    EditText bio;
    AutoCompleteTextView sponsor;
    Button saveButton;

    /**
     * Set in onCreateView and used again in saveUser's callback, so saving relies on the view
     * having been created.
     */
    SharedPreferences settings;
    public static final String PREFS_NAME = "userPrefs";

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        // Only this app can read the file. HomeActivity's settings may point at the same
        // preferences.
        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        name = (EditText) view.findViewById(R.id.profile_name);
        country = (AutoCompleteTextView) view.findViewById(R.id.profile_country);
        phone = (EditText) view.findViewById(R.id.profile_phone);
        bio = (EditText) view.findViewById(R.id.profile_bio);
        ibo = (EditText) view.findViewById(R.id.profile_ibo);
        sponsor = (AutoCompleteTextView) view.findViewById(R.id.profile_sponsor);
        JsonParser parser = new JsonParser();
        // The stored "user" value must parse as a JSON object; anything else throws here, before
        // any field is filled.
        JsonObject userObject = parser.parse(settings.getString("user", "")).getAsJsonObject();

        //set profile data; a missing key leaves only its own field empty
        try{
            // Each has() guards only the top-level key. A NullPointerException from a nested
            // lookup, such as a "city" object with no "name", skips every later field, and the
            // catch discards it.
            if (userObject.has("name")) name.setText(userObject.get("name").getAsString());
            // City is stored as an object and only its "name" is shown, while saveUser sends the
            // typed text back as a plain "city" string.
            if (userObject.has("city")) country.setText(userObject.get("city").getAsJsonObject().get("name").getAsString());
            if (userObject.has("bio")) bio.setText(userObject.get("bio").getAsString());
            // Read as a BigInteger so a value too large for long, such as 12345678901234567890,
            // still shows in full.
            if (userObject.has("ibo")) ibo.setText(String.valueOf(userObject.get("ibo").getAsBigInteger()));
            if (userObject.has("phone")) phone.setText(userObject.get("phone").getAsString());
            if (userObject.has("sponsor")) sponsor.setText(userObject.get("sponsor").getAsString());
        }catch(NullPointerException ex){

        }


        saveButton  = (Button) view.findViewById(R.id.profile_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                saveUser();

            }
        });

        // An indeterminate dialog covers the form while suggestions load; the failure, success and
        // offline branches each dismiss it.
        final ProgressDialog loadDialog = ProgressDialog.show(getActivity(), "", this.getString(R.string.loading), true);

        // Connectivity is checked before sending. When offline, the dialog closes at once and a
        // toast is shown instead.
        boolean connected = ((HomeActivity)getActivity()).isNetworkAvailable();
        if (connected) {

            JsonObject json = new JsonObject();
            json.addProperty("foo", "bar");
            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url)+"getSignUpData")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {

                        @Override
                        public void onCompleted(Exception e, JsonObject result) {

                            if (e != null) {
                                loadDialog.dismiss();
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                                return;
                            }
                            List<String> list = new ArrayList<String>();
                            // The response must carry "sponsors" and "cities" arrays of strings;
                            // getAsJsonArray returns null for a missing member, and size() then
                            // throws.
                            JsonArray sponsors = result.getAsJsonArray("sponsors");
                            for(int i = 0; i < sponsors.size(); i++){
                                list.add(sponsors.get(i).getAsString());
                            }
                            // Backs the sponsor dropdown, so typing in that field suggests
                            // matching entries from the server's list.
                            ArrayAdapter adapter = new ArrayAdapter <String>(getActivity().getBaseContext(),
                                    android.R.layout.simple_dropdown_item_1line, list);
                            sponsor.setAdapter(adapter);

                            List<String> cityList = new ArrayList<String>();
                            JsonArray cities = result.getAsJsonArray("cities");
                            for(int i = 0; i < cities.size(); i++){
                                cityList.add(cities.get(i).getAsString());
                            }
                            ArrayAdapter citiesAdapter = new ArrayAdapter <String>(getActivity().getBaseContext(),
                                    android.R.layout.simple_dropdown_item_1line, cityList);
                            // Same for the country field, using the city names.
                            country.setAdapter(citiesAdapter);

                            loadDialog.dismiss();
                        }

                    });
        }else{
            loadDialog.dismiss();
            Toast.makeText(getActivity(), this.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Sends the form's current text rather than the stored user, so a cleared field is sent as an
     * empty string.
     */
    public void saveUser(){

        final ProgressDialog loadDialog = ProgressDialog.show(getActivity(), "", this.getString(R.string.loading), true);

        boolean connected = ((HomeActivity)getActivity()).isNetworkAvailable();
        if (connected) {

            // Credentials come from HomeActivity's settings, not this fragment's settings field; a
            // missing user id falls back to 0.
            int userId = ((HomeActivity)getActivity()).settings.getInt("userId", 0);
            String rememberToken = ((HomeActivity)getActivity()).settings.getString("userToken", "");

            JsonObject json = new JsonObject();
            json.addProperty("user_id", userId);
            json.addProperty("remember_token", rememberToken);
            json.addProperty("name", name.getText().toString());
            json.addProperty("city", country.getText().toString());
            json.addProperty("phone", phone.getText().toString());
            json.addProperty("bio", bio.getText().toString());
            json.addProperty("ibo", ibo.getText().toString());
            json.addProperty("sponsor", sponsor.getText().toString());

            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url)+"updateUser")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {

                        @Override
                        public void onCompleted(Exception e, JsonObject result) {

                            // Dismissed before the branch so the dialog closes on both error and
                            // response.
                            loadDialog.dismiss();
                            if (e != null) {
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                                return;
                            }

                            // A false status means the server refused the update, and its
                            // "message" text is shown as given.
                            boolean status = result.get("status").getAsBoolean();
                            if(status == true){

                                SharedPreferences.Editor editor = settings.edit();
                                // Replaces the cached user with the server's copy, so the form
                                // shows the values as the server returned them the next time it
                                // opens.
                                editor.putString("user", result.get("user").getAsJsonObject().toString());
                                // apply updates the in-memory preferences at once and writes to
                                // disk asynchronously.
                                editor.apply();

                                Toast.makeText(getActivity(), getString(R.string.profile_updated), Toast.LENGTH_LONG).show();

                            }else{
                                Toast.makeText(getActivity(), result.get("message").getAsString(), Toast.LENGTH_LONG).show();
                            }

                        }

                    });
        }else{
            loadDialog.dismiss();
            Toast.makeText(getActivity(), this.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }
}
