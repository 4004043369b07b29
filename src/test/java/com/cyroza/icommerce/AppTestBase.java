package com.cyroza.icommerce;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import apistub.ApiStub;

/**
 * Runs the app under Robolectric against the API stand-in, started once in-process on the port
 * that api_url names. Helpers drive the screens as a user would and wait for Ion's replies by
 * idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static ApiStub server;
    private static final AtomicInteger users = new AtomicInteger();

    /** Starts the stand-in once, on the port of the app's api_url setting. */
    @Before
    public void startServer() {
        if (server == null) {
            String apiUrl = RuntimeEnvironment.getApplication().getString(R.string.api_url);
            server = ApiStub.start(Uri.parse(apiUrl).getPort());
        }
    }

    /** Replies to requests a test left running are dropped, so none reaches the next test. */
    @After
    public void cancelRequests() {
        Ion.getDefault(RuntimeEnvironment.getApplication()).cancelAll();
    }

    /** Runs the main looper until the condition holds, as replies arrive on other threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Posts a call to the API stand-in directly, for setting up what a test starts from. */
    static JsonObject post(String call, JsonObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + call).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs up a new member through the API and returns their email; the password is "pass1234". */
    static String newUser(String sponsor) {
        String email = "user" + users.incrementAndGet() + "-" + System.nanoTime() + "@example.com";
        JsonObject user = new JsonObject();
        user.addProperty("name", "User " + email.substring(0, email.indexOf('@')));
        user.addProperty("email", email);
        user.addProperty("phone", "555 0199");
        user.addProperty("password", "pass1234");
        user.addProperty("password_confirmation", "pass1234");
        user.addProperty("sponsor", sponsor);
        user.addProperty("ibo", "77");
        assertTrue(post("signUp", user).get("status").getAsInt() == 1);
        return email;
    }

    /** Launches the app from MainActivity and returns the activity it opened. */
    static <T extends Activity> T launch(Class<T> expected) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return next(main, expected);
    }

    /** Starts the activity that the given one started last, checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Signs a fresh member in through the sign-in screen and returns the home screen. */
    static HomeActivity signIn() {
        return signIn(newUser(""), "pass1234");
    }

    static HomeActivity signIn(String email, String password) {
        SignInActivity signIn = launch(SignInActivity.class);
        type(signIn, R.id.emailEditText, email);
        type(signIn, R.id.passEditText, password);
        click(signIn, "Sign in");
        waitFor(signIn::isFinishing);
        HomeActivity home = next(signIn, HomeActivity.class);
        idle();
        return home;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the shown view whose text or content description is the given one. */
    static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            fail("no view shows \"" + text + "\"");
        }
        assertTrue(view.performClick());
        idle();
    }

    static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                || text.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts shown by a grid's rows, built through its adapter as the grid would. */
    static List<String> rows(View grid, int labelId) {
        AdapterView<?> adapterView = (AdapterView<?>) grid;
        List<String> labels = new ArrayList<>();
        if (adapterView.getAdapter() == null) {
            return labels;
        }
        for (int i = 0; i < adapterView.getAdapter().getCount(); i++) {
            View row = adapterView.getAdapter().getView(i, null, (ViewGroup) grid);
            labels.add(((TextView) row.findViewById(labelId)).getText().toString());
        }
        return labels;
    }

    /** Taps the grid row whose label shows the text. */
    static void tapRow(View grid, int labelId, String label) {
        AdapterView<?> adapterView = (AdapterView<?>) grid;
        for (int i = 0; i < adapterView.getAdapter().getCount(); i++) {
            View row = adapterView.getAdapter().getView(i, null, (ViewGroup) grid);
            if (label.contentEquals(((TextView) row.findViewById(labelId)).getText())) {
                row.performClick();
                idle();
                return;
            }
        }
        fail("no row shows \"" + label + "\"");
    }

    /** Opens the side menu with the toolbar's button and taps the row at the position. */
    static void menuRow(HomeActivity home, int position) {
        click(home, home.getString(R.string.menu));
        ListView list = ((MenuListFragment) home.getSupportFragmentManager().findFragmentById(R.id.menu_fragment)).getListView();
        list.measure(0, 0);
        list.layout(0, 0, 500, 2000);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Selects the options item with the id, as a tap on the toolbar's item does. */
    static void option(Activity activity, int itemId) {
        idle();
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        idle();
    }

    /** The dialog shown last (AlertDialogs, also those of DialogFragments). */
    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The overlay fragment on top of fragment_container, or null. */
    static Fragment top(Activity activity) {
        android.app.FragmentManager manager = activity.getFragmentManager();
        idle();
        return manager.findFragmentById(R.id.fragment_container);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void offline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }
}
