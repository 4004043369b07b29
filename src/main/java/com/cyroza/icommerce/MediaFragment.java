/*
 * Shows one media item from the "media" JSON argument and lets the user play it, favorite it, file
 * it in a playlist, share it or keep an offline copy. onCreateView parses the item, wires the
 * buttons and swaps mediaUrl to a stored local file if the offline_medias preference lists this
 * id. onActivityCreated then asks the server for playlists, locales, the current playlist and the
 * favorite state. The playlist dialog and the share menu use those values. MediaDialogFragment
 * calls back into addToPlaylist, and the download and delete listeners take turns on
 * offlineButton, sharing mediaUrl and offlineMediaIndex.
 */
package com.cyroza.icommerce;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaFragment extends Fragment {

    public static final String PREFS_NAME = "userPrefs";
    Button favoriteButton;
    Button playlistButton;
    /**
     * Filled by the getMediaData callback, with the delete label first and then the server's
     * playlist names; null until that callback succeeds.
     */
    CharSequence[] playlists;
    Button offlineButton;
    /**
     * The playlist the server reports for this media. The delete branch of addToPlaylist reads its
     * id.
     */
    JsonObject currentPlaylist;
    /**
     * Locale names from getMediaData, offered as single choices in the share dialog.
     */
    CharSequence[] languages;
    /**
     * Set by the share dialog's single-choice list. It stays at its previous value, null at first,
     * if the user picks nothing before pressing a button.
     */
    private String language;
    private JsonObject media;
    private int mediaId;
    /**
     * Remote file URL from the media JSON, or the absolute path of the local copy once one is
     * found or downloaded. Play and delete both read it.
     */
    private String mediaUrl;
    /**
     * Position of this media's entry in the offline_medias array. It is set when a stored copy is
     * found, and is -1 while none is stored and after removal.
     */
    private int offlineMediaIndex = -1;
    /**
     * Downloads the media and stores its offline entry. Set in onCreateView; deleteOfflineMedia
     * offers it again.
     */
    private View.OnClickListener downloadListener;
    SharedPreferences settings;
    public MediaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_media, container, false);
        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        favoriteButton = (Button)rootView.findViewById(R.id.media_favorite);
        offlineButton = (Button)rootView.findViewById(R.id.media_offline);
        playlistButton = (Button)rootView.findViewById(R.id.media_playlist);

        setHasOptionsMenu(true);

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonObject json = new JsonObject();
                // Credentials default to 0 and an empty token when the activity's preferences hold
                // none.
                int userId = ((HomeActivity) getActivity()).settings.getInt("userId",0);
                String token = ((HomeActivity) getActivity()).settings.getString("userToken","");
                json.addProperty("user_id", userId);
                json.addProperty("remember_token",token);
                json.addProperty("media_id", mediaId);
                Ion.with(getActivity()).load(getResources().getString(R.string.api_url) + "favoriteMedia")
                        .setJsonObjectBody(json)
                        .asJsonObject()
                                // run a callback on completion
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // The label follows the returned state. Status 1 shows the remove
                                // label and any other value shows the add label, so one endpoint
                                // serves both directions. A failed request leaves the label as it is.
                                if (e != null) {
                                    Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                                } else if(result.get("status").getAsInt() == 1){
                                    favoriteButton.setText(getResources().getString(R.string.remove_favorites_button));
                                } else {
                                    favoriteButton.setText(getResources().getString(R.string.favorites_button));
                                }
                            }
                        });
            }
        });

        // Streams the remote file into the app's private files directory under a name made unique
        // by the current time in milliseconds.
        downloadListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ion.with(getActivity()).load(mediaUrl).progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // The percentage is computed in float. For example, 512 of 2048 bytes
                        // gives 0.25 * 100 = 25.0, shown as "25.0%".
                        String percentage = String.format("%.1f", (float) downloaded / total * 100f);
                        offlineButton.setText(percentage + "%");
                    }
                }).write(getActivity().getFileStreamPath("test-"+System.currentTimeMillis()+".mp3")).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        // A failed download stores nothing and offers the download again.
                        if (e != null) {
                            offlineButton.setText(getString(R.string.offline_button));
                            Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            return;
                        }
                        JsonObject helperMedia = new JsonObject();

                        // The stored entry copies the fields shown and played from, marks the copy
                        // with shareable "0" and points "file" at the local path.
                        helperMedia.addProperty("id",media.get("id").getAsInt());
                        helperMedia.addProperty("shareable","0");
                        helperMedia.addProperty("name",media.get("name").getAsString());
                        helperMedia.addProperty("media_date",media.get("media_date").getAsString());
                        helperMedia.addProperty("media_date",media.get("media_date").getAsString());
                        helperMedia.addProperty("media_author",media.get("media_author").getAsString());
                        helperMedia.add("media_tags",media.get("media_tags").getAsJsonArray());
                        helperMedia.addProperty("type",media.get("type").getAsString());
                        helperMedia.addProperty("image",media.get("image").getAsString());
                        helperMedia.addProperty("file",result.getAbsolutePath());
                        Gson gson = new Gson();

                        // Starts from an empty array unless a stored list is read, then appends,
                        // so earlier downloads are kept.
                        JsonArray medias = new JsonArray();
                        if(settings.getString("offline_medias", "") != ""){
                            medias = gson.fromJson(settings.getString("offline_medias", ""), JsonArray.class);
                        }
                        medias.add(helperMedia);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("offline_medias", gson.toJson(medias));
                        editor.apply();
                        offlineButton.setText(getString(R.string.downloaded));
                        // With no listener the button does nothing after a download.
                        // offlineMediaIndex stays -1 until the view is created again and the loop
                        // below finds the new entry.
                        offlineButton.setOnClickListener(null);
                        // Play now uses the local file.
                        mediaUrl = result.getAbsolutePath();
                    }
                });
            }
        };
        offlineButton.setOnClickListener(downloadListener);

        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle playlistsData = new Bundle();
                playlistsData.putCharSequenceArray("playlists",playlists);
                MediaDialogFragment newFragment = new MediaDialogFragment();
                newFragment.setArguments(playlistsData);
                newFragment.setTargetFragment(MediaFragment.this, 0);
                newFragment.show(getActivity().getFragmentManager(), "MediaDialogFragment");
            }
        });

        //Get views objects
        Bundle args = getArguments();
        JsonParser parser = new JsonParser();
        // The "media" argument is required. Its id, name, media_date, media_author, image, file
        // and type are read here and by the listeners, so a missing one fails when it is first
        // read.
        media = parser.parse(args.getString("media")).getAsJsonObject();
        mediaId = media.get("id").getAsInt();
        TextView title = (TextView)rootView.findViewById(R.id.media_title);
        TextView date = (TextView)rootView.findViewById(R.id.media_description);
        ImageView img = (ImageView)rootView.findViewById(R.id.media_image);
        title.setText(media.get("name").getAsString());
        date.setText(media.get("media_date").getAsString() + " | " + media.get("media_author").getAsString());
        Ion.with(img).placeholder(R.drawable.placeholder).load(media.get("image").getAsString());
        ImageButton playButton = (ImageButton)rootView.findViewById(R.id.media_button);
        mediaUrl = media.get("file").getAsString();

        // Use the downloaded copy if this media is stored offline
        if(settings.getString("offline_medias", "") != ""){
            Gson gson = new Gson();
            JsonArray medias = gson.fromJson(settings.getString("offline_medias", ""), JsonArray.class);
            // Matching is by id. If several entries share this id, the last one wins, both for
            // mediaUrl and for the index used on delete.
            for(int i=0;i<medias.size();i++){
                if(medias.get(i).getAsJsonObject().get("id").getAsInt() == mediaId){
                    mediaUrl = medias.get(i).getAsJsonObject().get("file").getAsString();
                    offlineMediaIndex = i;
                    offlineButton.setText(R.string.delete_offline_button);
                    offlineButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // mediaUrl is the stored local path at this point, so the file on disk
                            // is removed before its list entry.
                            File file = new File(mediaUrl);
                            if(file.exists()){
                                file.delete();
                            }
                            deleteOfflineMedia();
                        }
                    });
                }
            }
        }

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type "1" passes true to playMedia; any other type passes false.
                if(media.get("type").getAsString().equals("1")){
                    ((HomeActivity)getActivity()).playMedia(mediaUrl,true);
                } else {
                    ((HomeActivity)getActivity()).playMedia(mediaUrl,false);
                }
            }
        });
        return rootView;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu,inflater);
        // Clearing first drops items that the activity or other fragments put there, so only
        // media_menu's items show.
        menu.clear();
        inflater.inflate(R.menu.media_menu, menu);
    }


    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case R.id.share_media:
                // Only items with shareable 1 get the share dialog; any other value shows a
                // message with a single Ok button.
                if(media.get("shareable").getAsInt() == 1){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.share_choice));
                    // -1 means no locale starts checked. A tap only records the choice, and the
                    // two buttons then send it.
                    builder.setSingleChoiceItems(languages, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            language = languages[which].toString();
                        }
                    });
                    builder.setPositiveButton("App", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shareMedia();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.device), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shareOutsideMedia();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.cant_share));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                return true;
            default:
                // Menu items other than share go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView();

        JsonObject json = new JsonObject();
        int userId = ((HomeActivity) getActivity()).settings.getInt("userId",0);
        String token = ((HomeActivity) getActivity()).settings.getString("userToken","");
        json.addProperty("user_id", userId);
        json.addProperty("remember_token",token);
        // The request carries the same user id and token pair as every other call in this class,
        // plus the media id parsed in onCreateView. onCreateView must therefore have run first.
        json.addProperty("media_id", media.get("id").getAsInt());
        // Without a network nothing is requested, so playlists, languages and currentPlaylist keep
        // their earlier values.
        if(((HomeActivity) getActivity()).isNetworkAvailable()){

        Ion.with(getActivity()).load(getResources().getString(R.string.api_url) + "getMediaData")
                .setJsonObjectBody(json)
                .asJsonObject()
                        // run a callback on completion
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The fragment may have been detached while the request was running
                        if(getActivity() == null){
                            return;
                        }
                        if (e != null) {
                            Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // A false status signs the user out instead of filling the state.
                        if(result.get("status").getAsBoolean()){
                            List<CharSequence> helper = new ArrayList<CharSequence>();
                            JsonArray medias = result.get("playlists").getAsJsonArray();
                            if(medias != null){
                                // The delete label is put first. For example, server playlists
                                // ["A","B"] give [delete, "A", "B"], and choosing row 0 sends the
                                // delete label to addToPlaylist.
                                helper.add(getString(R.string.delete));
                                for(int i=0;i<medias.size();i++){
                                    helper.add(medias.get(i).getAsString());
                                }
                            }
                            playlists = helper.toArray(new CharSequence[helper.size()]);

                            List<CharSequence> helperLocales = new ArrayList<CharSequence>();
                            JsonArray locales = result.get("locales").getAsJsonArray();
                            if(locales != null){
                                for(int i=0;i<locales.size();i++){
                                    helperLocales.add(locales.get(i).getAsString());
                                }
                            }
                            languages = helperLocales.toArray(new CharSequence[helperLocales.size()]);

                            if(!result.get("current_playlist").isJsonNull()){
                                currentPlaylist = result.get("current_playlist").getAsJsonObject();
                                playlistButton.setText(getString(R.string.playlist)+": "+currentPlaylist.get("name").getAsString());
                            }
                            // Sets the starting label of the favorite button, which its own
                            // callback then flips with each server reply.
                            if(result.get("is_favorite").getAsBoolean()){
                                favoriteButton.setText(getResources().getString(R.string.remove_favorites_button));
                            } else {
                                favoriteButton.setText(getResources().getString(R.string.favorites_button));
                            }

                        } else {
                            ((HomeActivity) getActivity()).signOut();
                        }
                    }
                });
        }

    }

    public void deleteOfflineMedia(){
        // Only a stored index, 0 or above, is removed from the list. Either way, offlineMediaIndex
        // is -1 afterwards.
        if(settings.getString("offline_medias", "") != "" && offlineMediaIndex >= 0){
            Gson gson = new Gson();
            JsonArray medias = gson.fromJson(settings.getString("offline_medias", ""), JsonArray.class);
            medias.remove(offlineMediaIndex);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("offline_medias", gson.toJson(medias));
            editor.apply();
            offlineMediaIndex = -1;
        }
        // Switches back to the remote file and restores the download button with the
        // download-and-store listener of onCreateView.
        mediaUrl = media.get("file").getAsString();
        offlineButton.setText(getString(R.string.offline_button));
        offlineButton.setOnClickListener(downloadListener);
    }
    /**
     * Pushes a ShareFragment over this one in fragment_container and adds it to the back stack, so
     * back returns here. It passes the media id, group 0 and the chosen locale.
     */
    public void shareMedia(){
        ShareFragment fragment = new ShareFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("mediaId", this.mediaId);
        bundle.putInt("groupId", 0);
        bundle.putString("locale",this.language);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
    /**
     * Asks the server for a share key and then offers plain text through the system chooser.
     */
    public void shareOutsideMedia(){
        JsonObject json = new JsonObject();
        int userId = ((HomeActivity) getActivity()).settings.getInt("userId",0);
        String token = ((HomeActivity) getActivity()).settings.getString("userToken","");
        json.addProperty("user_id", userId);
        json.addProperty("remember_token",token);
        json.addProperty("media_id", mediaId);
        json.addProperty("locale", language);
        Ion.with(this).load(getResources().getString(R.string.api_url) + "shareMediaOutside")
                .setJsonObjectBody(json)
                .asJsonObject()
                        // run a callback on completion
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null) {
                            Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                            return;
                        }
                        String key = result.get("key").getAsString();
                        String message = result.get("message").getAsString();
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        // The text is the server's message followed by api_url, "shared/" and the
                        // key. For example, key K gives "<message><api_url>shared/K".
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message+getResources().getString(R.string.api_url) + "shared/"+key);
                        shareIntent.setType("text/plain");

                        startActivity(Intent.createChooser(shareIntent, ""));
                    }
                });
    }

    /**
     * name is either the localized delete entry or a playlist name from the server. The delete
     * branch needs currentPlaylist, which is only set when getMediaData returned a current
     * playlist; without one there is nothing to remove.
     */
    public void addToPlaylist(String name){
        JsonObject json = new JsonObject();
        int userId = ((HomeActivity) getActivity()).settings.getInt("userId",0);
        String token = ((HomeActivity) getActivity()).settings.getString("userToken","");
        json.addProperty("user_id", userId);
        json.addProperty("remember_token",token);
        json.addProperty("media_id", mediaId);
        // Only these two literal labels take the delete route; any other name is sent to
        // setPlaylist as a playlist name.
        if(name.equals("Eliminar") || name.equals("Delete")){
            if (currentPlaylist == null) {
                return;
            }
            json.addProperty("playlist_id",currentPlaylist.get("id").getAsInt());
            Ion.with(this).load(getResources().getString(R.string.api_url) + "deletePlaylistMedia")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                            // run a callback on completion
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e != null) {
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Only the label changes; currentPlaylist is left as getMediaData set
                            // it.
                            playlistButton.setText(getResources().getString(R.string.removed_playlist_button));
                        }
                    });
        }else {
            // The playlist is named, not given by id, so the server resolves the name.
            json.addProperty("name", name);
            Ion.with(this).load(getResources().getString(R.string.api_url) + "setPlaylist")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                            // run a callback on completion
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e != null) {
                                Toast.makeText(getActivity(), getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                                return;
                            }
                            playlistButton.setText(getResources().getString(R.string.addded_playlist_button));
                        }
                    });
        }
    }

}
