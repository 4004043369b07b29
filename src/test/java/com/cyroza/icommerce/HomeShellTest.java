/*
 * Covers HomeActivity's shell: the bottom bar and the first side-menu rows move home_pager, while
 * later rows push overlay fragments. It also covers playMedia, which drives a media panel built on
 * an exomedia VideoView whose first child is a platform VideoView. The player, video and icon
 * helpers reach that widget, the Robolectric shadow of the inner VideoView, and the drawable
 * resource set on the play button. Playback tests fire the shadow's prepared and completion
 * listeners by hand and advance the main looper to run the timed progress updates.
 */
package com.cyroza.icommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

/** The home shell's navigation and its media panel. */
public class HomeShellTest extends AppTestBase {

    /**
     * The address is compared against the URI the shadow records; playback itself is simulated.
     */
    private static final String VIDEO = "http://localhost/files/video1.mp4";

    @Test
    public void bottomBarTabsSelectThePagesAndTheToolbarButtonOpensTheSideMenu() {
        HomeActivity home = signIn();
        ViewPager pager = home.findViewById(R.id.home_pager);
        String[] tabs = {"Home", "Library", "Events", "Connect", "Docs"};
        // Tabs are walked from last to first, so each click moves the pager to a different page
        // than the one already shown.
        for (int i = tabs.length - 1; i >= 0; i--) {
            click(home, tabs[i]);
            assertEquals(i, pager.getCurrentItem());
        }
        home.onBackPressed();
        assertTrue(home.isFinishing()); // tab taps leave nothing on the back stack

        // The side menu starts hidden, and the toolbar button labelled R.string.menu shows it.
        ListView menu = sideMenu(home);
        assertFalse(menu.isShown());
        click(home, home.getString(R.string.menu));
        assertTrue(menu.isShown());
    }

    @Test
    public void sideMenuRowsOpenWhatSwitchContentDocumentsAndBackPopsTheOverlay() {
        HomeActivity home = signIn();
        ViewPager pager = home.findViewById(R.id.home_pager);
        BottomNavigationView bottomBar = home.findViewById(R.id.bottom_navigation);
        int[] items = {R.id.home_button, R.id.library_button, R.id.events_button, R.id.connect_button, R.id.docs_button};
        // Rows 0 to 4 map by index onto the bottom bar: each selects that pager page and menu item
        // and leaves no overlay on top.
        for (int row = 4; row >= 0; row--) {
            menuRow(home, row);
            assertEquals(row, pager.getCurrentItem());
            assertEquals(items[row], bottomBar.getSelectedItemId());
            assertNull(top(home));
        }

        // Rows 5 to 9 each put one overlay on top, in this order; row 10 is skipped here and row
        // 11 opens the profile.
        Class<?>[] overlays = {BbksFragment.class, HomeFragment.class, PlaylistsFragment.class,
                ResourcesFragment.class, TermsFragment.class};
        for (int row = 5; row <= 9; row++) {
            menuRow(home, row);
            assertEquals(overlays[row - 5], top(home).getClass());
        }
        menuRow(home, 11);
        assertEquals(ProfileFragment.class, top(home).getClass());

        // After several rows pushed overlays, a single back leaves none on top, and the activity
        // stays open.
        home.onBackPressed();
        assertNull(top(home));
        assertFalse(home.isFinishing());
    }

    private static com.devbrackets.android.exomedia.ui.widget.VideoView player(HomeActivity home) {
        return home.findViewById(R.id.media_player);
    }

    /** The platform VideoView the player hands playback to. */
    private static ShadowVideoView video(HomeActivity home) {
        // Shadowing the inner view exposes its URI, its prepared and completion listeners and its
        // stop state.
        return shadowOf((VideoView) player(home).getChildAt(0));
    }

