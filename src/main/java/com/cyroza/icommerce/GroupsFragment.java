/*
 * Shows the signed-in user's groups in a grid that switches between two lists, "mine" (request
 * type 1) and "shared" (request type 2), both fetched from the same getGroups endpoint.
 * onCreateView inflates the layout, wires the two tab buttons and styles the action bar, and
 * onActivityCreated then loads the Mine list. Each loader first sets isShared and restyles both
 * buttons so the chosen one is highlighted. It then reads the user id and token from the hosting
 * HomeActivity's settings and posts them with Ion. A reply replaces the grid's adapter only if
 * isShared still names the tab that sent it, so a late reply for the other tab is dropped. The
 * options menu opens a NewGroupFragment over the fragment container.
 */
package com.cyroza.icommerce;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class GroupsFragment extends Fragment {

    /**
     * Records the tab chosen last. It is set before each request and checked in both callbacks.
     * For example, tap Shared and then Mine quickly: if the shared reply lands last, isShared is
     * false and that reply is ignored.
     */
    private boolean isShared = false;
    /**
     * Kept as fields because getGroups and getSharedGroups restyle both buttons, so both must be
     * assigned in onCreateView before either loader runs.
     */
    Button mineButton;
    Button sharedButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the create entry never appears.
        setHasOptionsMenu(true);

        final View rootView = inflater.inflate(R.layout.fragment_groups, container, false);

        // Button on click
        this.mineButton = rootView.findViewById(R.id.groups_mine_button);
        // rootView is captured so each loader looks up the grid inside this fragment's own view.
        mineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getGroups(rootView);
            }
        });

        // Button on click
        this.sharedButton = rootView.findViewById(R.id.groups_shared_button);
        sharedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getSharedGroups(rootView);
            }
        });

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_home_sections);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.disBlue)));

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so both buttons are assigned and getView() returns the inflated
        // root. Mine is therefore the tab shown each time the fragment is created.
        getGroups(getView());
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items that other screens left in the shared menu, so only this
        // fragment's entries show.
        menu.clear();
        inflater.inflate(R.menu.groups_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // NewGroupFragment is added on top of the container, not swapped in, and is pushed on
            // the back stack, so popping that entry brings this grid back into view.
            case R.id.groups_create:
                NewGroupFragment newGroupFragment  = new NewGroupFragment ();
                FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
                fragTransaction.add(R.id.fragment_container, newGroupFragment);
                fragTransaction.addToBackStack(null);
                fragTransaction.commit();
                break;


            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Loads the user's own groups (type 1) and marks Mine as the active tab before the request is
     * sent, so the callback can tell whether it is still wanted.
     */
    private void getGroups ( final View view ) {

        this.isShared = false;

        this.mineButton.setTextColor(Color.WHITE);
        this.mineButton.setBackground(getResources().getDrawable(R.drawable.library_border_bottom));
        this.sharedButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGrey));
        this.sharedButton.setBackgroundColor(getResources().getColor(R.color.disBlue));

        // The body carries user_id, remember_token and type. When the settings hold no values, 0
        // and "" are sent.
        final JsonObject input = new JsonObject();

        // Retrieve values
        final int userId = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
        final String userToken = ((HomeActivity) getActivity()).settings.getString("userToken", "");

        input.addProperty("user_id", userId);
        input.addProperty("remember_token", userToken);
        input.addProperty("type", 1);

        // Ion runs the request in the background and calls back later. By then the fragment may be
        // detached or the tab changed, which is why the callback checks state again.
        Ion.with(getActivity())
                .load(getResources().getString(R.string.api_url) + "getGroups")
                .setJsonObjectBody(input)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // getActivity() is null once the fragment has been detached before the
                        // reply arrives, and result is null when the request fails. In either case
                        // the grid keeps whatever it showed before, as it does when the Shared tab
                        // was chosen before this reply arrived.
                        if (getActivity() != null && result != null && !isShared) {

                            final GridView gridView = view.findViewById(R.id.groups_grid);
                            gridView.clearChoices();
                            // isShared is read when the reply arrives, and still names this reply's
                            // tab. A fresh adapter replaces the previous list each time. The
                            // reply is expected to hold a "groups" array.
                            final GroupsBaseAdapter groupsBaseAdapter = new GroupsBaseAdapter(getActivity(), result.get("groups").getAsJsonArray(), getFragmentManager(), isShared);
                            gridView.setAdapter(groupsBaseAdapter);

                        }
                    }
                });

    }

    /**
     * Mirror of getGroups for groups shared with the user: sets isShared to true, highlights the
     * Shared button and sends type 2.
     */
    private void getSharedGroups ( final View view ) {

        this.isShared = true;

        this.sharedButton.setTextColor(Color.WHITE);
        this.sharedButton.setBackground(getResources().getDrawable(R.drawable.library_border_bottom));
        this.mineButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGrey));
        this.mineButton.setBackgroundColor(getResources().getColor(R.color.disBlue));

        final JsonObject input = new JsonObject();

        // Retrieve values
        final int userId = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
        final String userToken = ((HomeActivity) getActivity()).settings.getString("userToken", "");

        input.addProperty("user_id", userId);
        input.addProperty("remember_token", userToken);
        input.addProperty("type", 2);

        Ion.with(getActivity())
                .load(getResources().getString(R.string.api_url) + "getGroups")
                .setJsonObjectBody(input)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Same guard as in getGroups, but it requires isShared to be true, so a
                        // shared reply that arrives after the user went back to Mine is discarded.
                        if (getActivity() != null && result != null && isShared) {

                            final GridView gridView = view.findViewById(R.id.groups_grid);
                            gridView.clearChoices();
                            final GroupsBaseAdapter groupsBaseAdapter = new GroupsBaseAdapter(getActivity(), result.get("groups").getAsJsonArray(), getFragmentManager(), isShared);
                            gridView.setAdapter(groupsBaseAdapter);

                        }
                    }
                });

    }
}
