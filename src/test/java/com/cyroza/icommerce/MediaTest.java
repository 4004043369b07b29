/*
 * Tests MediaFragment, the overlay a Library row opens: its title, description, image and play
 * button, the favourite and playlist toggles that call the server, the download stored under
 * offline_medias, and the share dialog. The open helper pops every overlay and clicks a tab, then
 * waits until the grid's adapter is replaced. It then taps the media and waits until the
 * fragment's playlists field is set, so each step starts from a loaded detail view. Several tests
 * reopen the same media to check that what the server saved is shown again.
 */
package com.cyroza.icommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Media details (MediaFragment), favourite, playlists, offline copy, playback, sharing. */
public class MediaTest extends AppTestBase {

    /** Closes any overlay, reloads the Library's tab, taps the media and waits for its getMediaData. */
    private static MediaFragment open(HomeActivity home, String tab, String name) {
        // Popping every overlay makes the Library grid the view tapped, so top(home) afterwards is
        // the new MediaFragment.
        while (top(home) != null) {
            home.onBackPressed();
        }
        AdapterView<?> library = page(home, 1).findViewById(R.id.library_grid);
        waitFor(() -> library.getAdapter() != null);
        // Keeping the current adapter lets the wait tell the tab's fresh list from the old one.
        Adapter shown = library.getAdapter();
        click(home, tab);
        waitFor(() -> library.getAdapter() != shown); // no getMedia left running
        tapRow(library, R.id.grid_label, name);
        MediaFragment media = (MediaFragment) top(home);
        // The details and playlists arrive after the tap, and waiting for the field keeps later
        // clicks and label checks from racing that load.
        waitFor(() -> media.playlists != null);
        return media;
    }

    @Test
    public void tappingAMediaShowsItsDetailsAndPlaysIt() {
        HomeActivity home = signIn();
        click(home, "Library");
        MediaFragment video = open(home, "Videos", "Welcome to the business");
        assertEquals("Welcome to the business", text(video.getView(), R.id.media_title));
        assertEquals("2024-01-15 | Ana Lopez", text(video.getView(), R.id.media_description));
        ImageView image = video.getView().findViewById(R.id.media_image);
        // Ion fetches an ImageView's image when the view first draws it.
        image.getDrawable().draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        waitFor(() -> image.getDrawable().getIntrinsicWidth() == 64); // the seed's 64 px image, not the placeholder
        click(video.getView(), "Play");
        // playing reports the mode and the address: the video plays full from the server's files
        // path, the audio compact.
        assertEquals("full " + server.baseUrl() + "files/video1.mp4", playing(home));

        MediaFragment audio = open(home, "Audios", "Morning motivation");
        click(audio.getView(), "Play");
        assertEquals("compact " + server.baseUrl() + "files/audio4.wav", playing(home));
    }

    @Test
    public void favouriteAndPlaylistFollowTheServer() {
        HomeActivity home = signIn();
        // The playlist is created directly on the server with this session, so the dialog has a
        // name to offer.
        post("createPlaylist", body(session(home), "name", "Road trip"));
        click(home, "Library");
        MediaFragment media = open(home, "Videos", "Welcome to the business");
        click(media.getView(), "Add to favorites");
        waitFor(() -> text(media.getView(), R.id.media_favorite).equals("Remove from favorites"));
        // Picking Road trip in the playlist dialog adds the media, and the label changes once the
        // server answers.
        click(media.getView(), "Playlist");
        pick(dialog(), "Road trip");
        waitFor(() -> text(media.getView(), R.id.media_playlist).equals("Added to playlist"));

        // Reopening reads the state back: still a favourite, and the playlist button now names
        // Road trip.
        MediaFragment again = open(home, "Videos", "Welcome to the business");
        assertEquals("Remove from favorites", text(again.getView(), R.id.media_favorite));
        click(again.getView(), "Remove from favorites");
        waitFor(() -> text(again.getView(), R.id.media_favorite).equals("Add to favorites"));
        click(again.getView(), "Playlist: Road trip");
        // Delete in the playlist dialog removes the media from its playlist.
        pick(dialog(), "Delete");
        waitFor(() -> text(again.getView(), R.id.media_playlist).equals("Removed from playlist"));

        MediaFragment last = open(home, "Videos", "Welcome to the business");
        assertEquals("Add to favorites", text(last.getView(), R.id.media_favorite));
        assertEquals("Playlist", text(last.getView(), R.id.media_playlist));
        click(last.getView(), "Playlist");
        pick(dialog(), "Delete"); // in no playlist: nothing to remove
        assertEquals("Playlist", text(last.getView(), R.id.media_playlist));
    }

