/*
 * Robolectric tests that drive HomeActivity's Connect tab through the member grid, a contact's
 * call, email and WhatsApp actions, the Mine and Shared group lists, the new-group form, a group's
 * share flow and the sharing of library media in a chosen language. The static helpers createGroup
 * and groups build server-side groups through the API before the screens load them. connectGrid
 * and groupsGrid open the tab and wait for its data, so each test signs in, seeds data, then
 * navigates. Failing requests are checked inside a failing block, where every step must show a
 * failure toast.
 */
package com.cyroza.icommerce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Contacts, contact details, groups, new group, group, share. */
public class ConnectTest extends AppTestBase {

    /** createGroup through the API; returns the new group's id. */
    static int createGroup(JsonObject session, String name, int... ids) {
        // Each id becomes an object {"id": id} in the contacts array. The reply to createGroup is
        // not read: the id is found by listing the member's type 1 groups and taking the entry at
        // the position of the name. The name must appear in that listing, and with duplicate names
        // the first match wins.
        JsonArray contacts = new JsonArray();
        for (int id : ids) contacts.add(body(new JsonObject(), "id", id));
        request("createGroup", body(session, "name", name, "contacts", contacts));
        JsonArray groups = post("getGroups", body(session, "type", 1)).getAsJsonArray("groups");
        return groups.get(names(groups, "name").indexOf(name)).getAsJsonObject().get("id").getAsInt();
    }

    /** Gives the member the group "Family" of those ids, and "Their team" (Carla) that another member shares with them. */
    static void groups(HomeActivity home, int... ids) {
        JsonObject me = session(home);
        createGroup(me, "Family", ids);
        // A second, fresh member owns "Their team" holding contact 3 and shares it with the
        // signed-in member, addressed by their user_id.
        JsonObject owner = session(newUser(""), "pass1234");
        post("shareGroup", body(owner, "group_id", createGroup(owner, "Their team", 3), "contact_id", me.get("user_id")));
    }

    static View connectGrid(HomeActivity home) {
        // Page 3 holds the Connect grid. Waiting for the seeded "Ben Carter" row means callers
        // always get a loaded grid.
        click(home, "Connect");
        View grid = page(home, 3);
        waitFor(() -> rows(grid, R.id.grid_name).contains("Ben Carter"));
        return grid;
    }

    static View groupsGrid(HomeActivity home) {
        connectGrid(home);
        // The groups option lives in the Connect menu, so the tab is opened first; the grid is
        // then read from the fragment on top.
        option(home, R.id.connect_groups);
        return top(home).getView().findViewById(R.id.groups_grid);
    }

    @Test
    public void connectTabListsTheOtherMembersOpensOneAndLeadsToTheGroups() {
        // A fresh member is used, so the test can check that the grid lists the others but never
        // the member's own name.
        String email = newUser("");
        HomeActivity home = signIn(email, "pass1234");
        View grid = connectGrid(home);
        assertTrue(rows(grid, R.id.grid_name).containsAll(List.of("Ana Lopez", "Carla Diaz", "Dan Evans")));
        assertFalse(rows(grid, R.id.grid_name).contains(nameOf(email)));
        assertTrue(shown(home, R.id.connect_groups));

        // Back pops ContactFragment and leaves no top fragment, which restores Connect's own menu
        // with connect_groups.
        tapRow(grid, R.id.grid_name, "Dan Evans");
        assertTrue(top(home) instanceof ContactFragment);
        home.onBackPressed();
        assertNull(top(home));
        option(home, R.id.connect_groups);
        assertTrue(top(home) instanceof GroupsFragment);
    }

    @Test
    public void contactShowsTheDetailsAndCallsEmailsOrWhatsAppsThem() {
        HomeActivity home = signIn();
        tapRow(connectGrid(home), R.id.grid_name, "Ben Carter");
        View contact = top(home).getView();
        assertEquals("Ben Carter", text(contact, R.id.profile_name));
        assertEquals("+1 555 0102", text(contact, R.id.profile_phone));
        assertEquals("ben@example.com", text(contact, R.id.profile_email));

        ShadowActivity shadow = shadowOf(home);
        // With CALL_PHONE denied, Call only requests the permission. The check passes if no
        // activity starts, or if one starts that is not ACTION_CALL.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        click(contact, "Call");
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, shadow.getLastRequestedPermission().requestedPermissions);
        Intent asked = shadow.getNextStartedActivity();
        assertFalse(asked != null && Intent.ACTION_CALL.equals(asked.getAction()));
        // Once the permission is granted, the same tap dials the shown number as "tel:+1 555
        // 0102".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(contact, "Call");
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1 555 0102", call.getDataString());

