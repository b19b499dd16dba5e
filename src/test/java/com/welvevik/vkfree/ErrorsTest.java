/*
 * Checks how an API failure is wrapped in ExceptionWithErrorCode, how ErrorActivity turns that
 * exception into a title and body pair, and which screen a launch reaches for a given stored
 * session. The first two tests build errors directly from a JSON error object. The last two write
 * shared preferences and commit them before starting the launcher intent, so the start reads them
 * on its first run. Both launch tests take the context and the server from ServerTest and use
 * Screens to wait for the intent started next.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.vk.sdk.api.VKError;
import com.welvevik.vkfree.ui.ErrorActivity;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How errors become what the user reads, and where the start goes on each. */
@RunWith(RobolectricTestRunner.class)
public class ErrorsTest extends ServerTest {

    /**
     * Builds the exception as an API failure would arrive: the SDK parses a JSON object holding
     * error_code and error_msg, and the result is wrapped. JSONObject.put throws a checked
     * JSONException, hence the throws clause.
     */
    private static ExceptionWithErrorCode apiError(int code, String message) throws Exception {
        return new ExceptionWithErrorCode(VKError.fromApiError(
                new JSONObject().put("error_code", code).put("error_msg", message)));
    }

    @Test
    public void anApiErrorKeepsTheApisCodeAndMessage() throws Exception {
        ExceptionWithErrorCode error = apiError(17, "Validation required");
        // An error built from an API reply has type 16 here, while the reply's own code and
        // message stay readable through their own getters.
        assertEquals(16, error.getErrorType());
        assertEquals(17, error.getApiErrorCode());
        assertEquals("Validation required", error.getErrorMessage());
        // Code 17 counts as needing authorization and code 100 does not, so the flag depends on
        // the code and not only on the error coming from the API.
        assertTrue(error.isAuthorizationRequired());
        assertFalse(apiError(100, "bad").isAuthorizationRequired());
    }

    @Test
    public void errorMessagesFollowTheErrorsTypeAndCode() throws Exception {
        // Code 5 has its own text: the title carries the code and the body a fixed sentence.
        Pair<String, String> known = ErrorActivity.buildErrorMessage(apiError(5, "auth"));
        assertEquals("Error code 5", known.first);
        assertEquals("Authorization failed: sign in again", known.second);

        // A code with no text of its own gets a generic title, and a body that joins a fallback
        // line, the code and the server's message with newlines.
        Pair<String, String> unknown = ErrorActivity.buildErrorMessage(apiError(42, "Strange"));
        assertEquals("Error", unknown.first);
        assertEquals("Unknown error\nError code 42\nStrange", unknown.second);

        // An error with no API code, given type 1, gets a connection title; its body is not
        // checked.
        Pair<String, String> connection = ErrorActivity.buildErrorMessage(new ExceptionWithErrorCode().setErrorType(1));
        assertEquals("Connection error", connection.first);
    }

    @Test
    public void aRefusedSessionAtTheStartOpensTheExceptionScreen() throws Exception {
        // A session token and user id are stored where the SDK keeps them, so the start treats the
        // user as signed in; the test expects the server to refuse this token with code 5.
        context.getSharedPreferences("vk_sdk", Context.MODE_PRIVATE).edit()
                .putString("vk.access_token", "revoked").putString("vk.user_id", "1").commit();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong("last_sync_time", System.currentTimeMillis()).commit();
        context.getSharedPreferences("api", Context.MODE_PRIVATE).edit().putString("user_id", "1")
                .putString("current_user", "{\"id\":1,\"first_name\":\"Anna\",\"last_name\":\"Berg\"}").commit();

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.welvevik.reader");
        // Starts the launcher activity and waits up to 10000 ms for the intent it starts next; the
        // assertions inspect that intent, not a running activity.
        Intent next = Screens.waitForNext(Screens.launch(launcher), 10000);
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        // The failed request reaches the error screen as a Serializable extra under this key.
        ExceptionWithErrorCode error = (ExceptionWithErrorCode) next.getSerializableExtra("arg.EXTRA_ERROR");
        assertNotNull(error);
        assertEquals(5, error.getApiErrorCode());
    }

    @Test
    public void aStoredAccountGoesToThePinScreen() throws Exception {
        // This token is accepted and an account_id is stored in settings, so the start goes to
        // StartActivity rather than to the error screen.
        context.getSharedPreferences("vk_sdk", Context.MODE_PRIVATE).edit()
                .putString("vk.access_token", "t").putString("vk.user_id", "1").commit();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("account_id", "1")
                .putLong("last_sync_time", System.currentTimeMillis()).commit();

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.welvevik.reader");
        Intent next = Screens.waitForNext(Screens.launch(launcher), 10000);
        assertEquals("com.welvevik.vkfree.ui.StartActivity", next.getComponent().getClassName());
    }
}
