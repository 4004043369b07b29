/*
 * Shows one playlist that was passed in as a JSON string argument: its "medias" array fills a grid
 * through LibraryBaseAdapter, and the menu offers edit and delete. Edit opens a
 * PlaylistDialogFragment with this fragment as its target, and updatePlaylist posts a new name for
 * the playlist. Delete asks for confirmation, posts to the server, pops this screen and reloads
 * the PlaylistsFragment beneath. Both requests carry the user id and token from HomeActivity's
 * settings plus the playlist's "id", and only show a toast when no network is available.
 */
package com.cyroza.icommerce;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class PlaylistFragment extends Fragment {

    /**
     * Parsed from the arguments in onActivityCreated; updatePlaylist and deletePlaylist read its
     * "id", so they rely on that having run.
     */
    private JsonObject playlist;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View root = getView();

        Bundle bundle = getArguments();
        // The argument is JSON text such as PlaylistsBaseAdapter stores from one entry of its
        // list; it must parse to an object or this throws.
        playlist = new JsonParser().parse(bundle.getString("playlist")).getAsJsonObject();

        GridView libraryGrid = (GridView) root.findViewById(R.id.library_grid);
        libraryGrid.clearChoices();
        // The playlist object must hold a "medias" array.
        libraryGrid.setAdapter(new LibraryBaseAdapter(getActivity(), playlist.get("medias").getAsJsonArray(), getFragmentManager()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();

        inflater.inflate(R.menu.playlist_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.playlist_edit:
                PlaylistDialogFragment dialog = new PlaylistDialogFragment();
                // Lets the dialog reach this fragment through getTargetFragment.
                dialog.setTargetFragment(this, 0);
                dialog.show(getActivity().getFragmentManager(), "PlaylistsDialogFragment");
                return true;

            case R.id.playlist_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.delete_playlist)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deletePlaylist();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            // No action; the dialog just closes.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void updatePlaylist(String name) {
        // Checked before any work: without a network only a toast is shown and nothing is sent.
        if (((HomeActivity) getActivity()).isNetworkAvailable()) {
            JsonObject params = new JsonObject();

            final int userId = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
            String userToken = ((HomeActivity) getActivity()).settings.getString("userToken", "");

            params.addProperty("user_id", userId);
            params.addProperty("remember_token", userToken);
            params.addProperty("name", name);
            params.addProperty("playlist_id", playlist.get("id").getAsInt());

            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "updatePlaylist")
                    .setJsonObjectBody(params)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (getActivity() != null && e != null) {
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            } else if (getActivity() != null) {
                                // The server's "message" string is shown as it is; a reply without
                                // that key makes this line throw.
                                Toast.makeText(getActivity(), result.get("message").getAsString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes this playlist on the server, then returns to the previous screen. A failed request
     * stays here and tells so.
     */
    public void deletePlaylist() {
        if (((HomeActivity) getActivity()).isNetworkAvailable()) {
            JsonObject params = new JsonObject();

            final int userId = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
            String userToken = ((HomeActivity) getActivity()).settings.getString("userToken", "");

            params.addProperty("user_id", userId);
            params.addProperty("remember_token", userToken);
            params.addProperty("playlist_id", playlist.get("id").getAsInt());

            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "deletePlaylist")
                    .setJsonObjectBody(params)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (getActivity() != null && e != null) {
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            } else if (getActivity() != null) {
                                // Pops back once the server answered, as long as the fragment is
                                // still attached, and reloads the playlists list that stayed
                                // beneath, so the deleted playlist leaves it.
                                FragmentManager manager = getFragmentManager();
                                // The immediate pop finishes before the next line runs, so the
                                // container now holds the screen beneath; a plain popBackStack
                                // runs later, and the lookup would still find this fragment.
                                manager.popBackStackImmediate();
                                Fragment below = manager.findFragmentById(R.id.fragment_container);
                                // Only a PlaylistsFragment is reloaded; any other screen beneath
                                // is left as it is.
                                if (below instanceof PlaylistsFragment) {
                                    ((PlaylistsFragment) below).getPlaylists(below.getView());
                                }
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }
}