        click(contact, "Email");
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does, so the
        // address is read from the inner intent.
        Intent email = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"ben@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Without a com.whatsapp package the tap only toasts and starts nothing. After that
        // package is registered with the shadow package manager, the text sent is "Hello" joined
        // to the name with no space.
        click(contact, "WhatsApp");
        assertEquals("WhatsApp not Installed", toast());
        assertNull(shadow.getNextStartedActivity());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        shadowOf(home.getPackageManager()).installPackage(whatsapp);
        click(contact, "WhatsApp");
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("HelloBen Carter", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void groupsShowMineOrSharedOpenAGroupAndCreateOpensTheNewGroupForm() {
        HomeActivity home = signIn();
        // Family holds contact 2 only, so the Mine list is just ["Family"] and the Shared list is
        // just ["Their team"].
        groups(home, 2);

        View grid = groupsGrid(home);
        // Mine and Shared reload the same grid, so every switch is followed by a wait for the
        // exact list.
        waitFor(() -> rows(grid, R.id.grid_name).equals(List.of("Family")));
        click(top(home).getView(), "Shared");
        waitFor(() -> rows(grid, R.id.grid_name).equals(List.of("Their team")));
        click(top(home).getView(), "Mine");
        waitFor(() -> rows(grid, R.id.grid_name).equals(List.of("Family")));
        tapRow(grid, R.id.grid_name, "Family");
        assertTrue(top(home) instanceof GroupFragment);

        // Back returns to GroupsFragment, whose menu offers groups_create.
        home.onBackPressed();
        option(home, R.id.groups_create);
        assertTrue(top(home) instanceof NewGroupFragment);
    }

    @Test
    public void newGroupPostsTheNameAndTheTickedContactsThenReturns() {
        HomeActivity home = signIn();
        groupsGrid(home);
        option(home, R.id.groups_create);
        View form = top(home).getView();
        GridView grid = form.findViewById(R.id.group_contacts_grid);
        waitFor(() -> rows(grid, R.id.grid_name).contains("Dan Evans"));
        ((EditText) form.findViewById(R.id.group_name)).setText("Road crew");
        // Carla is tapped twice, which ticks her and then unticks her, so only Ben and Dan stay
        // ticked.
        for (String contact : new String[] {"Ben Carter", "Carla Diaz", "Dan Evans", "Carla Diaz"}) {
            tapRow(grid, R.id.grid_name, contact);
        }
        List<String> ticked = new ArrayList<>();
        // The ticks are read by building each row fresh from the adapter, so they reflect the
        // adapter's state rather than any recycled on-screen row.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            if (((CheckBox) row.findViewById(R.id.grid_checkbox)).isChecked()) ticked.add(text(row, R.id.grid_name));
        }
        assertEquals(List.of("Ben Carter", "Dan Evans"), ticked);

        // Creating returns to GroupsFragment. The server's first type 1 group must then be "Road
        // crew", with its contacts' fullnames in the order Ben, Dan.
        option(home, R.id.group_create);
        waitFor(() -> top(home) instanceof GroupsFragment);
        JsonObject group = post("getGroups", body(session(home), "type", 1)).getAsJsonArray("groups").get(0).getAsJsonObject();
        assertEquals("Road crew", group.get("name").getAsString());
        assertEquals(List.of("Ben Carter", "Dan Evans"), names(group.getAsJsonArray("contacts"), "fullname"));
    }

    @Test
    public void failedRequestsTellSoAndTheScreensStay() {
        HomeActivity home = signIn();
        groups(home, 2);
        View grid = groupsGrid(home);
        waitFor(() -> rows(grid, R.id.grid_name).equals(List.of("Family")));
        tapRow(grid, R.id.grid_name, "Family");
        // The failing steps are sharing Family, searching the share list, opening the new-group
        // form and creating a group. Two back presses leave Share and then Group to reach the
        // groups list. A failed create keeps NewGroupFragment on top.
        failing(() -> {
            option(home, R.id.group_share);
            toldFailed();
            option(home, R.id.share_search);
            answer("Ben");
            toldFailed();
            home.onBackPressed();
            home.onBackPressed();
            option(home, R.id.groups_create);
            toldFailed();
            ((EditText) top(home).getView().findViewById(R.id.group_name)).setText("Road crew");
            option(home, R.id.group_create);
            toldFailed();
            assertTrue(top(home) instanceof NewGroupFragment);
        });
    }

