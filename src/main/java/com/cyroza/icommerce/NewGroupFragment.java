/*
 * Builds a new contact group. On start it fetches the user's contacts from the server and shows
 * them through NewGroupBaseAdapter, which grows and shrinks a JSON array of ticked ids via
 * pushContact and popContact. The create menu item then posts the typed name and that array, with
 * the stored user id and token, and closes the screen once the server answers. The array is made
 * in onCreateView, so it already exists when the grid, and so any tap, can call into it.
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class NewGroupFragment extends Fragment {

    private EditText groupName;
    /**
     * Objects of the form {"id": n}, one per ticked contact, sent as the request's "contacts"
     * field.
     */
    private JsonArray checkedContacts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Needed so onCreateOptionsMenu below is called and the create item shows.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_new_group, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_home_sections);
        ((AppCompatActivity) getActivity())
                .getSupportActionBar()
                .setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.disBlue)));

        // Made here, before onActivityCreated starts the fetch, because the adapter's taps write
        // into it.
        checkedContacts = new JsonArray();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View root = getView();

        groupName = (EditText) root.findViewById(R.id.group_name);
        // getView only returns the root after onCreateView has returned, so the fetch that needs
        // it starts here.
        getGroupContacts(root);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops items left by other screens so only this screen's menu shows.
        menu.clear();

        inflater.inflate(R.menu.new_group_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.group_create:
                createGroup();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void createGroup() {
        JsonObject params = new JsonObject();

        // Reads HomeActivity's shared settings, so this fragment must be hosted by a HomeActivity
        // or the cast throws.
        final int userId = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
        String userToken = ((HomeActivity) getActivity()).settings.getString("userToken", "");

        params.addProperty("user_id", userId);
        params.addProperty("remember_token", userToken);
        // The name is read when create is chosen, so it is the text as typed at that moment.
        params.addProperty("name", groupName.getText().toString());
        // Carries the ids collected through pushContact and popContact, in tick order; with
        // nothing ticked an empty array is sent.
        params.add("contacts", checkedContacts);

        Ion.with(getActivity())
                .load(getResources().getString(R.string.api_url) + "createGroup")
                .setJsonObjectBody(params)
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {
                        // The screen closes once the server answered. A failed request keeps it
                        // open, with the name and ticks, and tells so.
                        if (e != null) {
                            Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Removes this screen from the back stack and returns to the one beneath
                        // it.
                        getFragmentManager().popBackStack();
                    }
                });
    }

    private void getGroupContacts(final View root) {
        JsonObject params = new JsonObject();

        final int userId = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
        String userToken = ((HomeActivity) getActivity()).settings.getString("userToken", "");

        params.addProperty("user_id", userId);
        params.addProperty("remember_token", userToken);

        Ion.with(getActivity())
                .load(getResources().getString(R.string.api_url) + "getContacts")
                .setJsonObjectBody(params)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // getString and the toast need an attached activity, so a reply that
                        // arrives after the fragment left it is dropped.
                        if (getActivity() != null && e != null) {
                            Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                        } else if (getActivity() != null) {
                            GridView connectGrid = (GridView) root.findViewById(R.id.group_contacts_grid);
                            connectGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
                            connectGrid.clearChoices();
                            // The reply must hold a "contacts" array; passing this fragment lets
                            // the adapter call pushContact and popContact on it.
                            connectGrid.setAdapter(new NewGroupBaseAdapter(getActivity(), result.get("contacts").getAsJsonArray(), getFragmentManager(), NewGroupFragment.this));
                        }
                    }
                });
    }

    /**
     * The adapter calls this only when a row goes from unticked to ticked, so each ticked row has
     * one entry.
     */
    public void pushContact(int id) {
        JsonObject contact = new JsonObject();
        contact.addProperty("id", id);
        checkedContacts.add(contact);
    }

    public void popContact(int id) {
        JsonObject contact = new JsonObject();
        contact.addProperty("id", id);
        // Gson's JsonArray.remove drops the first element equal to the argument, and JsonObject
        // equality compares members, so a fresh {"id": id} matches the entry pushContact added; if
        // none matches, nothing changes.
        checkedContacts.remove(contact);
    }
}
