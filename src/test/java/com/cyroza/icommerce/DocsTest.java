/*
 * Robolectric tests of HomeActivity's Docs tab (page 4) with its filter dialog and search, the
 * "Shared with me" screen reached through menu row 8 with its type tabs, and the resource viewer
 * WebView with its in-app or link sharing. docs and waitForRows navigate and wait for exact grid
 * labels. shareWith uses seed member Ben's session to share media ids with the signed-in member
 * before those screens load. The last two tests check that failed or offline requests toast and
 * leave the earlier rows in place.
 */
package com.cyroza.icommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.regex.Pattern;

/** The Docs tab, Shared with me, the resource viewer and its sharing. */
public class DocsTest extends AppTestBase {

    /**
     * The viewer is loaded with this prefix followed by the file URL, appended as is.
     */
    private static final String VIEWER = "https://docs.google.com/gview?embedded=true&url=";

    /** Opens the Docs tab and returns its grid once the documents are shown. */
    private static View docs(HomeActivity home) {
        click(home, "Docs");
        View grid = page(home, 4).findViewById(R.id.library_grid);
        // Waiting only for a non-empty grid; callers then compare exact labels.
        waitFor(() -> !rows(grid, R.id.grid_label).isEmpty());
        return grid;
    }

    private static void waitForRows(View grid, String... labels) {
        // The comparison is an exact, ordered list, so extra or reordered rows keep it waiting.
        waitFor(() -> rows(grid, R.id.grid_label).equals(List.of(labels)));
    }

    /** Has seed member Ben share the media with the signed-in member. */
    private static void shareWith(HomeActivity home, int... medias) {
        JsonObject ben = session("ben@example.com", "secret2");
        for (int media : medias) {
            // The recipient is the signed-in member's "userId" setting (0 if unset), the locale is
            // "en", and each share must report status true.
            JsonObject share = body(ben, "media_id", media, "contact_id", home.settings.getInt("userId", 0), "locale", "en");
            assertTrue(post("shareMedia", share).get("status").getAsBoolean());
        }
    }

    @Test
    public void theDocsTabListsDocumentsFiltersAndSearchesThemAndATapOpensOne() {
        HomeActivity home = signIn();
        View grid = docs(home);
        waitForRows(grid, "Product catalogue", "Starter guide");

        option(home, R.id.media_filter);
        View filter = ((DialogFragment) home.getFragmentManager().findFragmentByTag("ResourcesDialogFragment")).getView();
        ((Spinner) filter.findViewById(R.id.categoriesSpinner)).setSelection(0); // Products
        ((Spinner) filter.findViewById(R.id.languagesSpinner)).setSelection(1); // es
        // Pending main-thread work is run before Filter is tapped.
        idle();
        click(filter, "Filter");
        waitForRows(grid, "Catalogo de productos");

        option(home, R.id.media_search);
        // The search dialog takes its query in the playlist_name field and runs it on the positive
        // button.
        AlertDialog search = dialog();
        ((EditText) search.findViewById(R.id.playlist_name)).setText("guide");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(grid, "Starter guide");

        tapRow(grid, R.id.grid_label, "Starter guide");
        assertTrue(top(home) instanceof ResourceFragment);
    }

    @Test
    public void sharedWithMeHasTabsByTypeAndOpensDocumentsAndOtherMedia() {
        HomeActivity home = signIn();
        // Media 9, 4 and 1 are shared, so the All list shows all three. Videos, Audios and Docs
        // each narrow it to one, and the selected tab's text turns white.
        shareWith(home, 9, 4, 1);

        menuRow(home, 8);
        assertTrue(top(home) instanceof ResourcesFragment);
        View page = top(home).getView();
        View grid = page.findViewById(R.id.resources_grid);
        waitForRows(grid, "Starter guide", "Morning motivation", "Welcome to the business");
        click(page, "Videos");
        waitForRows(grid, "Welcome to the business");
        assertEquals(Color.WHITE, ((Button) page.findViewById(R.id.media_video_button)).getCurrentTextColor());
        click(page, "Audios");
        waitForRows(grid, "Morning motivation");
        tapRow(grid, R.id.grid_label, "Morning motivation");
        assertTrue(top(home) instanceof MediaFragment);

        // Back from MediaFragment returns to the same resources page, so page and grid are reused.
        home.onBackPressed();
        click(page, "Docs");
        waitForRows(grid, "Starter guide");
        tapRow(grid, R.id.grid_label, "Starter guide");
        assertTrue(top(home) instanceof ResourceFragment);
    }