    @Test
    public void groupShowsItsContactsAndSharesItUnlessItIsSharedWithMe() {
        HomeActivity home = signIn();
        groups(home, 2, 4);
        // The friend is created after the groups exist, so they can appear in the share list as a
        // fresh member.
        String friend = newUser("");

        View grid = groupsGrid(home);
        waitFor(() -> rows(grid, R.id.grid_name).equals(List.of("Family")));
        tapRow(grid, R.id.grid_name, "Family");
        assertEquals(List.of("Ben Carter", "Dan Evans"), rows(top(home).getView(), R.id.grid_name));
        // An own group shows the share option and hides search and edit.
        assertTrue(shown(home, R.id.group_share));
        assertFalse(shown(home, R.id.group_search));
        assertFalse(shown(home, R.id.group_edit));

        option(home, R.id.group_share);
        assertTrue(top(home) instanceof ShareFragment);
        View contacts = top(home).getView();
        waitFor(() -> rows(contacts, R.id.grid_name).contains(nameOf(friend)));
        // Tapping the friend shares Family and returns to GroupFragment. The friend's type 2
        // listing then shows it.
        tapRow(contacts, R.id.grid_name, nameOf(friend));
        waitFor(() -> top(home) instanceof GroupFragment);
        JsonObject theirs = post("getGroups", body(session(friend, "pass1234"), "type", 2));
        assertEquals(List.of("Family"), names(theirs.getAsJsonArray("groups"), "name"));

        home.onBackPressed();
        click(top(home).getView(), "Shared");
        // A group shared with the member lists contact 3, Carla, and offers no share option.
        waitFor(() -> rows(grid, R.id.grid_name).equals(List.of("Their team")));
        tapRow(grid, R.id.grid_name, "Their team");
        assertEquals(List.of("Carla Diaz"), rows(top(home).getView(), R.id.grid_name));
        assertFalse(shown(home, R.id.group_share));
    }

    @Test
    public void shareSearchesTheContactsAndSharesTheMediaInTheChosenLanguage() {
        String friend = newUser("");
        HomeActivity home = signIn();
        click(home, "Library");
        View library = page(home, 1).findViewById(R.id.library_grid);
        waitFor(() -> rows(library, R.id.grid_label).contains("Welcome to the business"));
        tapRow(library, R.id.grid_label, "Welcome to the business");
        MediaFragment media = (MediaFragment) top(home);
        // The share option is used only after the media has loaded its playlists.
        waitFor(() -> media.playlists != null);

        option(home, R.id.share_media);
        AlertDialog choice = dialog();
        ListView languages = choice.getListView();
        // The index of "es" is found by scanning the adapter items' toString values, so "es" must
        // be among them. The item click selects it, and the positive button opens ShareFragment
        // with locale "es".
        int es = 0;
        while (!"es".equals(languages.getAdapter().getItem(es).toString())) es++;
        languages.performItemClick(languages.getAdapter().getView(es, null, languages), es, es);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(top(home) instanceof ShareFragment);
        assertEquals("es", top(home).getArguments().getString("locale"));

        View contacts = top(home).getView();
        waitFor(() -> rows(contacts, R.id.grid_name).contains("Ben Carter"));
        option(home, R.id.share_search);
        // Searching with the friend's email local part narrows the grid to that friend alone. The
        // tap shares the media and returns to the same MediaFragment instance, and the friend's
        // type 0 shared list then names it.
        answer(friend.substring(0, friend.indexOf('@')));
        waitFor(() -> rows(contacts, R.id.grid_name).equals(List.of(nameOf(friend))));
        tapRow(contacts, R.id.grid_name, nameOf(friend));
        waitFor(() -> top(home) == media);
        JsonArray shared = post("getShared", body(session(friend, "pass1234"), "type", 0)).getAsJsonArray("medias");
        assertEquals(List.of("Welcome to the business"), names(shared, "name"));
    }
}
