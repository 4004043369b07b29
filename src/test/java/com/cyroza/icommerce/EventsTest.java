/*
 * Drives the Events tab of a signed-in HomeActivity. The events helper opens the tab, taps a
 * category and waits until that category's EventsFragment grid has rows, and every test starts
 * from that grid. The tests cover the category and event labels, the zone dialog behind the
 * media_filter option and the reload it triggers, and an event's detail fields with its Attend
 * intent and PDF WebView. They also cover how a category and the filter behave after
 * offline(home). Loads finish after the tap returns, so waitFor polls before each list is read.
 */
package com.cyroza.icommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Event categories, events of a category and their zone filter, event details. */
public class EventsTest extends AppTestBase {

    /** Opens the Events tab, taps the category and returns its events grid once loaded. */
    private static View events(HomeActivity home, String category) {
        // Category labels arrive after the tab opens, so the wait must come before the tap.
        click(home, "Events");
        View categories = home.findViewById(R.id.events_categories_grid);
        waitFor(() -> rows(categories, R.id.grid_label).contains(category));
        tapRow(categories, R.id.grid_label, category);
        // The tap puts an EventsFragment on top, and the grid is read from that fragment's view,
        // not from the activity.
        assertTrue(top(home) instanceof EventsFragment);
        View grid = top(home).getView().findViewById(R.id.events_grid);
        // The helper returns only once at least one event row shows, so callers can compare whole
        // lists at once.
        waitFor(() -> !rows(grid, R.id.grid_label).isEmpty());
        return grid;
    }

    @Test
    public void theEventsTabListsCategoriesAndATapShowsThatCategorysEvents() {
        HomeActivity home = signIn();
        View grid = events(home, "Seminars");
        // Categories keep the order shown: Seminars first, Rallies second.
        assertEquals(List.of("Seminars", "Rallies"), rows(home.findViewById(R.id.events_categories_grid), R.id.grid_label));
        assertEquals(List.of("Spring seminar", "Product workshop"), rows(grid, R.id.grid_label));
    }

    @Test
    public void theZoneFilterOffersTheCategorysZonesAndReloadsWithThePickedOne() {
        HomeActivity home = signIn();
        View grid = events(home, "Rallies");
        assertEquals(List.of("Summer rally", "Autumn rally"), rows(grid, R.id.grid_label));
        // For Rallies the zone dialog offers two zones, with North first.
        option(home, R.id.media_filter);
        AlertDialog zones = dialog();
        assertEquals(2, zones.getListView().getAdapter().getCount());
        assertEquals("North", zones.getListView().getAdapter().getItem(0).toString());
        pick(zones, "South");
        // Picking South reloads the grid until only Autumn rally, that zone's event, is left.
        waitFor(() -> rows(grid, R.id.grid_label).equals(List.of("Autumn rally")));

        // Under failing, both the North pick and the Seminars tap after going back must end in
        // toldFailed.
        failing(() -> {
            option(home, R.id.media_filter);
            pick(dialog(), "North");
            toldFailed();
            home.onBackPressed();
            tapRow(home.findViewById(R.id.events_categories_grid), R.id.grid_label, "Seminars");
            toldFailed();
        });
        // The failed reload leaves the South result in the Rallies grid.
        assertEquals(List.of("Autumn rally"), rows(grid, R.id.grid_label));
    }

    @Test
    public void anEventShowsItsFieldsAttendsByItsLinkOrTheEventsPageAndOpensItsPdf() {
        HomeActivity home = signIn();
        View grid = events(home, "Seminars");
        tapRow(grid, R.id.grid_label, "Spring seminar");
        assertTrue(top(home) instanceof EventFragment);
        View event = top(home).getView();
        assertEquals("Spring seminar", text(event, R.id.event_title));
        assertEquals("Springfield Hall", text(event, R.id.event_location));
        assertEquals("2025-04-12", text(event, R.id.event_date));
        assertEquals("Ana Lopez +1 555 0101", text(event, R.id.event_phone));
        assertEquals("A day of training for new members.", text(event, R.id.event_description));

        // Spring seminar has its own link, so Attend starts an ACTION_VIEW intent with exactly
        // that URL.
        click(event, "Attend");
        Intent attend = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, attend.getAction());
        assertEquals("https://example.com/tickets/1", attend.getDataString());

        // PDF pushes a WebviewFragment whose WebView loads the event's file under the test
        // server's base URL.
        click(event, "PDF");
        assertTrue(top(home) instanceof WebviewFragment);
        WebView pdf = (WebView) top(home).getView();
        assertEquals(server.baseUrl() + "files/event1.pdf", shadowOf(pdf).getLastLoadedUrl());

        // Two backs pop the WebviewFragment and then the EventFragment, returning to the events
        // list.
        home.onBackPressed();
        home.onBackPressed();
        assertTrue(top(home) instanceof EventsFragment);
        tapRow(grid, R.id.grid_label, "Product workshop");
        click(top(home).getView(), "Attend");
        // Product workshop has no link of its own, so Attend opens the general events page
        // instead.
        assertEquals("https://www.events-home.example", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineACategoryAndTheZoneFilterShowNotConnected() {
        HomeActivity home = signIn();
        View grid = events(home, "Rallies");
        // Once offline, the filter option shows the not_connected toast, adds no
        // ZonesDialogFragment and leaves the rows as loaded.
        offline(home);
        option(home, R.id.media_filter);
        assertEquals(home.getString(R.string.not_connected), toast());
        assertNull(home.getFragmentManager().findFragmentByTag("ZonesDialogFragment"));
        assertEquals(List.of("Summer rally", "Autumn rally"), rows(grid, R.id.grid_label));

        // Clearing the toast record means the next toast check can only match a toast raised by
        // the category tap.
        ShadowToast.reset();
        home.onBackPressed();
        tapRow(home.findViewById(R.id.events_categories_grid), R.id.grid_label, "Seminars");
        assertTrue(top(home) instanceof EventsFragment);
        assertEquals(home.getString(R.string.not_connected), toast());
        // Offline, the new EventsFragment still opens, but its grid stays empty.
        assertTrue(rows(top(home).getView().findViewById(R.id.events_grid), R.id.grid_label).isEmpty());
    }
}
