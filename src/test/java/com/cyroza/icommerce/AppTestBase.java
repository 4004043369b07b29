package com.cyroza.icommerce;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.SimpleCancellable;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.SimpleMiddleware;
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
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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

    /**
     * Lets the requests a test left running finish here, their callbacks run by this test, so
     * that none reaches the next test. Ion answers no request of a finishing activity.
     */
    @After
    public void finishRequests() {
        waitFor(() -> pendingRequests() == 0);
    }

    private static int pendingRequests() {
        try {
            Ion ion = Ion.getDefault(RuntimeEnvironment.getApplication());
            Field inFlight = Ion.class.getDeclaredField("inFlight");
            inFlight.setAccessible(true);
            int pending = 0;
            for (Object group : new ArrayList<>(((Map<?, ?>) inFlight.get(ion)).keySet())) {
                if (!(group instanceof Activity && ((Activity) group).isFinishing())) {
                    pending += ion.getPendingRequestCount(group);
                }
            }
            return pending;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds, as replies arrive on other threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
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
        return request(call, body).getAsJsonObject();
    }

    /** As post, for the calls whose reply is an array or an object. */
    static JsonElement request(String call, JsonObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + call).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** user_id and remember_token of the member signed in to the app. */
    static JsonObject session(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences("userPrefs", 0);
        return body(new JsonObject(), "user_id", settings.getInt("userId", 0), "remember_token", settings.getString("userToken", ""));
    }

    /** Signs the member in through the API and returns their user_id and remember_token. */
    static JsonObject session(String email, String password) {
        JsonObject user = post("signIn", body(new JsonObject(), "email", email, "password", password)).getAsJsonObject("user");
        return body(new JsonObject(), "user_id", user.get("id"), "remember_token", user.get("remember_token"));
    }

    /** A copy of the session's fields plus the key, value pairs, as a request body. */
    static JsonObject body(JsonObject session, Object... pairs) {
        JsonObject body = session.deepCopy();
        for (int i = 0; i < pairs.length; i += 2) {
            body.add((String) pairs[i], new Gson().toJsonTree(pairs[i + 1]));
        }
        return body;
    }

    /** The values of one key across a reply's items. */
    static List<String> names(JsonArray items, String key) {
        List<String> names = new ArrayList<>();
        for (JsonElement item : items) {
            names.add(item.getAsJsonObject().get(key).getAsString());
        }
        return names;
    }

    /** Signs up a new member through the API and returns their email; the password is "pass1234". */
    static String newUser(String sponsor) {
        String email = "user" + users.incrementAndGet() + "-" + System.nanoTime() + "@example.com";
        JsonObject user = new JsonObject();
        user.addProperty("name", nameOf(email));
        user.addProperty("email", email);
        user.addProperty("phone", "555 0199");
        user.addProperty("password", "pass1234");
        user.addProperty("password_confirmation", "pass1234");
        user.addProperty("sponsor", sponsor);
        user.addProperty("ibo", "77");
        assertTrue(post("signUp", user).get("status").getAsInt() == 1);
        return email;
    }

    /** The name newUser gives the member of that email. */
    static String nameOf(String email) {
        return "User " + email.substring(0, email.indexOf('@'));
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

    /** The texts of an adapter's items (a spinner's or a text field's suggestions). */
    static List<String> items(Adapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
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

    /** The side menu's list of rows. */
    static ListView sideMenu(HomeActivity home) {
        return ((MenuListFragment) home.getSupportFragmentManager().findFragmentById(R.id.menu_fragment)).getListView();
    }

    /** Opens the side menu with the toolbar's button and taps the row at the position. */
    static void menuRow(HomeActivity home, int position) {
        click(home, home.getString(R.string.menu));
        ListView list = sideMenu(home);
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

    /** Types the text into the latest text prompt and taps its positive button. */
    static void answer(String text) {
        AlertDialog prompt = dialog();
        ((EditText) prompt.findViewById(R.id.playlist_name)).setText(text);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the item of a list dialog that shows the label. */
    static void pick(AlertDialog dialog, String label) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.contentEquals((CharSequence) list.getItemAtPosition(i))) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("no item " + label);
    }

    /** Whether the toolbar shows the options item. */
    static boolean shown(HomeActivity home, int itemId) {
        idle();
        MenuItem item = ((Toolbar) home.findViewById(R.id.my_toolbar)).getMenu().findItem(itemId);
        return item != null && item.isVisible();
    }

    /** The view of the pager's page at the position (some pages share ids, such as library_grid). */
    static View page(HomeActivity home, int position) {
        return ((BottomBarAdapter) ((ViewPager) home.findViewById(R.id.home_pager)).getAdapter()).getItem(position).getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the media panel plays, led by "full " or "compact ". */
    static String playing(HomeActivity home) {
        VideoView video = (VideoView) ((ViewGroup) home.findViewById(R.id.media_player)).getChildAt(0);
        boolean full = home.findViewById(R.id.media_seek_bar).getVisibility() == View.GONE;
        return (full ? "full " : "compact ") + shadowOf(video).getVideoURIString();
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

    /**
     * Runs the steps with every request of the app failing as when the server can't be reached:
     * a first middleware of Ion's client answers each connection with a ConnectException.
     */
    static void failing(Runnable steps) {
        AsyncHttpClient client = Ion.getDefault(RuntimeEnvironment.getApplication()).getHttpClient();
        SimpleMiddleware down = new SimpleMiddleware() {
            @Override
            public Cancellable getSocket(GetSocketData data) {
                data.connectCallback.onConnectCompleted(new ConnectException("server down"), null);
                return new SimpleCancellable();
            }
        };
        client.insertMiddleware(down);
        try {
            steps.run();
        } finally {
            client.getMiddleware().remove(down);
        }
    }

    /** Waits for the toast that tells of a failed request, then clears the toasts. */
    static void toldFailed() {
        String failed = RuntimeEnvironment.getApplication().getString(R.string.request_failed);
        waitFor(() -> failed.equals(toast()));
        ShadowToast.reset();
    }

    static void offline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }
}
