/*
 * Checks the Home tab of a signed-in HomeActivity: its video and audio grids, its three-slide
 * carousel, and the buttons that move the pager to the Library page. It also checks the toasts
 * shown when the first requests fail, and the prompt for a missing phone number. The phone entered
 * there is saved and then read back from the server through checkUser.
 */
package com.cyroza.icommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.synnapps.carouselview.CarouselView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The Home tab. */
public class HomeTabTest extends AppTestBase {

    @Test
    public void homeShowsSlidesVideosAndAudiosAndItsButtonsOpenTheLibrary() {
        HomeActivity home = signIn();
        GridView videos = home.findViewById(R.id.videos_grid);
        GridView audios = home.findViewById(R.id.audios_grid);
        // A non-null adapter on the videos grid marks that the home data has arrived.
        waitFor(() -> videos.getAdapter() != null);
        assertEquals("[Welcome to the business, Leadership night]", rows(videos, R.id.grid_label).toString());
        assertEquals("[Morning motivation, Leading a team]", rows(audios, R.id.grid_label).toString());
        // CarouselView holds its slides in a ViewPager as its first child, whose adapter counts
        // them.
        ViewPager slides = (ViewPager) ((CarouselView) home.findViewById(R.id.carouselView)).getChildAt(0);
        assertEquals(3, slides.getAdapter().getCount());

        ViewPager pager = home.findViewById(R.id.home_pager);
        // Both buttons move the pager to page 1; clicking Home in between returns to page 0, so
        // the second check is not trivially true.
        click(home, home.getString(R.string.view_videos));
        assertEquals(1, pager.getCurrentItem());
        click(home, "Home");
        click(home, home.getString(R.string.view_audios));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void failedFirstRequestsOfTheHomeAndItsTabsTellSoAndKeepTheUserSignedIn() {
        signIn();
        failing(() -> {
            // A fresh activity starts all its first loads, so six failure toasts are awaited, and
            // isFinishing stays false.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // getHome, checkUser and the first loads of Library, Events, Connect and Docs
            waitFor(() -> ShadowToast.shownToastCount() == 6);
            toldFailed();
            assertFalse(home.isFinishing());
        });
    }

    @Test
    public void anEmptyPhoneIsAskedForAndSaved() {
        // The nanoTime suffix keeps the e-mail unique, so repeated runs can sign up against the
        // same server.
        String email = "nophone" + System.nanoTime() + "@example.com";
        JsonObject user = new JsonObject();
        user.addProperty("name", "No Phone");
        user.addProperty("email", email);
        user.addProperty("phone", "");
        user.addProperty("password", "pass1234");
        user.addProperty("password_confirmation", "pass1234");
        user.addProperty("sponsor", "");
        user.addProperty("ibo", "");
        post("signUp", user);

        signIn(email, "pass1234");
        waitFor(() -> dialog() != null && dialog().isShowing());
        // Confirming the prompt while requests fail shows the failure toast.
        failing(() -> {
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            toldFailed();
        });

        // The failed save left the phone empty, so a new HomeActivity prompts again.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> dialog().isShowing());
        // The prompt's text field has the id playlist_name, and its text is sent as the phone.
        AlertDialog prompt = dialog();
        ((EditText) prompt.findViewById(R.id.playlist_name)).setText("555 0123");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> home.getString(R.string.phone_updated).equals(toast()));

        JsonObject check = new JsonObject();
        // checkUser is called with the stored userId and userToken to read the phone back from the
        // server.
        check.addProperty("user_id", home.settings.getInt("userId", 0));
        check.addProperty("remember_token", home.settings.getString("userToken", ""));
        assertEquals("555 0123", post("checkUser", check).getAsJsonObject("user").get("phone").getAsString());
    }
}
