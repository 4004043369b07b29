/*
 * Exercises the Library page, pager page 1, of a signed-in HomeActivity. The library helper opens
 * it and waits for the two seeded videos; the tests then switch to Audios and use the filter
 * dialog's category and language spinners and the search prompt. They also run the filter and
 * search under failing, and check offline mode after downloads. The local pick helper sets a
 * spinner position and calls its item-selected listener itself.
 */
package com.cyroza.icommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The Library tab's video and audio lists, its filter and search, its offline cache. */
public class LibraryTest extends AppTestBase {

    /** Opens the Library tab and returns its grid once the first (video) list arrived. */
    private static View library(HomeActivity home) {
        click(home, "Library");
        View library = page(home, 1).findViewById(R.id.library_grid);
        // Waiting for the exact video list, rather than any rows, makes sure the grid shows the
        // Videos tab's first load.
        waitFor(() -> rows(library, R.id.grid_label).equals(List.of("Welcome to the business", "Leadership night")));
        return library;
    }

    /** Selects the item as a user's pick in the spinner does. */
    private static void pick(View dialog, int spinnerId, String item) {
        Spinner spinner = dialog.findViewById(spinnerId);
        // The position is the item's index in the adapter's list, and the same number is passed to
        // the listener as both position and id.
        int position = items(spinner.getAdapter()).indexOf(item);
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void tabsShowTheirMediaAndKeepTheirCategoriesAndLocales() {
        HomeActivity home = signIn();
        View grid = library(home);
        // Audios reloads the grid, and the filter dialog then offers this tab's categories and
        // locale codes.
        click(home, "Audios");
        waitFor(() -> rows(grid, R.id.grid_label).equals(List.of("Morning motivation", "Leading a team")));
        option(home, R.id.media_filter);
        View filter = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(List.of("Motivation", "Leadership"), items(((Spinner) filter.findViewById(R.id.categoriesSpinner)).getAdapter()));
        assertEquals(List.of("en", "es"), items(((Spinner) filter.findViewById(R.id.languagesSpinner)).getAdapter()));
    }

    @Test
    public void filterAndSearchShowTheirResultsWithinTheTab() {
        HomeActivity home = signIn();
        View grid = library(home);
        click(home, "Audios");
        waitFor(() -> rows(grid, R.id.grid_label).contains("Morning motivation"));
        option(home, R.id.media_filter);
        View filter = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Motivation together with es narrows the audio list to its one Spanish title.
        pick(filter, R.id.categoriesSpinner, "Motivation");
        pick(filter, R.id.languagesSpinner, "es");
        click(filter, "Filter");
        waitFor(() -> rows(grid, R.id.grid_label).equals(List.of("Motivacion matutina")));

        // Search stays within the Audios tab: lead matches only Leading a team.
        option(home, R.id.media_search);
        AlertDialog search = dialog();
        ((EditText) search.findViewById(R.id.playlist_name)).setText("lead");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(grid, R.id.grid_label).equals(List.of("Leading a team")));

        // Under failing, the filter and the search must each end in the failure toast, and the
        // last search result stays shown.
        failing(() -> {
            option(home, R.id.media_filter);
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Filter");
            toldFailed();
            option(home, R.id.media_search);
            answer("lead");
            toldFailed();
        });
        assertEquals(List.of("Leading a team"), rows(grid, R.id.grid_label));
    }

    /**
     * Opens a media's detail overlay, starts its download, waits until the label reads Downloaded,
     * then goes back to the grid.
     */
    private static void download(HomeActivity home, View grid, String name) {
        waitFor(() -> rows(grid, R.id.grid_label).contains(name));
        tapRow(grid, R.id.grid_label, name);
        View media = top(home).getView();
        click(media, "Download for offline");
        waitFor(() -> find(media, "Downloaded") != null);
        home.onBackPressed();
    }

    @Test
    public void offlineTheTabsShowTheirDownloadsAndPlayTheLocalFiles() {
        HomeActivity home = signIn();
        View grid = library(home);
        download(home, grid, "Welcome to the business");
        click(home, "Audios");
        download(home, grid, "Morning motivation");
        // offline_medias holds a JSON array of the downloads in the order they finished: the video
        // first, then the audio.
        JsonArray stored = JsonParser.parseString(home.settings.getString("offline_medias", "")).getAsJsonArray();

        // Once offline, switching tabs shows not_connected and lists only that tab's downloads.
        offline(home);
        click(home, "Videos");
        assertEquals(home.getString(R.string.not_connected), toast());
        assertEquals(List.of("Welcome to the business"), rows(grid, R.id.grid_label));
        tapRow(grid, R.id.grid_label, "Welcome to the business");
        // Tapping a stored video plays its local file fullscreen; a stored audio plays compact.
        assertEquals("full " + stored.get(0).getAsJsonObject().get("file").getAsString(), playing(home));
        click(home, "Audios");
        assertEquals(List.of("Morning motivation"), rows(grid, R.id.grid_label));
        tapRow(grid, R.id.grid_label, "Morning motivation");
        assertEquals("compact " + stored.get(1).getAsJsonObject().get("file").getAsString(), playing(home));

        // Offline, the filter option adds no CategoriesDialogFragment.
        option(home, R.id.media_filter);
        assertNull(home.getFragmentManager().findFragmentByTag("CategoriesDialogFragment"));
    }
}
