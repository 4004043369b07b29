/*
 * Starts the sign-in screen under Robolectric, prints what it shows, signs in with fixed
 * credentials, and prints the home screen once its videos grid has an adapter. The print(View)
 * walk goes depth first over the window's decor view. It prints text fields with their hints,
 * other texts, content descriptions and every row a grid's adapter builds. Output goes to
 * System.out only, and nothing is asserted.
 */
package com.cyroza.icommerce;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (start.sh, with the API stand-in already running): launches the app from MainActivity
 * under Robolectric, prints the sign-in screen, signs in as a member of the stand-in's data and
 * prints the home screen. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        SignInActivity signIn = AppTestBase.launch(SignInActivity.class);
        print("Sign-in screen", signIn);

        System.out.println("Signing in as ana@example.com");
        AppTestBase.type(signIn, R.id.emailEditText, "ana@example.com");
        AppTestBase.type(signIn, R.id.passEditText, "secret1");
        AppTestBase.click(signIn, "Sign in");
        // A finishing SignInActivity shows that sign-in went through before the home activity is
        // picked up.
        AppTestBase.waitFor(signIn::isFinishing);

        HomeActivity home = AppTestBase.next(signIn, HomeActivity.class);
        AdapterView<?> videos = home.findViewById(R.id.videos_grid);
        // Without waiting for the grid's adapter, the home screen would print without its video
        // rows.
        AppTestBase.waitFor(() -> videos.getAdapter() != null);
        print("Home screen", home);
    }

    private static void print(String title, Activity activity) {
        System.out.println("==== " + title + " (" + activity.getClass().getSimpleName() + ") ====");
        print(activity.getWindow().getDecorView(), "");
    }

    /** Prints the texts, hints and grid rows shown on screen. */
    private static void print(View view, String indent) {
        // && binds tighter than ||, so a view is skipped when it is not VISIBLE, or when it is
        // attached but has no visible area; detached visible views still print.
        if (view.getVisibility() != View.VISIBLE || view.isAttachedToWindow() && !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String line = null;
        // EditText is tested first because it is also a TextView; it prints hint and text even
        // when the text is empty.
        if (view instanceof EditText) {
            line = "[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]";
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = ((TextView) view).getText().toString();
        } else if (view.getContentDescription() != null) {
            line = "<" + view.getContentDescription() + ">";
        }
        if (line != null) {
            System.out.println(indent + line);
            // Everything under a printed view is indented two more spaces.
            indent += "  ";
        }
        // This branch comes first because an AdapterView is a ViewGroup: each row is built from
        // the adapter with no view to reuse and printed with a "- " prefix, and the attached
        // children are not walked as well.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> grid = (AdapterView<?>) view;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                print(grid.getAdapter().getView(i, null, grid), indent + "- ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
