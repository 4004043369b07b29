/*
 * Shows one group's contacts in a grid and offers sharing and contact search. The group arrives as
 * JSON text in the "group" argument. onActivityCreated parses it, keeps its id and fills the grid
 * from its "contacts" array. The share menu item pushes a ShareFragment for this group with media
 * id 0. searchGroupContacts posts a query for this group and replaces the grid with the returned
 * array. onCreateView also switches the activity's action bar to a custom view with a disBlue
 * background.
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class GroupFragment extends Fragment {

    /**
     * Parsed from the arguments. It must have an integer "id" and a "contacts" array.
     */
    private JsonObject group;
    private int groupId;
    private boolean isShared;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        final View rootView = inflater.inflate(R.layout.fragment_connect, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_home_sections);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.disBlue)));

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        Bundle args = getArguments();
        // The arguments must hold "group" as the JSON text of an object.
        group = new JsonParser().parse(args.getString("group")).getAsJsonObject();
        groupId = group.get("id").getAsInt();
        GridView gridView = (GridView) view.findViewById(R.id.connect_grid);
        gridView.clearChoices();
        // The first grid comes from the passed group, without any request.
        gridView.setAdapter(new ConnectBaseAdapter(getActivity(), group.get("contacts").getAsJsonArray(), getFragmentManager()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.group_menu, menu);

        // A missing "isShared" key reads as false.
        isShared = getArguments().getBoolean("isShared");
        // Items are picked by position 0, 1 and 2 in group_menu. The items at 1 and 2 are always
        // hidden and disabled.
        MenuItem searchItem = menu.getItem(1);
        searchItem.setVisible(false);
        searchItem.setEnabled(false);
        MenuItem groupEditItem = menu.getItem(2);
        groupEditItem.setVisible(false);
        groupEditItem.setEnabled(false);

        // A shared group also hides the item at position 0, leaving none of the three visible.
        if(isShared){
            MenuItem shareItem = menu.getItem(0);
            shareItem.setVisible(false);
            shareItem.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.group_share:
                shareGroup();
                return true;
            case R.id.group_search:
                GroupDialogFragment newFragment = new GroupDialogFragment();
                newFragment.setTargetFragment(this, 0);
                newFragment.show(getActivity().getFragmentManager(), "ConnectDialogFragment");
                // break reaches the final return true, as group_edit does.
                break;
            case R.id.group_edit:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void shareGroup(){
        ShareFragment shareFragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putInt("mediaId", 0);
        args.putInt("groupId", groupId);
        shareFragment.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // add keeps this group screen beneath the share screen, and addToBackStack lets Back
        // return to it.
        transaction.add(R.id.fragment_container, shareFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Makes no connectivity check. It posts the user id, token, group id and query to
     * searchGroupContacts, and the reply must be a bare JSON array of contacts.
     */
    public void searchGroupContacts(String query){
        JsonObject jsonObject = new JsonObject();
        final int id = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
        final String token = ((HomeActivity) getActivity()).settings.getString("userToken", "");
        jsonObject.addProperty("user_id", id);
        jsonObject.addProperty("remember_token", token);
        jsonObject.addProperty("group_id", groupId);
        jsonObject.addProperty("query_string", query);

        // Ion is bound to this fragment here rather than to the activity.
        Ion.with(this)
                .load(getResources().getString(R.string.api_url) + "searchGroupContacts")
                .setJsonObjectBody(jsonObject)
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {
                        // Skips UI work if the fragment has left its activity by the time the
                        // reply arrives.
                        if (getActivity() != null && e != null) {
                            Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                        } else if (getActivity() != null) {
                            GridView gridView = (GridView) getView().findViewById(R.id.connect_grid);
                            gridView.clearChoices();
                            // The search result replaces the shown contacts in the grid. The
                            // parsed group itself stays unchanged.
                            gridView.setAdapter(new ConnectBaseAdapter(getActivity(), result, getFragmentManager()));
                        }
                    }
                });
    }

}