    @Test
    public void failedRequestsTellSoAndChangeNothing() {
        HomeActivity home = signIn();
        click(home, "Library");
        MediaFragment media = open(home, "Videos", "Welcome to the business");
        // Under failing, favourite, download, device sharing and opening another row each end in
        // the failure toast, and the labels keep their text.
        failing(() -> {
            click(media.getView(), "Add to favorites");
            toldFailed();
            assertEquals("Add to favorites", text(media.getView(), R.id.media_favorite));
            click(media.getView(), "Download for offline");
            toldFailed();
            assertEquals("Download for offline", text(media.getView(), R.id.media_offline));
            option(home, R.id.share_media);
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            toldFailed();
            home.onBackPressed();
            tapRow(page(home, 1).findViewById(R.id.library_grid), R.id.grid_label, "Leadership night");
            toldFailed();
        });
        // No failed download wrote offline_medias, so reading it still gives the default.
        assertEquals("", home.settings.getString("offline_medias", ""));
    }

    @Test
    public void downloadPlaysTheLocalCopyAndDeletingTheFirstRemovesItsEntry() {
        HomeActivity home = signIn();
        click(home, "Library");
        MediaFragment video = open(home, "Videos", "Welcome to the business");
        // The watcher records every text the offline label takes, because the percentage steps
        // pass before the wait sees Downloaded.
        List<String> shown = new CopyOnWriteArrayList<>();
        ((TextView) video.getView().findViewById(R.id.media_offline)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        click(video.getView(), "Download for offline");
        waitFor(() -> text(video.getView(), R.id.media_offline).equals("Downloaded"));
        // At least one step ended in %, the download's progress.
        assertTrue(shown.stream().anyMatch(t -> t.endsWith("%")));
        MediaFragment audio = open(home, "Audios", "Morning motivation");
        click(audio.getView(), "Download for offline");
        waitFor(() -> text(audio.getView(), R.id.media_offline).equals("Downloaded"));
        JsonArray stored = JsonParser.parseString(home.settings.getString("offline_medias", "")).getAsJsonArray();
        JsonObject first = stored.get(0).getAsJsonObject();
        // The first stored entry is media id 1, the video, together with the path of its local
        // file.
        assertEquals(1, first.get("id").getAsInt());
        File copy = new File(first.get("file").getAsString());
        assertTrue(copy.exists());

        MediaFragment again = open(home, "Videos", "Welcome to the business");
        click(again.getView(), "Play");
        // Once a copy exists, Play uses the local path instead of the server address.
        assertEquals("full " + copy.getPath(), playing(home));
        // Deleting removes the file and only the first array entry, leaving the audio's entry
        // unchanged.
        click(again.getView(), "Delete offline copy");
        assertFalse(copy.exists());
        stored.remove(0);
        assertEquals(stored, JsonParser.parseString(home.settings.getString("offline_medias", "")));
        assertEquals("Download for offline", text(again.getView(), R.id.media_offline));
        // With the copy gone, Play goes back to the server address.
        click(again.getView(), "Play");
        assertEquals("full " + server.baseUrl() + "files/video1.mp4", playing(home));
        failing(() -> {
            click(again.getView(), "Download for offline");
            toldFailed();
        });
        assertEquals("Download for offline", text(again.getView(), R.id.media_offline));
    }

    @Test
    public void shareOffersAppOrDeviceOnlyForShareableMedia() throws Exception {
        HomeActivity home = signIn();
        click(home, "Library");
        open(home, "Videos", "Welcome to the business");
        option(home, R.id.share_media);
        AlertDialog choice = dialog();
        // With es picked, the message starts with Mira, then the title, then a shared/ link under
        // api_url.
        pick(choice, "es");
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The chooser starts only after the share link comes back, so the test waits for it.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        String message = "Mira Welcome to the business: " + home.getString(R.string.api_url) + "shared/";
        assertTrue(text, text.startsWith(message));
        // Fetching the link checks that the server's shared page names the media.
        String page = new String(new URL(text.substring(text.indexOf("http"))).openStream().readAllBytes());
        assertTrue(page.contains("Welcome to the business"));

        option(home, R.id.share_media);
        // The positive button shares inside the app through ShareFragment.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(top(home) instanceof ShareFragment);

        open(home, "Videos", "Leadership night");
        option(home, R.id.share_media);
        // Leadership night cannot be shared, so the dialog's title is cant_share.
        assertEquals(home.getString(R.string.cant_share), shadowOf(dialog()).getTitle().toString());
    }
}
