/*
 * Shows the shared resources in a grid, filtered by media type through four buttons. Each button,
 * and onActivityCreated on first show, runs getShared. getShared highlights the matching button
 * and, when HomeActivity reports a network, posts user id, token and type to the getShared
 * endpoint. It then sets a new ResourcesBaseAdapter on the reply's "medias" array. The button
 * fields are set in onCreateView and read in getShared, so getShared must run after the view
 * exists.
 */
package com.cyroza.icommerce;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class ResourcesFragment extends Fragment {

    /**
     * Filter buttons. getShared resets all four to dark grey before whitening one.
     */
    Button allButton;
    Button videoButton;
    Button audioButton;
    Button docsButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // This fragment adds no menu items.
        setHasOptionsMenu(false);

        final View rootView = inflater.inflate(R.layout.fragment_resources, container, false);

        allButton = (Button)rootView.findViewById(R.id.media_all_button);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 0 asks for all types.
                getShared(rootView, 0);
            }
        });

        videoButton = (Button)rootView.findViewById(R.id.media_video_button);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getShared(rootView, 1);
            }
        });

        audioButton = (Button)rootView.findViewById(R.id.media_audio_button);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getShared(rootView, 2);
            }
        });

        docsButton = (Button)rootView.findViewById(R.id.media_docs_button);
        docsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getShared(rootView, 3);
            }
        });

        ((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_home_sections);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.disBlue)));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads the full list on first show; getView() returns the root inflated in onCreateView.
        getShared(getView(), 0);
    }

    /**
     * Any type outside 1–3 highlights "All".
     */
    private void getShared(final View view, int type) {
        allButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGrey));
        videoButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGrey));
        audioButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGrey));
        docsButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGrey));

        // Highlight only; the type value itself is sent unchanged below. For example, type 2
        // leaves "All", video and docs grey and whitens audio.
        switch (type) {
            case 1:
                videoButton.setTextColor(Color.WHITE);
                break;
            case 2:
                audioButton.setTextColor(Color.WHITE);
                break;
            case 3:
                docsButton.setTextColor(Color.WHITE);
                break;
            default:
                allButton.setTextColor(Color.WHITE);
        }

        // The host must be HomeActivity. With no network, only a toast is shown and the grid keeps
        // its old content.
        if (((HomeActivity) getActivity()).isNetworkAvailable()) {
            JsonObject data = new JsonObject();

            int userId = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
            String token = ((HomeActivity) getActivity()).settings.getString("userToken", "");

            data.addProperty("user_id", userId);
            data.addProperty("remember_token", token);
            // Same numbering as the buttons: 0 all, 1 video, 2 audio, 3 docs.
            data.addProperty("type", type);

            // Call Web Service to get shared resources of the selected type
            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "getShared")
                    .setJsonObjectBody(data)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {

                            // The reply can arrive after the fragment is detached. getActivity()
                            // is then null and the grid update is skipped. A failed request only
                            // tells so.
                            if (getActivity() != null && e != null) {
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            } else if (getActivity() != null) {
                                // Load resources to grid
                                GridView grid = (GridView) view.findViewById(R.id.resources_grid);
                                // Drops any checked state before the new adapter replaces the old
                                // list.
                                grid.clearChoices();
                                // The reply must carry a "medias" array. The fragment manager lets
                                // tapped rows push their detail fragment.
                                grid.setAdapter(new ResourcesBaseAdapter(getActivity(), result.get("medias").getAsJsonArray(), getFragmentManager()));
                            }
                        }
                    });
        }
        else {
            // Shown when HomeActivity reports no connection.
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }
}