    @Test
    public void theViewerShowsTheFileAndSharesInTheAppOrAsALink() {
        HomeActivity home = signIn();
        tapRow(docs(home), R.id.grid_label, "Product catalogue");
        assertTrue(top(home) instanceof ResourceFragment);
        WebView viewer = (WebView) top(home).getView();
        // The expected URL is the server's base URL plus files/doc7.pdf, behind the viewer prefix.
        assertEquals(VIEWER + server.baseUrl() + "files/doc7.pdf", shadowOf(viewer).getLastLoadedUrl());

        option(home, R.id.resource_share);
        // The positive choice opens ShareFragment inside the app, once idle has run.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(top(home) instanceof ShareFragment);

        home.onBackPressed();
        assertTrue(top(home) instanceof ResourceFragment);
        option(home, R.id.resource_share);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A one-element array lets the lambda keep the intent it polled.
        Intent[] sent = new Intent[1];
        waitFor(() -> (sent[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals("text/plain", sent[0].getType());
        // Pattern.quote makes the prefix match literally; the link must end in a hex token after
        // "shared/". The text itself is the failure message.
        String link = Pattern.quote("Read Product catalogue: " + home.getString(R.string.api_url) + "shared/");
        assertTrue(sent[0].getStringExtra(Intent.EXTRA_TEXT), sent[0].getStringExtra(Intent.EXTRA_TEXT).matches(link + "[0-9a-f]+"));
    }

    @Test
    public void failedRequestsTellSoAndKeepTheGrids() {
        HomeActivity home = signIn();
        View grid = docs(home);
        tapRow(grid, R.id.grid_label, "Product catalogue");
        // Sharing as a link, filtering, searching and opening Shared with me each toast a failure,
        // and the grid keeps its two rows.
        failing(() -> {
            option(home, R.id.resource_share);
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            toldFailed();
            home.onBackPressed();
            option(home, R.id.media_filter);
            click(((DialogFragment) home.getFragmentManager().findFragmentByTag("ResourcesDialogFragment")).getView(), "Filter");
            toldFailed();
            option(home, R.id.media_search);
            answer("guide");
            toldFailed();
            menuRow(home, 8);
            toldFailed();
        });
        assertEquals(List.of("Product catalogue", "Starter guide"), rows(grid, R.id.grid_label));
    }

    @Test
    public void offlineFilterSearchAndTabsShowNotConnectedAndKeepTheGrids() {
        HomeActivity home = signIn();
        View grid = docs(home);
        shareWith(home, 9);
        menuRow(home, 8);
        View page = top(home).getView();
        View shared = page.findViewById(R.id.resources_grid);
        waitForRows(shared, "Starter guide");
        // Offline, Audios toasts not_connected, yet its button still turns white and the grid
        // keeps "Starter guide".
        offline(home);
        click(page, "Audios");
        assertEquals(home.getString(R.string.not_connected), toast());
        assertEquals(Color.WHITE, ((Button) page.findViewById(R.id.media_audio_button)).getCurrentTextColor());
        assertEquals(List.of("Starter guide"), rows(shared, R.id.grid_label));

        home.onBackPressed();
        assertNull(top(home));
        // Resetting clears earlier toasts, so the next check sees only the toast from the next
        // step. Offline, the filter dialog is never added.
        ShadowToast.reset();
        option(home, R.id.media_filter);
        assertEquals(home.getString(R.string.not_connected), toast());
        assertNull(home.getFragmentManager().findFragmentByTag("ResourcesDialogFragment"));
        ShadowToast.reset();
        option(home, R.id.media_search);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(home.getString(R.string.not_connected), toast());
        assertEquals(List.of("Product catalogue", "Starter guide"), rows(grid, R.id.grid_label));
    }
}
