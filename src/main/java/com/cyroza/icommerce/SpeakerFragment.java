/*
 * Shows a speaker's name, biography and profile picture fetched from appGetMediaBio for the
 * registeredId given in the fragment's arguments. The request starts in onActivityCreated, once
 * the view exists, and sends the stored user id and remember token. The callback fills the two
 * text views and lets Ion load the picture URL into the ImageView.
 */
package com.cyroza.icommerce;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class SpeakerFragment extends Fragment {

    /**
     * Read from the arguments and sent to the server as "registered_id"; a missing key yields 0.
     */
    private int registeredId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // No action-bar changes or options menu here; the view is only inflated.
        View view = inflater.inflate(R.layout.fragment_speaker, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View rootView = getView();

        // The fragment must be created with setArguments, or args is null and the next line
        // throws.
        Bundle args = getArguments();

        registeredId = args.getInt("registeredId");

        JsonObject user = new JsonObject();

        // Requires the host to be HomeActivity; an absent id becomes 0 and an absent token becomes
        // "".
        int user_id = ((HomeActivity)getActivity()).settings.getInt("userId", 0);
        String remember_token = ((HomeActivity)getActivity()).settings.getString("userToken", "");

        user.addProperty("user_id", user_id);
        user.addProperty("remember_token", remember_token);
        user.addProperty("registered_id", registeredId);

        Ion.with(getActivity())
                .load(getResources().getString(R.string.api_url) + "appGetMediaBio")
                .setJsonObjectBody(user)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // On failure a toast is shown and the method returns, because result is
                        // not filled.
                        if (e != null) {
                            Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The views come from the root view captured before the request.
                        TextView name = (TextView)rootView.findViewById(R.id.speaker_name);
                        TextView bio = (TextView)rootView.findViewById(R.id.speaker_bio);
                        ImageView image = (ImageView)rootView.findViewById(R.id.speaker_image);

                        // The reply must contain string values for "name", "bio" and
                        // "profile_picture".
                        name.setText(result.get("name").getAsString());
                        bio.setText(result.get("bio").getAsString());
                        // Ion downloads the image from the URL and sets it on the ImageView in the
                        // background.
                        Ion.with(image).load(result.get("profile_picture").getAsString());
                    }
                });
    }

}
