/*
 * Builds the home screen: a slide carousel and video and audio grids filled from the server, plus
 * a check of the stored session. onCreateView inflates the layout and keeps the carousel, grids
 * and buttons in fields. onActivityCreated then posts to getHome and checkUser. Both requests send
 * the user id, remember token and language read from the host HomeActivity's settings. getHome
 * stores the slides array that imageListener reads by position and gives each grid its own
 * LibraryBaseAdapter. An empty phone from checkUser opens a non-cancelable HomeTermsDialogFragment
 * whose save button calls savePhone, and a false status from getHome or checkUser signs the user
 * out.
 */
package com.cyroza.icommerce;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

import java.util.Locale;

public class HomeFragment extends Fragment {

    /**
     * Null until getHome succeeds; the carousel's page count is set from this array right after it
     * is assigned there.
     */
    JsonArray slideImages;
    Button audioButton;
    Button videoButton;
    GridView videos;
    GridView audios;
    CarouselView carouselView;

    /**
     * Called by the carousel for each page it shows; position indexes slideImages, so the array
     * must be set before the page count is raised above zero.
     */
    ImageListener imageListener = new ImageListener() {

        @Override
        public void setImageForPosition(int position, ImageView imageView) {
            // Ion fetches each slide's image_url and sets it into the page's ImageView
            // asynchronously, so pages can appear before their images do.
            Ion.with(getActivity()).load(slideImages.get(position).getAsJsonObject().get("image_url").getAsString()).intoImageView(imageView);
        }
    };

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_home_sections);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                ContextCompat.getColor(getActivity(), R.color.disBlue)));

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // These views are kept in fields so the getHome callback, which runs later, can fill them.
        carouselView = (CarouselView) rootView.findViewById(R.id.carouselView);
        carouselView.setImageListener(imageListener);

        videos = (GridView) rootView.findViewById(R.id.videos_grid);
        audios = (GridView) rootView.findViewById(R.id.audios_grid);

        videoButton = (Button) rootView.findViewById(R.id.view_videos_button);

        // The cast means this fragment works only when hosted by HomeActivity.
        videoButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((HomeActivity)getActivity()).switchContent(1);
                    }
                }
        );

        audioButton = (Button) rootView.findViewById(R.id.view_audios_button);

        audioButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((HomeActivity)getActivity()).switchContent(1);
                    }
                }
        );

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView now returns the view built in onCreateView; getHome and checkUser are sent
        // without waiting on each other, so their callbacks may arrive in either order.
        getHome(getView());

        // Checked apart from the test in getHome, so when offline both getHome and this branch
        // show the not-connected toast.
        if(((HomeActivity)getActivity()).isNetworkAvailable()) {

            JsonObject json = new JsonObject();

            // With no stored session the defaults, 0 and an empty token, are sent unchanged.
            int user_id = ((HomeActivity)getActivity()).settings.getInt("userId", 0);
            String user_token = ((HomeActivity)getActivity()).settings.getString("userToken", "");

            Locale currentLocale = getResources().getConfiguration().locale;

            json.addProperty("user_id", user_id);
            json.addProperty("remember_token", user_token);
            // Only the language part of the locale is sent, e.g. en for en_US.
            json.addProperty("locale", currentLocale.getLanguage());

            // Ion sends the POST off the main thread and delivers onCompleted on the main thread,
            // so the callback may touch views and show toasts.
            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "checkUser")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject resp) {
                            // The response can arrive after the fragment is detached. A null
                            // activity skips all UI work and the sign-out; a failed request only
                            // tells so.
                            if (getActivity() != null)
                                if (e != null) {
                                    Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                                } else if(resp.get("status").getAsBoolean()) {
                                    // The dialog opens only when user.phone is an empty string;
                                    // any other phone leaves the screen as it is.
                                    String phone = resp.get("user").getAsJsonObject().get("phone").getAsString();
                                    if(phone.isEmpty()) {
                                        HomeTermsDialogFragment dia = new HomeTermsDialogFragment();
                                        dia.setTargetFragment(HomeFragment.this, 0);
                                        // Not cancelable, so the user must use the dialog; its
                                        // save button passes the typed text to savePhone through
                                        // the target fragment set just above.
                                        dia.setCancelable(false);
                                        dia.show(getActivity().getFragmentManager(), "HomeTermsDialogFragment");
                                    }
                                } else {
                                    ((HomeActivity)getActivity()).signOut();
                                }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the same credentials and language as checkUser, and on a true status replaces the
     * slides and both grid adapters with the response's content.
     */
    private void getHome(final View view) {
        if(((HomeActivity)getActivity()).isNetworkAvailable()) {

            JsonObject json = new JsonObject();

            int user_id = ((HomeActivity)getActivity()).settings.getInt("userId", 0);
            String user_token = ((HomeActivity)getActivity()).settings.getString("userToken", "");

            Locale currentLocale = getResources().getConfiguration().locale;

            json.addProperty("user_id", user_id);
            json.addProperty("remember_token", user_token);
            json.addProperty("locale", currentLocale.getLanguage());

            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "getHome")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject resp) {
                            if (getActivity() != null)
                                if (e != null) {
                                    Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                                } else if(resp.get("status").getAsBoolean()) {
                                    slideImages = resp.get("slides").getAsJsonArray();
                                    // Example: a slides array of three gives three pages, and
                                    // imageListener is asked for positions 0 to 2.
                                    carouselView.setPageCount(slideImages.size());
                                    // Selection state belongs to the old item positions, so it is
                                    // cleared before the new adapters replace the data.
                                    videos.clearChoices();
                                    audios.clearChoices();
                                    // getFragmentManager is passed so a tapped item can open a
                                    // MediaFragment over this screen.
                                    LibraryBaseAdapter videosAdapter = new LibraryBaseAdapter(getActivity(), resp.get("videos").getAsJsonArray(), getFragmentManager());
                                    LibraryBaseAdapter audiosAdapter = new LibraryBaseAdapter(getActivity(), resp.get("audios").getAsJsonArray(), getFragmentManager());
                                    videos.setAdapter(videosAdapter);
                                    audios.setAdapter(audiosAdapter);
                                } else {
                                    ((HomeActivity)getActivity()).signOut();
                                }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the text typed in HomeTermsDialogFragment and posts it as phone, with the
     * credentials and language, to updatePhone; the text is sent as given.
     */
    public void savePhone(String phone) {
        if(((HomeActivity)getActivity()).isNetworkAvailable()) {

            JsonObject json = new JsonObject();

            int user_id = ((HomeActivity) getActivity()).settings.getInt("userId", 0);
            String user_token = ((HomeActivity) getActivity()).settings.getString("userToken", "");

            Locale currentLocale = getResources().getConfiguration().locale;

            json.addProperty("user_id", user_id);
            json.addProperty("remember_token", user_token);
            json.addProperty("locale", currentLocale.getLanguage());
            json.addProperty("phone", phone);

            Ion.with(getActivity())
                    .load(getResources().getString(R.string.api_url) + "updatePhone")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject resp) {
                            // The confirmation toast is shown only when the server took the phone,
                            // and only while the fragment is still attached.
                            if (getActivity() != null) {
                                // e is tested first so resp is read only after a successful
                                // request; a false status and a failed request both show
                                // request_failed.
                                if (e == null && resp.get("status").getAsBoolean()) {
                                    Toast.makeText(getActivity(), getString(R.string.phone_updated), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }
}
