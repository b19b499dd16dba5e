/*
 * Tests sign-in from a fresh launch, from the direct login screen and from a stored session,
 * checking which screen opens and which user ApiRequests holds afterwards. signInFromStart links
 * the screens by hand: launch, wait for the intent each activity starts, launch it, fill in the
 * SDK's form, then pass its result back to the login activity, because Robolectric does not
 * deliver activity results by itself. The stored-session test first asks the server for a real
 * token, so the start can reuse it.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.vk.sdk.VKServiceActivity;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.ErrorActivity;
import com.welvevik.vkfree.ui.LoginActivity;
import com.welvevik.vkfree.ui.LoginDirectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import api.ApiRequests;

/** Sign-in against the API server stand-in, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {
    /**
     * Class name of the screen a successful sign-in ends on, compared as a string with the
     * component of the started intent.
     */
    private static final String MAIN = "com.welvevik.vkfree.ui.NewsActivity";

    /** The login screen a fresh install reaches, after the SDK's sign-in form took the password. */
    private LoginActivity signInFromStart(String password) throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.welvevik.reader");
        // On a fresh install the launcher's first started intent is the login screen, and
        // launching that intent gives a live LoginActivity.
        LoginActivity login = Screens.launch(Screens.waitForNext(Screens.launch(launcher), 10000));
        login.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = Screens.waitForNext(login, 10000);
        VKServiceActivity form = Screens.launch(signIn);
        ((EditText) form.findViewById(android.R.id.text1)).setText("anna@example.com");
        ((EditText) form.findViewById(android.R.id.text2)).setText(password);
        // button1 submits the form; the test then waits for the SDK activity to finish.
        form.findViewById(android.R.id.button1).performClick();
        assertTrue(Screens.waitUntil(form::isFinishing, 10000));
        // Passes the form's result code and intent to the login screen as a return from
        // startActivityForResult would; without it the login never learns the outcome.
        shadowOf(login).receiveResult(signIn, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        return login;
    }

    @Test
    public void sdkSignInLoadsTheUserAndOpensTheMainScreen() throws Exception {
        LoginActivity login = signInFromStart("anna-pass");
        assertNotNull(Screens.waitFor(login, MAIN, 10000));
        assertEquals("Anna Berg", ApiRequests.getInstance().getCurrentUser().full_name);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        // With a wrong password the login starts the error screen, and launching it shows the
        // server's message word for word.
        Intent error = Screens.waitFor(signInFromStart("wrong"), ErrorActivity.class.getName(), 10000);
        List<String> texts = Screens.texts(Screens.launch(error));
        // If the message is missing, the assertion message prints every text on the screen.
        assertTrue(texts.toString(), texts.contains("Username or password is incorrect"));
    }

    @Test
    public void directSignInOpensTheMainScreen() throws Exception {
        Activity direct = Screens.launch(new Intent(context, LoginDirectActivity.class));
        ((EditText) direct.findViewById(R.id.edit_username)).setText("anna@example.com");
        ((EditText) direct.findViewById(R.id.edit_password)).setText("anna-pass");
        direct.findViewById(R.id.sign_in_button).performClick();
        assertNotNull(Screens.waitFor(direct, MAIN, 10000));
        assertEquals("Anna Berg", ApiRequests.getInstance().getCurrentUser().full_name);
        // The direct screen finishes itself after starting the main screen.
        assertTrue(direct.isFinishing());
    }

    @Test
    public void directSignInWithAWrongPasswordMarksTheField() throws Exception {
        Activity direct = Screens.launch(new Intent(context, LoginDirectActivity.class));
        ((EditText) direct.findViewById(R.id.edit_username)).setText("anna@example.com");
        EditText password = direct.findViewById(R.id.edit_password);
        password.setText("wrong");
        direct.findViewById(R.id.sign_in_button).performClick();
        // Here a wrong password does not go to the error screen; the failure shows as an error on
        // the password field instead.
        assertTrue(Screens.waitUntil(() -> password.getError() != null, 10000));
        assertEquals("Wrong login or password", password.getError().toString());
    }

    @Test
    public void aStoredSessionLoadsTheUsersDataAtTheStart() throws Exception {
        // Asks the server for a real token with the correct password, so the stored session is
        // accepted at the start.
        String token = VKServiceActivity.requestToken("anna@example.com", "anna-pass", null, null).getString("access_token");
        context.getSharedPreferences("vk_sdk", Context.MODE_PRIVATE).edit()
                .putString("vk.access_token", token).putString("vk.user_id", "1").commit();
        // The cached user has an outdated name; the assertion on the name proves the start
        // reloaded the user from the server.
        context.getSharedPreferences("api", Context.MODE_PRIVATE).edit().putString("user_id", "1")
                .putString("current_user", "{\"id\":1,\"first_name\":\"Old\",\"last_name\":\"Name\"}").commit();

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.welvevik.reader");
        assertNotNull(Screens.waitFor(Screens.launch(launcher), MAIN, 10000));
        assertEquals("Anna Berg", ApiRequests.getInstance().getCurrentUser().full_name);
        // Exactly one cached entry is expected after the start has reloaded the user.
        assertEquals(1, ApiRequests.getInstance().getCachedData().size());
    }
}
