/*
 * Checks the profile screen, its favourites and its editor against two things: the user the app
 * keeps in its settings and what the server replies. Fixtures are posted before or after signing
 * in, or are accounts made by newUser. The profile opens from side-menu row 11, and profileThen
 * follows one of its buttons. Saved results are read back from the stored user JSON, so a change
 * must both reach the server and be stored by the app. Failure and offline cases check the message
 * and that the stored values did not change.
 */
package com.cyroza.icommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The profile, the favourites and the profile editor. */
public class ProfileTest extends AppTestBase {

    /**
     * Parses the user JSON kept under "user" in the activity's settings; with nothing stored, the
     * getAsJsonObject call fails.
     */
    private static JsonObject storedUser(HomeActivity home) {
        return JsonParser.parseString(home.settings.getString("user", "")).getAsJsonObject();
    }

    /**
     * Collects the texts of the given views in the order of the ids, so one list comparison covers
     * several fields.
     */
    private static List<String> texts(View root, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) root.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Opens the profile from the side menu, then the screen behind the button, and returns its view. */
    private static View profileThen(HomeActivity home, String button) {
        menuRow(home, 11);
        click(top(home).getView(), button);
        return top(home).getView();
    }

    @Test
    public void profileShowsTheStoredUserAndOpensFavoritesAndEdit() {
        String email = newUser("Ana Lopez");
        // updateUser changes only the fields sent, so city and bio are set while name, ibo and the
        // rest stay as registered.
        post("updateUser", body(session(email, "pass1234"), "city", "Riverside", "bio", "Coach"));
        HomeActivity home = signIn(email, "pass1234");
        menuRow(home, 11);
        View profile = top(home).getView();
        // The name is read from the stored user rather than fixed; the country view shows the
        // city, and the remaining values are the ones this account is expected to hold.
        assertEquals(List.of(storedUser(home).get("name").getAsString(), "Riverside", email, "Coach", "77", "555 0199", "Ana Lopez"),
                texts(profile, R.id.profile_name, R.id.profile_country, R.id.profile_email, R.id.profile_bio,
                        R.id.profile_ibo, R.id.profile_phone, R.id.profile_sponsor));
        click(profile, "Favorites");
        assertTrue(top(home) instanceof FavoritesFragment);
        // Back returns to the profile, so the same profile view can be clicked again.
        home.onBackPressed();
        click(profile, "Edit profile");
        assertTrue(top(home) instanceof EditFragment);
        AutoCompleteTextView city = top(home).getView().findViewById(R.id.profile_country);
        waitFor(() -> city.getAdapter() != null); // EditFragment's getSignUpData
    }

    @Test
    public void favoritesListVideosAndAudiosAndOpenOrOfflinePlayThem() {
        HomeActivity home = signIn();
        for (int id : new int[] {1, 4}) {
            // favoriteMedia toggles membership, so posting each id once adds both media 1 and
            // media 4.
            post("favoriteMedia", body(session(home), "media_id", id));
        }
        View favorites = profileThen(home, "Favorites");
        View grid = favorites.findViewById(R.id.library_grid);
        // The screen opens on videos and lists only media 1; the Audios tab lists only media 4.
        waitFor(() -> rows(grid, R.id.grid_label).equals(List.of("Welcome to the business")));
        click(favorites, "Audios");
        waitFor(() -> rows(grid, R.id.grid_label).equals(List.of("Morning motivation")));
        tapRow(grid, R.id.grid_label, "Morning motivation");
        assertEquals(List.of("Morning motivation"), texts(top(home).getView(), R.id.media_title));

        home.onBackPressed();
        // Offline, tapping the audio stays on the favourites screen and plays its file address
        // instead of opening the media screen, while switching to Videos reports not connected.
        offline(home);
        tapRow(grid, R.id.grid_label, "Morning motivation");
        assertTrue(top(home) instanceof FavoritesFragment);
        assertEquals("compact " + server.baseUrl() + "files/audio4.wav", playing(home));
        click(favorites, "Videos");
        assertEquals(home.getString(R.string.not_connected), toast());
    }

    @Test
    public void editShowsTheStoredUserAndSavesTheReturnedOne() {
        HomeActivity home = signIn(newUser("Ana Lopez"), "pass1234");
        View edit = profileThen(home, "Edit profile");
        // The editor shows the stored name, then the phone, ibo and sponsor this account holds.
        assertEquals(List.of(storedUser(home).get("name").getAsString(), "555 0199", "77", "Ana Lopez"),
                texts(edit, R.id.profile_name, R.id.profile_phone, R.id.profile_ibo, R.id.profile_sponsor));
        AutoCompleteTextView city = edit.findViewById(R.id.profile_country);
        AutoCompleteTextView sponsor = edit.findViewById(R.id.profile_sponsor);
        waitFor(() -> city.getAdapter() != null);
        // The sponsor and city choices come from getSignUpData, which lists every member's name
        // and every city.
        assertTrue(items(sponsor.getAdapter()).contains("Ben Carter"));
        assertTrue(items(city.getAdapter()).containsAll(List.of("Springfield", "Riverside")));

        ((EditText) edit.findViewById(R.id.profile_name)).setText("Edited Name");
        city.setText("Riverside");
        ((EditText) edit.findViewById(R.id.profile_ibo)).setText("4242");
        click(edit, "Save");
        waitFor(() -> home.getString(R.string.profile_updated).equals(toast()));
        JsonObject saved = storedUser(home);
        assertEquals("Edited Name", saved.get("name").getAsString());
        // The server replies with city as an object holding name, and that reply is what gets
        // stored, so the city is read one level down.
        assertEquals("Riverside", saved.getAsJsonObject("city").get("name").getAsString());
        // The text 4242 passes the server's check of 1 to 18 digits and comes back as the number
        // 4242.
        assertEquals(4242, saved.get("ibo").getAsInt());
    }

    @Test
    public void failedRequestsTellSoAndCloseTheLoadingDialog() {
        HomeActivity home = signIn();
        menuRow(home, 11);
        View profile = top(home).getView();
        failing(() -> {
            click(profile, "Edit profile");
            toldFailed();
            // After the failed editor load, the loading dialog must be closed.
            assertFalse(dialog().isShowing());
            click(top(home).getView(), "Save");
            toldFailed();
            home.onBackPressed();
            click(profile, "Favorites");
            toldFailed();
        });
    }

    @Test
    public void editShowsTheServersRefusalOrNotConnected() {
        HomeActivity home = signIn();
        View edit = profileThen(home, "Edit profile");
        waitFor(() -> ((AutoCompleteTextView) edit.findViewById(R.id.profile_country)).getAdapter() != null);
        ((EditText) edit.findViewById(R.id.profile_ibo)).setText("12a");
        click(edit, "Save");
        waitFor(() -> "The IBO number must be a number".equals(toast()));
        // The stored ibo is still 77, so the refused save left the stored user alone.
        assertEquals(77, storedUser(home).get("ibo").getAsInt());
        offline(home);
        click(edit, "Save");
        // Offline, the same Save reports not connected at once.
        assertEquals(home.getString(R.string.not_connected), toast());
    }
}
