/*
 * Drives the playlists screens of a signed-in HomeActivity and checks two things: what the grid
 * shows, and the playlists the server holds, read back through getPlaylists. Each test seeds
 * playlists with setPlaylist posts and opens the grid from side-menu row 7. It then creates,
 * renames or deletes through the options menu and its name or confirm dialogs. waitFor polls until
 * the screen or toast matches, while the offline cases assert straight away.
 */
package com.cyroza.icommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

/** The playlists and one playlist. */
public class PlaylistsTest extends AppTestBase {

    /**
     * Reads the names from the server, separate from what the grid shows, in the order
     * getPlaylists returns them.
     */
    private static List<String> playlists(JsonObject session) {
        return names(post("getPlaylists", session).getAsJsonArray("playlists"), "name");
    }

    /** Opens the playlists from the side menu and waits for the grid to show the names. */
    private static View open(HomeActivity home, String... names) {
        menuRow(home, 7);
        View grid = top(home).getView();
        // Both an adapter and an exact, ordered match are required; with no names given it waits
        // for an empty grid, which the first test relies on.
        waitFor(() -> ((AdapterView<?>) grid).getAdapter() != null && rows(grid, R.id.grid_name).equals(List.of(names)));
        return grid;
    }

    @Test
    public void createReloadsTheListAndATapOpensThePlaylist() {
        HomeActivity home = signIn();
        View grid = open(home);
        option(home, R.id.playlist_create);
        answer("Morning");
        // The new name has to appear in the grid already open, without reopening the screen.
        waitFor(() -> rows(grid, R.id.grid_name).equals(List.of("Morning")));
        tapRow(grid, R.id.grid_name, "Morning");
        assertTrue(top(home) instanceof PlaylistFragment);
    }

    @Test
    public void createShowsTheServersMessageForATakenOrEmptyNameOrNotConnected() {
        HomeActivity home = signIn();
        // setPlaylist makes a playlist when none of that name exists, so this seeds "Focus"
        // holding media 1.
        post("setPlaylist", body(session(home), "media_id", 1, "name", "Focus"));
        View grid = open(home, "Focus");
        option(home, R.id.playlist_create);
        // Lower case on purpose: the expected refusal shows names clash regardless of case, and
        // the message echoes the name as typed.
        answer("focus");
        waitFor(() -> "You already have a playlist named focus".equals(toast()));
        option(home, R.id.playlist_create);
        // The server trims the blank name to empty and refuses it with its own message.
        answer(" ");
        waitFor(() -> "Please enter a playlist name".equals(toast()));
        offline(home);
        option(home, R.id.playlist_create);
        answer("Evening");
        // Offline, the message is checked right away rather than polled.
        assertEquals(home.getString(R.string.not_connected), toast());
        // None of the three attempts created anything on the server, and the grid still shows only
        // the one playlist.
        assertEquals(List.of("Focus"), playlists(session(home)));
        assertEquals(List.of("Focus"), rows(grid, R.id.grid_name));
    }

    @Test
    public void playlistShowsItsMediasRenamesAndDeletesAfterAsking() {
        HomeActivity home = signIn();
        JsonObject me = session(home);
        post("setPlaylist", body(me, "media_id", 1, "name", "Trip"));
        post("setPlaylist", body(me, "media_id", 4, "name", "Trip"));
        tapRow(open(home, "Trip"), R.id.grid_name, "Trip");
        // setPlaylist appends to the playlist, so the medias keep the order they were added in:
        // media 1, then media 4.
        assertEquals(List.of("Welcome to the business", "Morning motivation"), rows(top(home).getView(), R.id.grid_label));

        option(home, R.id.playlist_edit);
        answer("Night drive");
        waitFor(() -> "Playlist renamed".equals(toast()));
        // The rename is checked on the server, not only through the toast.
        assertEquals(List.of("Night drive"), playlists(me));

        option(home, R.id.playlist_delete);
        AlertDialog ask = dialog();
        // Robolectric's shadow exposes the dialog message, which must be the delete confirmation
        // text.
        assertEquals(home.getString(R.string.delete_playlist), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming leaves the single playlist screen and returns to the list.
        waitFor(() -> top(home) instanceof PlaylistsFragment);
        assertEquals(List.of(), playlists(me));
        waitFor(() -> rows(top(home).getView(), R.id.grid_name).isEmpty()); // the list beneath reloaded
    }

    @Test
    public void failedRequestsTellSoAndKeepTheScreens() {
        HomeActivity home = signIn();
        post("setPlaylist", body(session(home), "media_id", 1, "name", "Trip"));
        View grid = open(home, "Trip");
        // Each action inside failing is followed by toldFailed; the screens must stay put, so the
        // rename and delete run from the playlist opened here.
        failing(() -> {
            option(home, R.id.playlist_create);
            answer("Evening");
            toldFailed();
            tapRow(grid, R.id.grid_name, "Trip");
            option(home, R.id.playlist_edit);
            answer("Night");
            toldFailed();
            option(home, R.id.playlist_delete);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            toldFailed();
            // A failed delete must not close the playlist screen.
            assertTrue(top(home) instanceof PlaylistFragment);
            menuRow(home, 7);
            toldFailed();
        });
        // The server still holds only Trip, so the failed create, rename and delete changed
        // nothing.
        assertEquals(List.of("Trip"), playlists(session(home)));
    }

    @Test
    public void renameShowsTheServersRefusalAndDeleteKeepsThePlaylistOnNoOrOffline() {
        HomeActivity home = signIn();
        JsonObject me = session(home);
        post("setPlaylist", body(me, "media_id", 1, "name", "Trip"));
        post("setPlaylist", body(me, "media_id", 4, "name", "Home"));
        tapRow(open(home, "Trip", "Home"), R.id.grid_name, "Trip");
        option(home, R.id.playlist_edit);
        // Renaming Trip to "home" clashes with "Home", so the server refuses and Trip keeps its
        // name.
        answer("home");
        waitFor(() -> "You already have a playlist named home".equals(toast()));

        option(home, R.id.playlist_delete);
        // Answering no must leave the playlist in place.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        offline(home);
        option(home, R.id.playlist_delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Offline, the confirmed delete reports not connected and the playlist screen stays open.
        assertEquals(home.getString(R.string.not_connected), toast());
        assertTrue(top(home) instanceof PlaylistFragment);
        // Both playlists survive, in the order they were made.
        assertEquals(List.of("Trip", "Home"), playlists(me));
    }
}
