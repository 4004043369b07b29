/*
 * Shows the event categories as a grid. onCreateView swaps in the home-sections custom action bar
 * view and colours the bar. onActivityCreated then posts the stored user id and token to
 * getEventsCategories. A successful response fills the grid with an EventsCategoriesBaseAdapter,
 * while a false status signs the user out through HomeActivity. The hosting activity must be both
 * an AppCompatActivity with a support action bar and a HomeActivity.
 */
package com.cyroza.icommerce;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class EventsCategoriesFragment extends Fragment {

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_events_categories, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_home_sections);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.disBlue)));

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Passed to the request so the callback can find the grid once the response arrives.
        final View view = this.getView();

        //get events categories
        getEventsCategories(view);
    }

    private void getEventsCategories(final View view){

        boolean connected = ((HomeActivity)getActivity()).isNetworkAvailable();
        if (connected) {
            JsonObject json = new JsonObject();
            // A missing user id falls back to 0.
            int userId = ((HomeActivity)getActivity()).settings.getInt("userId", 0);
            String rememberToken = ((HomeActivity)getActivity()).settings.getString("userToken", "");

            json.addProperty("user_id", userId);
            json.addProperty("remember_token", rememberToken);

            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url)+"getEventsCategories")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {

                        @Override
                        public void onCompleted(Exception e, JsonObject result) {

                            // The callback can arrive after the fragment is detached.
                            // getActivity() then returns null and both branches are skipped, so no
                            // toast or view work runs.
                            if(EventsCategoriesFragment.this.getActivity() != null && e != null){
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            } else if(EventsCategoriesFragment.this.getActivity() != null){
                                //check if is authorized
                                boolean status = result.get("status").getAsBoolean();
                                // Any false status, whatever the server's reason, leads to signOut
                                // rather than an error message.
                                if(status == true){
                                    //show categories
                                    GridView grid = (GridView) view.findViewById(R.id.events_categories_grid);
                                    grid.clearChoices();
                                    // A new adapter is set on each response; clearChoices just
                                    // before drops any checked item from a previous adapter.
                                    grid.setAdapter(new EventsCategoriesBaseAdapter(EventsCategoriesFragment.this.getActivity(), result.get("events_categories").getAsJsonArray(), getFragmentManager()));

                                }else{
                                    //sign out
                                    ((HomeActivity)EventsCategoriesFragment.this.getActivity()).signOut();
                                }
                            }

                        }

                    });
        }else{
            // When offline, only a toast is shown and the grid stays empty.
            Toast.makeText(getActivity(), this.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }
}