    private static int icon(HomeActivity home) {
        // Reads the resource the play button's drawable was created from, so tests can tell the
        // play icon from the pause icon.
        return shadowOf(((ImageButton) home.findViewById(R.id.media_control_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fullscreenVideoPlaysWithItsControlsAndBackOrCloseLeaveIt() {
        HomeActivity home = signIn();
        View bottomBar = home.findViewById(R.id.bottom_navigation);
        // With true the panel goes fullscreen: player and fullscreen control visible, seek bar and
        // bottom bar gone.
        home.playMedia(VIDEO, true);
        assertEquals(VIDEO, video(home).getVideoURIString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.media_player).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.media_control_full).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.media_seek_bar).getVisibility());
        assertEquals(View.GONE, bottomBar.getVisibility());

        // Firing the prepared listener starts playback and switches the button to the pause icon;
        // each press then toggles both.
        video(home).getOnPreparedListener().onPrepared(null);
        assertTrue(player(home).isPlaying());
        assertEquals(R.drawable.pause_button_orange, icon(home));
        home.findViewById(R.id.media_control_play).performClick();
        assertFalse(player(home).isPlaying());
        assertEquals(R.drawable.play_button_orange, icon(home));
        home.findViewById(R.id.media_control_play).performClick();
        assertTrue(player(home).isPlaying());

        // In fullscreen, back hides the video controls instead of finishing, and the fullscreen
        // control shows them again.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        View controls = player(home).getVideoControls();
        assertEquals(View.INVISIBLE, controls.getVisibility());
        home.findViewById(R.id.media_control_full).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());

        // Close stops the inner VideoView and brings the bottom bar back.
        home.findViewById(R.id.media_control_close).performClick();
        assertEquals(ShadowVideoView.STOP, video(home).getCurrentVideoState());
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
    }

    @Test
    public void compactAudioShowsTheSeekBarAndItsProgressEachSecondUntilCompletion() {
        HomeActivity home = signIn();
        TextView progress = home.findViewById(R.id.media_progress);
        SeekBar seekBar = home.findViewById(R.id.media_seek_bar);
        // With false the panel is compact: no video surface or fullscreen control, but a visible
        // seek bar.
        home.playMedia("http://localhost/files/audio4.wav", false);
        assertEquals(View.GONE, home.findViewById(R.id.media_player).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.media_control_full).getVisibility());
        assertEquals(View.VISIBLE, seekBar.getVisibility());

        // 200000 ms is 3 min 20 s, which shows as 03:20 once the prepared listener runs.
        video(home).setDuration(200000);
        video(home).getOnPreparedListener().onPrepared(null);
        assertEquals("00:00 / 03:20", progress.getText().toString());
        // Progress acts as a percentage of the duration: 25 seeks to 50 s.
        seekBar.setProgress(25);
        assertEquals(50000, player(home).getCurrentPosition());
        assertEquals("00:50 / 03:20", progress.getText().toString());

        // Seeking on the player does not update the label by itself; the next one-second tick
        // does, and 65000 ms shows as 01:05.
        player(home).seekTo(65000);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:05 / 03:20", progress.getText().toString());

        // Completion stops playback, restores the bottom bar and ends the ticks, so a later seek
        // to 0 and two idle seconds leave 01:05.
        video(home).getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.STOP, video(home).getCurrentVideoState());
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottom_navigation).getVisibility());
        player(home).seekTo(0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("01:05 / 03:20", progress.getText().toString());
    }

    @Test
    public void aRingingCallPausesPlaybackUntilTheScreenIsDestroyed() {
        signIn();
        // A separate controller is built so the test can later drive this screen through pause,
        // stop and destroy.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = screen.get();
        home.playMedia(VIDEO, true);
        video(home).getOnPreparedListener().onPrepared(null);
        TelephonyManager telephony = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting RINGING through the telephony shadow reaches the screen's call-state listener,
        // which pauses playback and shows the play icon.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player(home).isPlaying());
        assertEquals(R.drawable.play_button_orange, icon(home));

        player(home).start();
        screen.pause().stop().destroy();
        // IDLE followed by RINGING after destroy simulates a fresh incoming call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(player(home).isPlaying()); // no longer listened to
    }

    @Test
    public void timeConversionShowsHoursOnlyFromAnHourOn() {
        HomeActivity home = signIn();
        // With a 2 h total, 3725000 ms (1 h 2 min 5 s) and the total both use h:mm:ss; under an
        // hour, 65000 and 300000 ms give mm:ss.
        assertEquals("1:02:05 / 2:00:00", home.timeConversion(3725000, 7200000));
        assertEquals("01:05 / 05:00", home.timeConversion(65000, 300000));
    }
}
