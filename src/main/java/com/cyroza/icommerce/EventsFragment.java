/*
 * Shows a grid of events for one event category, fetched from the server, and lets the user narrow
 * it by zone. onActivityCreated reads the category from the arguments and calls getEvents.
 * getEvents posts the user id, token and category to the getEvents endpoint, then fills the grid
 * and the zones list from the reply. The filter menu item opens ZonesDialogFragment with those
 * zones and with this fragment as its target. The public setFilter posts a zone name with the same
 * category to filterEvents and swaps the grid's adapter. Both requests need the host to be a
 * HomeActivity with a network connection; otherwise only a toast is shown.
 */
package com.cyroza.icommerce;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class EventsFragment extends Fragment {

    /**
     * Category sent with both requests. It is set from the arguments in onActivityCreated, so it
     * is 0 until then.
     */
    private int eventCategoryId;
    /**
     * Zone names from the latest getEvents reply, handed to the zone dialog. It is null until the
     * first reply arrives, and an empty array when the reply has no "zones" array.
     */
    CharSequence[] zones;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the filter item never appears.
        setHasOptionsMenu(true);
        final View rootView = inflater.inflate(R.layout.fragment_events, container, false);
        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        // getArguments must be non-null. A missing "eventCategoryId" key reads as 0.
        eventCategoryId = getArguments().getInt("eventCategoryId");
        getEvents(view);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes whatever items the menu already holds, so only the events_menu items remain.
        menu.clear();
        inflater.inflate(R.menu.events_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.media_filter:
                // The cast assumes the host is HomeActivity. The dialog gets the current zones
                // array and has this fragment set as its target fragment.
                if (((HomeActivity) getActivity()).isNetworkAvailable()) {
                    Bundle args = new Bundle();
                    args.putCharSequenceArray("zones", zones);
                    ZonesDialogFragment newFragment = new ZonesDialogFragment();
                    newFragment.setArguments(args);
                    newFragment.setTargetFragment(this, 0);
                    newFragment.show(getActivity().getFragmentManager(), "ZonesDialogFragment");
                } else {
                    Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
                }
                // The item counts as handled even when offline, so the tap goes no further.
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    private void getEvents(final View view) {

        if (((HomeActivity) getActivity()).isNetworkAvailable()) {
            JsonObject jsonObject = new JsonObject();
            // Missing saved values fall back to id 0 and an empty token, and the request is still
            // sent with them.
            final int id = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
            final String token = ((HomeActivity) getActivity()).settings.getString("userToken", "");
            jsonObject.addProperty("user_id", id);
            jsonObject.addProperty("remember_token", token);
            jsonObject.addProperty("event_category", eventCategoryId);

            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "getEvents")
                    .setJsonObjectBody(jsonObject)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {

                            // Checking getActivity skips all UI work when the fragment was
                            // detached before the reply arrived.
                            if (getActivity() != null && e != null) {
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            } else if (getActivity() != null) {
                                // Uses the view captured when getEvents was called, whereas
                                // setFilter reads getView at reply time.
                                GridView gridView = (GridView) view.findViewById(R.id.events_grid);
                                gridView.clearChoices();
                                // The reply must hold an "events" array. It becomes the data of a
                                // new adapter that replaces the previous one.
                                gridView.setAdapter(new EventsBaseAdapter(getActivity(), result.get("events").getAsJsonArray(), getFragmentManager()));

                                List<String> zone_list = new ArrayList<String>();
                                // Anything other than a JSON array under "zones", including its
                                // absence, leaves the list empty. Each element is read as a
                                // string, so ["North","South"] gives a two-item array.
                                JsonArray zone_array = result.get("zones") instanceof JsonArray ? result.getAsJsonArray("zones") : null;
                                if (zone_array != null) {
                                    for (int i = 0; i < zone_array.size(); i++) {
                                        zone_list.add(zone_array.get(i).getAsString());
                                    }
                                }
                                // The whole zones array is replaced on each successful reply.
                                zones = zone_list.toArray(new CharSequence[zone_list.size()]);
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Posts the given zone name with the current category to filterEvents and replaces the grid
     * with the returned events. The zones array is left as it was.
     */
    public void setFilter(String filter) {

        if (((HomeActivity) getActivity()).isNetworkAvailable()) {
            JsonObject jsonObject = new JsonObject();
            final int id = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
            final String token = ((HomeActivity) getActivity()).settings.getString("userToken", "");
            jsonObject.addProperty("user_id", id);
            jsonObject.addProperty("remember_token", token);
            jsonObject.addProperty("zone_name", filter);
            jsonObject.addProperty("event_category", eventCategoryId);

            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "filterEvents")
                    .setJsonObjectBody(jsonObject)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {

                            if (getActivity() != null && e != null) {
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            } else if (getActivity() != null) {
                                // getView is read when the reply arrives, so the fragment must
                                // still have its view then.
                                GridView gridView = (GridView) getView().findViewById(R.id.events_grid);
                                gridView.clearChoices();
                                gridView.setAdapter(new EventsBaseAdapter(getActivity(), result.get("events").getAsJsonArray(), getFragmentManager()));
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }
}
