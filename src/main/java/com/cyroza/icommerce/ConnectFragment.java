/*
 * Builds the Connect tab: it inflates the layout and gives the action bar a custom view and a blue
 * background. Once the activity exists, it posts the stored user_id and remember_token to the
 * API's getContacts call. A reply whose status is true fills connect_grid through
 * ConnectBaseAdapter, a status of false signs the user out, and a failed request toasts
 * request_failed. With no network, only not_connected is shown and no request is sent. The options
 * menu adds connect_groups, which opens GroupsFragment.
 */
package com.cyroza.icommerce;

import android.app.Fragment;
import android.app.FragmentTransaction;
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

/**
 * The Connect tab: the user's contacts in a grid, and the options item that opens the groups.
 */
public class ConnectFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without this, onCreateOptionsMenu below is not called and the groups item never appears
        // in the toolbar.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_connect, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_home_sections);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.disBlue)));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called here rather than in onCreateView: by now the fragment is attached to its
        // HomeActivity and getView() returns the inflated layout that the callback searches for
        // the grid.
        getContacts(getView());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.connect_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.connect_groups:
                // Added over the tabs, and put on the back stack so Back removes it again.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container, new GroupsFragment());
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void getContacts(final View view) {
        if (((HomeActivity) getActivity()).isNetworkAvailable()) {
            JsonObject user = new JsonObject();

            // The defaults 0 and "" are sent when nothing is stored. The server's reply then
            // decides, and a status of false leads to signOut below.
            int user_id = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
            String remember_token = ((HomeActivity) getActivity()).settings.getString("userToken", "");

            user.addProperty("user_id", user_id);
            user.addProperty("remember_token", remember_token);

            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "getContacts")
                    .setJsonObjectBody(user)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // The reply can arrive after the fragment is detached.
                            if (getActivity() != null) {
                                // result is read only when e is null, so a failed request never
                                // touches the reply.
                                if (e != null) {
                                    Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                                } else if (result.get("status").getAsBoolean()) {
                                    GridView gridView = (GridView) view.findViewById(R.id.connect_grid);
                                    // Drops any selection left over from an earlier adapter before
                                    // the new adapter replaces it.
                                    gridView.clearChoices();
                                    // Passes the fragment's own manager, so the contact screen the
                                    // adapter opens lands in the same fragment_container as
                                    // GroupsFragment.
                                    gridView.setAdapter(new ConnectBaseAdapter(getActivity(), result.get("contacts").getAsJsonArray(), getFragmentManager()));
                                } else {
                                    ((HomeActivity) getActivity()).signOut();
                                }
                            }
                        }
                    });
        } else {
            // Shown at once, with no request sent and the grid left as it was.
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }
}
