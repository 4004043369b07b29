/*
 * Shows the user's favourite media in a grid, switching between two types with a video button and
 * an audio button. Each button calls getFavoriteMedia, and so does onActivityCreated with type
 * "1". getFavoriteMedia first restyles the two buttons to mark the chosen one and records the
 * type. It then posts the user id, token, type and device language to getFavoriteMedia and fills
 * the grid with a FavoritesBaseAdapter. The buttons are looked up in onCreateView, so
 * getFavoriteMedia must run only after that.
 */
package com.cyroza.icommerce;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Locale;

public class FavoritesFragment extends Fragment {

    /**
     * Last type requested. getFavoriteMedia writes it before the network check, so it changes even
     * when offline.
     */
    String mediaType = "1";
    Button videoButton, audioButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(false);
        final View rootView = inflater.inflate(R.layout.fragment_library, container, false);

        videoButton = (Button) rootView.findViewById(R.id.media_video_button);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons pass the root view captured here, and the reply uses it to find the
                // grid.
                getFavoriteMedia(rootView, "1");
            }
        });

        audioButton = (Button) rootView.findViewById(R.id.media_audio_button);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFavoriteMedia(rootView, "2");
            }
        });

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts on type "1", the same state the video button selects.
        getFavoriteMedia(getView(), "1");
    }

    private void getFavoriteMedia(final View view, String type) {

        // Any type other than "1" styles the audio button as the selected one.
        if(type.compareTo("1") == 0){
            videoButton.setTextColor(Color.WHITE);
            videoButton.setBackground(getResources().getDrawable(R.drawable.library_border_bottom));
            audioButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayBlue));
            audioButton.setBackgroundColor(getResources().getColor(R.color.disBlue));
        } else {
            audioButton.setTextColor(Color.WHITE);
            audioButton.setBackground(getResources().getDrawable(R.drawable.library_border_bottom));
            videoButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayBlue));
            videoButton.setBackgroundColor(getResources().getColor(R.color.disBlue));
        }

        mediaType = type;

        if(((HomeActivity) getActivity()).isNetworkAvailable()){
            JsonObject jsonObject = new JsonObject();
            final int id = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
            final String token = ((HomeActivity) getActivity()).settings.getString("userToken", "");
            // Only the language part of the current locale is sent, for example "en" for US
            // English.
            final Locale locale = getResources().getConfiguration().locale;
            jsonObject.addProperty("user_id", id);
            jsonObject.addProperty("remember_token", token);
            jsonObject.addProperty("type", mediaType);
            jsonObject.addProperty("locale", locale.getLanguage());

            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "getFavoriteMedia")
                    .setJsonObjectBody(jsonObject)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {

                            // Skips everything if the fragment lost its activity before the reply
                            // arrived.
                            if(getActivity() != null){
                                // A false status signs the user out. A true status requires a
                                // "medias" array. A failed request only tells so.
                                if (e != null) {
                                    Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                                } else if(result.get("status").getAsBoolean()){
                                    GridView gridView = (GridView)view.findViewById(R.id.library_grid);
                                    gridView.clearChoices();
                                    // A new adapter replaces the old one, so the grid shows only
                                    // the latest requested type.
                                    gridView.setAdapter(new FavoritesBaseAdapter(getActivity(), result.get("medias").getAsJsonArray(), getFragmentManager()));
                                } else {
                                    ((HomeActivity) getActivity()).signOut();
                                }
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }
}
