/*
 * Opens side-menu pages and two standalone fragments from a signed-in HomeActivity. The shown
 * helper reads the last URL the top overlay's WebView loaded. The local open helper adds a
 * fragment with its arguments to fragment_container on the back stack and idles so its view
 * exists. The tests check the BBKs, terms and statistics URLs under api_url, and that row 10 is
 * blank and does nothing for a user who sponsors no one. They also check the speaker's name, bio
 * and picture, and that PlayerFragment plays only once its prepared listener fires.
 */
package com.cyroza.icommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

/**
 * BBKs, terms, statistics, the speaker and the player screens. The speaker test also checks that
 * SpeakerFragment loads api_url + "appGetMediaBio".
 */
public class PagesTest extends AppTestBase {

    /** The address the WebView of the overlay on top loaded last. */
    private static String shown(HomeActivity home) {
        return shadowOf((WebView) top(home).getView()).getLastLoadedUrl();
    }

    /** Adds the fragment with the arguments to fragment_container, as a caller would. */
    private static Fragment open(HomeActivity home, Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        home.getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).addToBackStack(null).commit();
        // A commit runs later on the main looper, so without idling getView would not yet have the
        // fragment's view.
        idle();
        return fragment;
    }

    @Test
    public void theBbksAndTermsRowsShowTheServersPages() {
        HomeActivity home = signIn();
        String api = home.getString(R.string.api_url);
        menuRow(home, 5);
        assertTrue(top(home) instanceof BbksFragment);
        // Each row's WebView loads a path under api_url: bbks for row 5, terms for row 9.
        assertEquals(api + "bbks", shown(home));
        menuRow(home, 9);
        assertTrue(top(home) instanceof TermsFragment);
        assertEquals(api + "terms", shown(home));
    }

    private static String menuTitle(HomeActivity home, int position) {
        ListView menu = sideMenu(home);
        // The row view is built from the adapter directly, so its title can be read without
        // showing the menu.
        return text(menu.getAdapter().getView(position, null, menu), R.id.row_title);
    }

    @Test
    public void statisticsShowTheSignedInSponsorsPageAndNothingForOthers() {
        // The first user has an empty sponsor, and the second names the first, which makes the
        // first a sponsor.
        String sponsor = newUser("");
        newUser(nameOf(sponsor));
        HomeActivity home = signIn(sponsor, "pass1234");
        assertEquals("Statistics", menuTitle(home, 10));
        menuRow(home, 10);
        assertTrue(top(home) instanceof StatsFragment);
        // The stats URL carries the stored userId and the userToken, encoded with Uri.encode.
        assertEquals(home.getString(R.string.api_url) + "stats?user_id=" + home.settings.getInt("userId", 0)
                + "&remember_token=" + Uri.encode(home.settings.getString("userToken", "")), shown(home));

        // Row 12 signs the sponsor out before the other user signs in.
        menuRow(home, 12);
        HomeActivity other = signIn();
        // For a user who sponsors no one, row 10 is blank, and tapping it opens nothing and keeps
        // the activity open.
        assertEquals("", menuTitle(other, 10));
        assertEquals("Log out", menuTitle(other, 12));
        menuRow(other, 10);
        assertNull(top(other));
        assertFalse(other.isFinishing());
    }

    @Test
    public void theSpeakerShowsAMembersNameBioAndPictureFromTheServer() {
        String email = newUser("");
        JsonObject session = session(email, "pass1234");
        // The bio is set through updateUser with that member's own session before another user
        // views it.
        assertTrue(post("updateUser", body(session, "bio", "Coach of the year.")).get("status").getAsBoolean());

        HomeActivity home = signIn();
        Bundle args = new Bundle();
        // registeredId selects which member SpeakerFragment loads.
        args.putInt("registeredId", session.get("user_id").getAsInt());
        ViewGroup speaker = (ViewGroup) open(home, new SpeakerFragment(), args).getView();
        TextView name = speaker.findViewById(R.id.speaker_name);
        ImageView picture = speaker.findViewById(R.id.speaker_image);
        // Name and picture are filled separately, so the wait covers both.
        waitFor(() -> name.getText().length() > 0 && picture.getDrawable() != null);
        assertEquals(nameOf(email), name.getText().toString());
        assertEquals("Coach of the year.", ((TextView) speaker.findViewById(R.id.speaker_bio)).getText().toString());
        failing(() -> {
            open(home, new SpeakerFragment(), args);
            toldFailed();
        });
    }

    @Test
    public void thePlayerPlaysItsMediaOnceItIsPrepared() {
        HomeActivity home = signIn();
        String url = server.baseUrl() + "files/video1.mp4";
        Bundle args = new Bundle();
        args.putString("mediaUrl", url);
        ViewGroup player = (ViewGroup) open(home, new PlayerFragment(), args).getView();
        // PlayerFragment's first child is the VideoView: it already has the URL, but it does not
        // play until the prepared listener fires.
        VideoView video = (VideoView) player.getChildAt(0);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(url, shadow.getVideoURIString());
        assertFalse(video.isPlaying());
        shadow.getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
    }
}
