package com.cyroza.icommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.AutoCompleteTextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Launch routing, sign in, sign up, forgot and reset password, sign out. */
public class AccountTest extends AppTestBase {

    /**
     * Same file name as SignInActivity's PREFS_NAME, with mode 0 (private), so the test reads
     * exactly what the app stored.
     */
    private static SharedPreferences settings(Activity activity) {
        return activity.getSharedPreferences("userPrefs", 0);
    }

    @Test
    public void launchOpensHomeOnlyWithTheFlagAndAStoredUser() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing stored, MainActivity finishes at once and starts SignInActivity.
        assertTrue(main.isFinishing());
        next(main, SignInActivity.class);

        // The flag alone is not enough: without a stored user, the launch still goes to sign-in.
        settings(main).edit().putBoolean("loggedIn", true).apply();
        next(Robolectric.buildActivity(MainActivity.class).setup().get(), SignInActivity.class);
        // An empty user as read back from the preferences file: equal to "", not the same object.
        settings(main).edit().putString("user", new String("")).apply();
        // The flag together with an empty user still routes to sign-in. Routing must therefore
        // judge the user by its content, not by object identity.
        next(Robolectric.buildActivity(MainActivity.class).setup().get(), SignInActivity.class);

        // A real sign-in stores both the flag and the user. Finishing home leaves them stored, so
        // the next launch opens HomeActivity.
        HomeActivity home = signIn();
        home.finish();
        next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
    }

    @Test
    public void signInStoresTheUserAndOpensHome() {
        String email = newUser("");
        HomeActivity home = signIn(email, "pass1234");
        SharedPreferences settings = settings(home);
        // The stored "user" is JSON text, and its id and remember_token must match the separate
        // userId and userToken keys.
        JsonObject user = com.google.gson.JsonParser.parseString(settings.getString("user", "")).getAsJsonObject();
        assertTrue(settings.getBoolean("loggedIn", false));
        assertEquals(email, user.get("email").getAsString());
        assertEquals(user.get("id").getAsInt(), settings.getInt("userId", 0));
        assertEquals(user.get("remember_token").getAsString(), settings.getString("userToken", ""));
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndTheLinksLeadOn() {
        SignInActivity signIn = launch(SignInActivity.class);
        type(signIn, R.id.emailEditText, newUser(""));
        type(signIn, R.id.passEditText, "wrong");
        click(signIn, "Sign in");
        // Only a non-empty toast is required, since its text is the server's error message.
        waitFor(() -> toast() != null);
        assertFalse(toast().isEmpty());
        assertFalse(signIn.isFinishing());

        click(signIn, "Sign up");
        next(signIn, SignUpActivity.class);
        // The first sign-in screen finished when it went to sign-up, so a fresh launch supplies a
        // second one for the forgot link.
        SignInActivity again = launch(SignInActivity.class);
        click(again, "Forgot password?");
        next(again, ForgotActivity.class);
    }

    private SignUpActivity fillSignUp(String email, String repeat) {
        SignInActivity signIn = launch(SignInActivity.class);
        click(signIn, "Sign up");
        SignUpActivity signUp = next(signIn, SignUpActivity.class);
        AutoCompleteTextView sponsor = signUp.findViewById(R.id.sponsorEditText);
        // The sponsor suggestions arrive by request, so the helper waits until the adapter is set,
        // and at least four must be there.
        waitFor(() -> sponsor.getAdapter() != null);
        assertTrue(sponsor.getAdapter().getCount() >= 4);
        type(signUp, R.id.nameEditText, "New Member");
        type(signUp, R.id.emailEditText, email);
        type(signUp, R.id.phoneEditText, "555 0100");
        type(signUp, R.id.passEditText, "pass1234");
        type(signUp, R.id.rpassEditText, repeat);
        // Takes the first suggestion, so the sponsor comes from the list the server sent.
        sponsor.setText((String) sponsor.getAdapter().getItem(0));
        return signUp;
    }

    @Test
    public void signUpStoresTheNewUserAndOpensHome() {
        String email = "new" + System.nanoTime() + "@example.com";
        SignUpActivity signUp = fillSignUp(email, "pass1234");
        click(signUp, "Sign up");
        waitFor(signUp::isFinishing);
        next(signUp, HomeActivity.class);
        assertTrue(settings(signUp).getBoolean("loggedIn", false));
        assertTrue(settings(signUp).getString("user", "").contains(email));
    }

    @Test
    public void signUpShowsTheRefusalOrNotConnected() {
        // A repeat that differs from the password must be refused: a toast appears and the screen
        // stays open.
        SignUpActivity signUp = fillSignUp("other" + System.nanoTime() + "@example.com", "different");
        click(signUp, "Sign up");
        waitFor(() -> toast() != null);
        assertFalse(signUp.isFinishing());

        // With no active network, not_connected is toasted straight away, so the toast is checked
        // without waiting.
        offline(signUp);
        click(signUp, "Sign up");
        assertEquals(signUp.getString(R.string.not_connected), toast());
    }

    private ForgotActivity forgot() {
        SignInActivity signIn = launch(SignInActivity.class);
        click(signIn, "Forgot password?");
        return next(signIn, ForgotActivity.class);
    }

    @Test
    public void forgotPasswordThenResetLetsTheNewPasswordSignIn() {
        String email = newUser("");
        ForgotActivity forgot = forgot();
        // An email no member has gets invalid_email back.
        type(forgot, R.id.emailEditText, "nobody@example.com");
        click(forgot, "Send reset code");
        waitFor(() -> toast() != null);
        assertEquals(forgot.getString(R.string.invalid_email), toast());

        type(forgot, R.id.emailEditText, email);
        click(forgot, "Send reset code");
        waitFor(forgot::isFinishing);
        ResetActivity reset = next(forgot, ResetActivity.class);

        // A code that can't match gives invalid_code. The waitFor compares the toast on each pass
        // until the reply arrives.
        type(reset, R.id.codeEditText, "000000x");
        type(reset, R.id.passwordEditText, "changed1");
        click(reset, "Reset password");
        waitFor(() -> reset.getString(R.string.invalid_code).equals(toast()));

        type(reset, R.id.codeEditText, server.resetCode(email));
        click(reset, "Reset password");
        waitFor(reset::isFinishing);
        assertEquals(reset.getString(R.string.password_reset), toast());
        next(reset, SignInActivity.class);
        // Signing in with the new password proves the reset took effect; signIn fails the test if
        // HomeActivity doesn't follow.
        signIn(email, "changed1");
    }

    @Test
    public void forgotAndResetLeadBackToSignIn() {
        ForgotActivity forgot = forgot();
        click(forgot, "Back to sign in");
        assertTrue(forgot.isFinishing());
        next(forgot, SignInActivity.class);

        // Built directly rather than reached through ForgotActivity, since only its back link is
        // checked here.
        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class).setup().get();
        click(reset, "Back to sign in");
        next(reset, SignInActivity.class);
    }

    @Test
    public void failedRequestsTellSoAndTheScreensStay() {
        SignInActivity signIn = launch(SignInActivity.class);
        ForgotActivity forgot = forgot();
        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class).setup().get();
        // Inside failing, every app request ends in a ConnectException. Each toldFailed waits for
        // request_failed, then clears the toasts so the next step's toast is its own.
        failing(() -> {
            type(signIn, R.id.emailEditText, newUser(""));
            type(signIn, R.id.passEditText, "pass1234");
            click(signIn, "Sign in");
            toldFailed();
            click(forgot, "Send reset code");
            toldFailed();
            click(reset, "Reset password");
            toldFailed();
            assertFalse(signIn.isFinishing() || forgot.isFinishing() || reset.isFinishing());

            click(signIn, "Sign up");
            SignUpActivity signUp = next(signIn, SignUpActivity.class);
            // The sign-up screen's opening request for sponsors fails too, and no dialog may be
            // left showing afterwards.
            toldFailed();
            assertFalse(dialog().isShowing());
            click(signUp, "Sign up");
            toldFailed();
            assertFalse(signUp.isFinishing());
        });
    }

    @Test
    public void signOutFromTheSideMenuClearsTheFlag() {
        HomeActivity home = signIn();
        // Row 12 of the side menu is sign out.
        menuRow(home, 12);
        assertFalse(settings(home).getBoolean("loggedIn", true));
        assertTrue(home.isFinishing());
        next(home, SignInActivity.class);
    }

    @Test
    public void anInvalidSessionSignsOut() {
        HomeActivity home = signIn();
        home.finish();
        // A stale token makes the server refuse the home screen's request with that session, and
        // HomeActivity must then sign out by itself.
        settings(home).edit().putString("userToken", "stale").apply();
        HomeActivity stale = next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        // Signing out happens only after that reply arrives, so the test waits for the finish.
        waitFor(stale::isFinishing);
        assertFalse(settings(stale).getBoolean("loggedIn", true));
        next(stale, SignInActivity.class);
    }
}
