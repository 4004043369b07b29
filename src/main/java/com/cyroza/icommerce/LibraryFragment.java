/*
 * Shows the media library grid for one media type at a time, switched by the video and audio
 * buttons, with filter and search items in the menu. getMedia records the chosen type in mediaType
 * and restyles the buttons. Online, it loads the grid and caches the returned category and locale
 * names. Offline, it falls back to the offline_medias JSON stored in this fragment's settings. The
 * filter item passes the cached names to CategoriesDialogFragment and the search item opens
 * LibraryDialogFragment, both targeting this fragment. setFilter and searchMedia post to
 * filterMedia with the current mediaType and replace the grid adapter.
 */
package com.cyroza.icommerce;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LibraryFragment extends Fragment {

    Button videoButton;
    Button audioButton;

    /**
     * The type last chosen, "1" or "2" from the buttons; set by getMedia and read by setFilter and
     * searchMedia, so filters and searches apply to the type on screen.
     */
    String mediaType = "1";

    /**
     * Null until a getMedia response succeeds; the filter dialog receives whatever these hold when
     * it is opened.
     */
    CharSequence[] categories;
    CharSequence[] languages;

    /**
     * Same preference file name as MainActivity; here it is read only for offline_medias, while
     * user id and token come from HomeActivity's settings field.
     */
    public static final String PREFS_NAME = "userPrefs";
    SharedPreferences settings;

    public LibraryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without this call onCreateOptionsMenu is not invoked and the filter and search items
        // never appear.
        setHasOptionsMenu(true);

        final View rootView = inflater.inflate(R.layout.fragment_library, container, false);

        // Loaded before any getMedia call, because the offline branch reads it, including the
        // first load from onActivityCreated.
        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        videoButton = (Button) rootView.findViewById(R.id.media_video_button);

        videoButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // rootView is final and captured, so each button reloads into the grid of
                        // this same view.
                        getMedia(rootView, "1");
                    }
                }
        );

        audioButton = (Button) rootView.findViewById(R.id.media_audio_button);

        audioButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getMedia(rootView, "2");
                    }
                }
        );

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_home_sections);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                ContextCompat.getColor(getActivity(), R.color.disBlue)));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load is type 1, which matches mediaType's initial value and highlights the
        // video button.
        getMedia(getView(), "1");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.library_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.media_filter:

                // Only the filter item checks the network here; search opens its dialog either way
                // and searchMedia tests the network itself.
                if(((HomeActivity)getActivity()).isNetworkAvailable()) {
                    Bundle args = new Bundle();
                    args.putCharSequenceArray("categories", categories);
                    args.putCharSequenceArray("languages", languages);

                    CategoriesDialogFragment dia = new CategoriesDialogFragment();
                    dia.setArguments(args);
                    dia.setTargetFragment(this, 0);
                    dia.show(getActivity().getFragmentManager(), "CategoriesDialogFragment");
                } else {
                    Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.media_search:

                LibraryDialogFragment dialog = new LibraryDialogFragment();
                dialog.setTargetFragment(this, 0);
                dialog.show(getActivity().getFragmentManager(), "LibraryDialogFragment");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Searches filterMedia by free text within the current mediaType. Unlike getMedia, no locale
     * is sent and the response status is not checked; a failed request only tells so.
     */
    public void searchMedia(String qs) {
        if(((HomeActivity)getActivity()).isNetworkAvailable()) {

            JsonObject json = new JsonObject();
            int user_id = ((HomeActivity)getActivity()).settings.getInt("userId", 0);
            String user_token = ((HomeActivity)getActivity()).settings.getString("userToken", "");

            json.addProperty("user_id", user_id);
            json.addProperty("remember_token", user_token);
            json.addProperty("type", mediaType);
            json.addProperty("query_string", qs);

            // This request is tied to the fragment through Ion.with(this), while the other
            // requests here pass the activity.
            Ion.with(this)
                    .load(getResources().getString(R.string.api_url) + "filterMedia")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject resp) {

                            // resp is read only when e is null, and the grid is looked up from
                            // getView when the response arrives rather than from a captured view.
                            if (getActivity() != null && e != null) {
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            } else if (getActivity() != null) {
                                GridView libGrid = (GridView) getView().findViewById(R.id.library_grid);
                                libGrid.clearChoices();
                                // The response must hold a medias array; it replaces the whole
                                // grid content for the current type.
                                LibraryBaseAdapter mediaAdapter = new LibraryBaseAdapter(getActivity(), resp.get("medias").getAsJsonArray(), getFragmentManager());
                                libGrid.setAdapter(mediaAdapter);
                            }

                        }

                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts cat as name and lang as locale, with the current mediaType, to filterMedia; unlike
     * getMedia, the locale is the given value, not the device language.
     */
    public void setFilter(String cat, String lang) {
        if(((HomeActivity)getActivity()).isNetworkAvailable()) {

            JsonObject json = new JsonObject();
            int user_id = ((HomeActivity)getActivity()).settings.getInt("userId", 0);
            String user_token = ((HomeActivity)getActivity()).settings.getString("userToken", "");

            json.addProperty("user_id", user_id);
            json.addProperty("remember_token", user_token);
            json.addProperty("name", cat);
            json.addProperty("type", mediaType);
            json.addProperty("locale", lang);

            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "filterMedia")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject resp) {

                            if (getActivity() != null && e != null) {
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            } else if (getActivity() != null) {
                                GridView libGrid = (GridView) getView().findViewById(R.id.library_grid);
                                libGrid.clearChoices();
                                LibraryBaseAdapter mediaAdapter = new LibraryBaseAdapter(getActivity(), resp.get("medias").getAsJsonArray(), getFragmentManager());
                                libGrid.setAdapter(mediaAdapter);
                            }
                        }

                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }

    private void getMedia(final View v, String type) {

        // Example: type "2" gives the audio button white text on the bottom-border drawable and
        // the video button grey-blue text on disBlue; any type other than "1" styles like "2".
        if(type.compareTo("1") == 0) {
            videoButton.setTextColor(Color.WHITE);
            videoButton.setBackground(getResources().getDrawable(R.drawable.library_border_bottom));

            audioButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayBlue));
            audioButton.setBackgroundColor(getResources().getColor(R.color.disBlue));
        } else {
            audioButton.setTextColor(Color.WHITE);
            audioButton.setBackground(getResources().getDrawable(R.drawable.library_border_bottom));

            videoButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.grayBlue));
            videoButton.setBackgroundColor(getResources().getColor(R.color.disBlue));
        }

        // Stored before the network test, so an offline load and later filters or searches all use
        // the new type.
        mediaType = type;

        if(((HomeActivity)getActivity()).isNetworkAvailable()) {

            JsonObject json = new JsonObject();

            int user_id = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
            String user_token = ((HomeActivity) getActivity()).settings.getString("userToken", "");

            Locale currentLocale = getResources().getConfiguration().locale;

            json.addProperty("user_id", user_id);
            json.addProperty("remember_token", user_token);
            json.addProperty("type", mediaType);
            json.addProperty("locale", currentLocale.getLanguage());

            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "getMedia")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject resp) {
                            if (getActivity() != null)
                                if (e != null) {
                                    Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                                } else if (resp.get("status").getAsBoolean()) {
                                    GridView libGrid = (GridView) v.findViewById(R.id.library_grid);
                                    libGrid.clearChoices();
                                    LibraryBaseAdapter mediaAdapter = new LibraryBaseAdapter(getActivity(), resp.get("medias").getAsJsonArray(), getFragmentManager());
                                    libGrid.setAdapter(mediaAdapter);

                                    // The category and locale names are rebuilt on each success
                                    // from string arrays, e.g. ["A","B"] becomes a two-entry
                                    // CharSequence array for the filter dialog.
                                    List<String> listCat = new ArrayList<String>();
                                    JsonArray cats = resp.get("categories").getAsJsonArray();
                                    int i;
                                    if(cats != null) {
                                        for(i = 0; i < cats.size(); i++) {
                                            listCat.add(cats.get(i).getAsString());
                                        }
                                    }
                                    categories = listCat.toArray(new CharSequence[listCat.size()]);

                                    List<String> listLang = new ArrayList<String>();
                                    JsonArray langs = resp.get("locales").getAsJsonArray();
                                    if(langs != null) {
                                        for(i = 0; i < langs.size(); i++) {
                                            listLang.add(langs.get(i).getAsString());
                                        }
                                    }
                                    languages = listLang.toArray(new CharSequence[listLang.size()]);

                                } else {
                                    ((HomeActivity)getActivity()).signOut();
                                }
                        }
                    });
        } else {
            // Offline, the grid is built from the stored list instead of the server, using the
            // same adapter and layout.
            Gson gson = new Gson();
            JsonArray offlineMedias = new JsonArray();

            if(settings.getString("offline_medias", "") != "") {
                // The stored string is parsed as a JSON array of media objects in the shape the
                // adapter reads.
                JsonArray loadedMedias = gson.fromJson(settings.getString("offline_medias", ""), JsonArray.class);

                // Keep entries of the selected type and entries without a type
                for (JsonElement media : loadedMedias) {
                    // Example: with mediaType "2", an entry of type "1" is dropped, while entries
                    // of type "2" or with no type are kept.
                    if (media.getAsJsonObject().get("type") != null) {
                        if (media.getAsJsonObject().get("type").getAsString().equals(mediaType)) {
                            offlineMedias.add(media);
                        }
                    } else {
                        offlineMedias.add(media);
                    }
                }
            }

            GridView libGrid = (GridView) v.findViewById(R.id.library_grid);
            libGrid.clearChoices();
            LibraryBaseAdapter mediaAdapter = new LibraryBaseAdapter(getActivity(), offlineMedias, getFragmentManager());
            libGrid.setAdapter(mediaAdapter);

            // The toast still shows after the offline grid is filled, telling the user that the
            // list is the stored one.
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }
}
