/*
 * Shows media of type "3" in a grid through SharedBaseAdapter. The list is first loaded from
 * getMedia using the device language, then reloaded from filterMedia by text (searchMedia) or by
 * name and locale (setFilter). getDocs also saves the category and locale lists from its reply
 * into fields, and the filter menu item passes those to ResourcesDialogFragment. Until that first
 * reply arrives, the fields are null. Each request first checks HomeActivity.isNetworkAvailable
 * and sends the stored user id and remember token, and a failure shows a toast. The search menu
 * item opens SharedDialogFragment with this fragment as its target.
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SharedFragment extends Fragment {

    /**
     * Set only in getDocs's success callback and never cleared; searches and filters leave them as
     * they were.
     */
    CharSequence[] categories, languages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu, and the filter and
        // search items would not appear.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_docs, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_home_sections);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.disBlue)));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Captured once and handed to getDocs, whose callback uses it instead of calling getView
        // later.
        final View v = getView();
        getDocs(v);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Unlike the share screen, the menu is not cleared, so library_menu's items are added to
        // any already present.
        inflater.inflate(R.menu.library_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.media_filter:
                // The filter dialog opens only when online; if getDocs has not finished, both
                // arrays are still null when they are put into the bundle.
                if(((HomeActivity)getActivity()).isNetworkAvailable()) {
                    Bundle args = new Bundle();

                    args.putCharSequenceArray("categories", categories);
                    args.putCharSequenceArray("languages", languages);
                    ResourcesDialogFragment resources = new ResourcesDialogFragment();
                    resources.setArguments(args);
                    // The target link lets the dialog reach this fragment again; request code 0
                    // carries no meaning here.
                    resources.setTargetFragment(SharedFragment.this, 0);
                    resources.show(getActivity().getFragmentManager(), "ResourcesDialogFragment");

                } else {
                    Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.media_search:
                // Opened whether or not a network is present; searchMedia checks connectivity
                // itself.
                SharedDialogFragment shared = new SharedDialogFragment();
                shared.setTargetFragment(SharedFragment.this, 0);
                shared.show(getActivity().getFragmentManager(), "SharedDialogFragment");
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }

        // Returning true marks the filter and search items as handled.
        return true;
    }

    public void searchMedia(String query) {
        if(((HomeActivity)getActivity()).isNetworkAvailable()) {
            JsonObject user = new JsonObject();

            int user_id = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
            String remember_token = ((HomeActivity) getActivity()).settings.getString("userToken", "");

            user.addProperty("user_id", user_id);
            user.addProperty("remember_token", remember_token);
            // The same type value is sent by getDocs and setFilter, so every list on this screen
            // covers one media type.
            user.addProperty("type", "3");
            // Sent as "query_string"; setFilter uses the same endpoint with "name" and "locale"
            // instead.
            user.addProperty("query_string", query);

            Ion
                    .with(this)
                    .load(getResources().getString(R.string.api_url) + "filterMedia")
                    .setJsonObjectBody(user)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // When the fragment is detached, getActivity is null and both branches
                            // are skipped.
                            if (getActivity() != null && e != null) {
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            } else if (getActivity() != null) {
                                GridView gridView = (GridView) getView().findViewById(R.id.library_grid);
                                gridView.clearChoices();
                                // Expects a "medias" array; the old adapter is replaced, and
                                // categories and languages stay as they were.
                                gridView.setAdapter(new SharedBaseAdapter(getActivity(), result.get("medias").getAsJsonArray(), getFragmentManager()));
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }

    public void setFilter(String name, String lang) {
        if(((HomeActivity)getActivity()).isNetworkAvailable()) {
            JsonObject obj = new JsonObject();

            int user_id = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
            String remember_token = ((HomeActivity) getActivity()).settings.getString("userToken", "");

            obj.addProperty("user_id", user_id);
            obj.addProperty("remember_token", remember_token);
            // Name and language values come from the caller unchanged, with no query string, so
            // the server filters by these two fields.
            obj.addProperty("name", name);
            obj.addProperty("type", "3");
            obj.addProperty("locale", lang);

            Ion
                    .with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "filterMedia")
                    .setJsonObjectBody(obj)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (getActivity() != null && e != null) {
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            } else if (getActivity() != null) {
                                // The grid is looked up through the current view at callback time
                                // rather than a captured one.
                                GridView gridView = (GridView) getView().findViewById(R.id.library_grid);
                                gridView.clearChoices();
                                // Each reply gets a new adapter built the same way as in
                                // searchMedia.
                                gridView.setAdapter(new SharedBaseAdapter(getActivity(), result.get("medias").getAsJsonArray(), getFragmentManager()));
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }

    private void getDocs(final View v) {
        if(((HomeActivity)getActivity()).isNetworkAvailable()) {
            JsonObject user = new JsonObject();

            int user_id = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
            String remember_token = ((HomeActivity) getActivity()).settings.getString("userToken", "");

            // Configuration.locale gives the current locale, and getLanguage reduces it to a
            // language code, e.g. en_US is sent as "en".
            Locale locale = getResources().getConfiguration().locale;

            user.addProperty("user_id", user_id);
            user.addProperty("remember_token", remember_token);
            user.addProperty("type", "3");
            user.addProperty("locale", locale.getLanguage());

            Ion
                    .with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "getMedia")
                    .setJsonObjectBody(user)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (getActivity() != null && e != null) {
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            } else if (getActivity() != null) {
                                // Uses the view captured in onActivityCreated.
                                GridView gridView = (GridView) v.findViewById(R.id.library_grid);
                                gridView.clearChoices();
                                // The grid is filled before the lists are read, so the media list
                                // is shown even if the later parsing throws.
                                gridView.setAdapter(new SharedBaseAdapter(getActivity(), result.get("medias").getAsJsonArray(), getFragmentManager()));

                                List<String> allCategories = new ArrayList<String>();
                                // Each element is read with getAsString, so the reply must hold
                                // plain strings here.
                                JsonArray jsonCategories = result.get("categories").getAsJsonArray();
                                if (jsonCategories != null) {
                                    for (int i = 0; i < jsonCategories.size(); i++) {
                                        allCategories.add(jsonCategories.get(i).getAsString());
                                    }
                                }
                                // A sized array is passed to toArray, e.g. ["Talks","Docs"]
                                // becomes a CharSequence[2] ready for the dialog's arguments.
                                categories = allCategories.toArray(new CharSequence[allCategories.size()]);

                                List<String> allLangs = new ArrayList<String>();
                                // Parsed the same way as categories, from the "locales" key.
                                JsonArray jsonLangs = result.get("locales").getAsJsonArray();
                                if (jsonLangs != null) {
                                    for (int i = 0; i < jsonLangs.size(); i++) {
                                        allLangs.add(jsonLangs.get(i).getAsString());
                                    }
                                }
                                // Stored for the filter dialog, which receives it as "languages".
                                languages = allLangs.toArray(new CharSequence[allLangs.size()]);
                            }
                        }
                    });
        } else {
            // Offline, the grid stays empty and the filter lists stay null.
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }
}
