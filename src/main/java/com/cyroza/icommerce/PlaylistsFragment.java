/*
 * Shows the user's playlists. On start it posts the stored user id and token to the server and
 * fills a grid with the returned "playlists" through PlaylistsBaseAdapter. The create menu item
 * opens a PlaylistsDialogFragment that targets this fragment, and createPlaylist posts a new name
 * and, on a success status, fetches the whole list again. PlaylistFragment also calls getPlaylists
 * after a delete. Each request is skipped with a toast when HomeActivity reports no network, and
 * replies that arrive after the fragment lost its activity are ignored.
 */
package com.cyroza.icommerce;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class PlaylistsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Enables the options menu so the create item appears.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_playlists, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_home_sections);
        ((AppCompatActivity) getActivity())
                .getSupportActionBar()
                .setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.disBlue)));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View root = getView();

        // getView returns the root only after onCreateView has returned, so the first load starts
        // here.
        getPlaylists(root);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops other screens' items first.
        menu.clear();

        inflater.inflate(R.menu.playlists_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.playlist_create:
                PlaylistsDialogFragment dialog = new PlaylistsDialogFragment();
                // Lets the dialog reach this fragment through getTargetFragment.
                dialog.setTargetFragment(this, 0);
                dialog.show(getActivity().getFragmentManager(), "PlaylistsDialogFragment");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void createPlaylist(String name) {
        if (((HomeActivity) getActivity()).isNetworkAvailable()) {
            JsonObject params = new JsonObject();

            final int userId = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
            String userToken = ((HomeActivity) getActivity()).settings.getString("userToken", "");

            params.addProperty("user_id", userId);
            params.addProperty("remember_token", userToken);
            params.addProperty("name", name);

            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "createPlaylist")
                    .setJsonObjectBody(params)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (getActivity() != null && e != null) {
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            } else if (getActivity() != null) {
                                // Status 1 means created; any other value shows the server's
                                // "message" instead and leaves the grid as it is.
                                if (result.get("status").getAsInt() == 1) {
                                    View root = getView();
                                    // Reloads the whole list from the server rather than adding
                                    // the one new playlist locally.
                                    getPlaylists(root);
                                } else {
                                    Toast.makeText(getActivity(), result.get("message").getAsString(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes the root view as a parameter because the callback runs later and looks up the grid in
     * it; callers pass this fragment's own view. It is package-private so PlaylistFragment can
     * call it.
     */
    void getPlaylists(final View root) {
        if (((HomeActivity) getActivity()).isNetworkAvailable()) {
            JsonObject params = new JsonObject();

            final int userId = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
            String userToken = ((HomeActivity) getActivity()).settings.getString("userToken", "");

            params.addProperty("user_id", userId);
            params.addProperty("remember_token", userToken);

            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "getPlaylists")
                    .setJsonObjectBody(params)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // getString, the toast and the adapter all need an attached activity,
                            // so both branches check it first.
                            if (getActivity() != null && e != null) {
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            } else if (getActivity() != null) {
                                GridView playlistsGrid = (GridView) root.findViewById(R.id.connect_grid);
                                // The reply must hold a "playlists" array; a new adapter replaces
                                // the old rows wholesale.
                                playlistsGrid.clearChoices();
                                // The fragment manager passed in lets each row add a
                                // PlaylistFragment over this one.
                                playlistsGrid.setAdapter(new PlaylistsBaseAdapter(getActivity(), result.get("playlists").getAsJsonArray(), getFragmentManager()));
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();

        }
    }
}
