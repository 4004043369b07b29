/*
 * Shows a user's profile from a JSON string stored under "user" in the "userPrefs" shared
 * preferences, filling text fields and loading the picture with Ion. Two buttons add a
 * FavoritesFragment or an EditFragment over the container, each on the back stack, so going back
 * returns here. The preferences are opened in onCreateView and parsed in onActivityCreated, so the
 * view exists before the fields are filled.
 */
package com.cyroza.icommerce;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;

public class ProfileFragment extends Fragment {

    /**
     * Opened in onCreateView and read in onActivityCreated, which the framework calls afterwards.
     */
    SharedPreferences settings;
    public static final String PREFS_NAME = "userPrefs";
    private int userId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // This screen has no options menu.
        setHasOptionsMenu(false);
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        ImageButton profileFavorites = (ImageButton) rootView.findViewById(R.id.profile_favorites_button);
        profileFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FavoritesFragment fragment = new FavoritesFragment();

                // Uses the activity's fragment manager with add, so the new screen is stacked in
                // the same container over this one.
                FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction().setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out);
                fragmentTransaction.add(R.id.fragment_container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        ImageButton profileEdit = (ImageButton) rootView.findViewById(R.id.profile_edit_button);
        profileEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditFragment fragment = new EditFragment();

                FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction().setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out);
                fragmentTransaction.add(R.id.fragment_container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View root = getView();

        JsonObject user;
        // The stored value must be JSON text of an object; anything else throws here, outside the
        // try below.
        user = new JsonParser().parse(settings.getString("user", "")).getAsJsonObject();

        TextView profileName = (TextView) root.findViewById(R.id.profile_name);
        TextView profileCountry = (TextView) root.findViewById(R.id.profile_country);
        TextView profileEmail = (TextView) root.findViewById(R.id.profile_email);
        TextView profileBio = (TextView) root.findViewById(R.id.profile_bio);
        TextView profileIbo = (TextView) root.findViewById(R.id.profile_ibo);
        TextView profilePhone = (TextView) root.findViewById(R.id.profile_phone);
        TextView profileSponsor = (TextView) root.findViewById(R.id.profile_sponsor);

        ImageView profileImage = (ImageView) root.findViewById(R.id.profile_image);

        // A missing key leaves only its own field unset.
        try {
            if (user.has("name")) profileName.setText(user.get("name").getAsString());
            // "city" is an object, and its "name" fills the country field.
            if (user.has("city")) profileCountry.setText(user.get("city").getAsJsonObject().get("name").getAsString());
            if (user.has("email")) profileEmail.setText(user.get("email").getAsString());
            if (user.has("bio")) profileBio.setText(user.get("bio").getAsString());
            // Read as a BigInteger so a long number keeps every digit, then shown as text.
            if (user.has("ibo")) profileIbo.setText(String.valueOf(user.get("ibo").getAsBigInteger()));
            if (user.has("phone")) profilePhone.setText(user.get("phone").getAsString());
            if (user.has("sponsor")) profileSponsor.setText(user.get("sponsor").getAsString());
            // Ion starts loading the image from this URL string into the view, which is filled
            // once the load finishes.
            if (user.has("profile_picture")) Ion.with(profileImage)
                    .load(user.get("profile_picture").getAsString());
        } catch (NullPointerException e) {
        }
    }
}
