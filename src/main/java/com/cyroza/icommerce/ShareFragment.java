/*
 * Shows the user's contacts in a grid and can replace that list with server-side search results.
 * Each cell is built by ShareBaseAdapter, which also receives the media id, group id and locale
 * taken from this fragment's arguments. onCreateView inflates the layout and styles the action
 * bar. onActivityCreated then reads the arguments before calling getContacts, so the fields are
 * set before any adapter is built. The search menu item opens ShareDialogFragment with this
 * fragment as its target, and the public searchContacts method swaps in a new adapter built from
 * the filterContacts reply.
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

public class ShareFragment extends Fragment {

    /**
     * Replaced in onActivityCreated by the "locale" argument, which Bundle.getString leaves null
     * if the key is absent; it is passed unchanged to every adapter.
     */
    private String locale = "";
    /**
     * Read with Bundle.getInt, so a missing key yields 0; both values go to each ShareBaseAdapter
     * built by either request.
     */
    private int mediaId, groupId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu for this fragment, and
        // the search item would not appear.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_connect, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_home_sections);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.disBlue)));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View v = getView();

        // The fragment must be created with setArguments, or args is null and the next line
        // throws.
        Bundle args = getArguments();

        mediaId = args.getInt("mediaId");
        groupId = args.getInt("groupId");
        locale = args.getString("locale");

        // Called after the three fields are assigned, because the request's callback passes them
        // to the adapter.
        getContacts(v);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items already put in the menu by the host or other fragments, so
        // only share_menu's items remain.
        menu.clear();
        inflater.inflate(R.menu.share_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.share_search:
                ShareDialogFragment share = new ShareDialogFragment();
                // The target link lets the dialog reach this fragment again; request code 0
                // carries no meaning here.
                share.setTargetFragment(ShareFragment.this, 0);
                share.show(getActivity().getFragmentManager(), "ShareDialogFragment");
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }

        // Returning true marks the search item as handled so it is not offered to the host
        // activity.
        return true;
    }

    private void getContacts(final View v) {
        JsonObject user = new JsonObject();

        // Requires the host to be HomeActivity; an absent id becomes 0 and an absent token becomes
        // "".
        int user_id = ((HomeActivity)getActivity()).settings.getInt("userId", 0);
        String remember_token = ((HomeActivity)getActivity()).settings.getString("userToken", "");

        user.addProperty("user_id", user_id);
        user.addProperty("remember_token", remember_token);

        Ion
                .with(getActivity())
                .load(getResources().getString(R.string.api_url) + "getContacts")
                .setJsonObjectBody(user)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // If the fragment has been detached, getActivity is null and both branches
                        // are skipped, so a late reply is dropped.
                        if (getActivity() != null && e != null) {
                            Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                        } else if (getActivity() != null) {
                            // Uses the view captured in onActivityCreated rather than looking it
                            // up again at callback time.
                            GridView gridView = (GridView) v.findViewById(R.id.connect_grid);
                            gridView.clearChoices();
                            // Expects a "contacts" array in the reply; each reply gets a fresh
                            // adapter that replaces the old one rather than updating it.
                            gridView.setAdapter(new ShareBaseAdapter(getActivity(), result.get("contacts").getAsJsonArray(), getFragmentManager(), mediaId, groupId, locale));
                        }
                    }
                });
    }

    public void searchContacts(String query) {
        JsonObject obj = new JsonObject();

        int user_id = ((HomeActivity)getActivity()).settings.getInt("userId", 0);
        String remember_token = ((HomeActivity)getActivity()).settings.getString("userToken", "");

        obj.addProperty("user_id", user_id);
        obj.addProperty("remember_token", remember_token);
        // The search text is sent as typed; the server does the matching.
        obj.addProperty("query_string", query);

        Ion
                .with(this)
                .load(getResources().getString(R.string.api_url) + "filterContacts")
                .setJsonObjectBody(obj)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (getActivity() != null && e != null) {
                            Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                        } else if (getActivity() != null && getView() != null) {
                            GridView gridView = (GridView) getView().findViewById(R.id.connect_grid);
                            gridView.clearChoices();
                            // Built the same way as in getContacts, so search results keep the
                            // same media id, group id and locale.
                            gridView.setAdapter(new ShareBaseAdapter(getActivity(), result.get("contacts").getAsJsonArray(), getFragmentManager(), mediaId, groupId, locale));
                        }
                    }
                });
    }
}
