/*
 * Exercises the error branches of the request path against the test server, which starts out
 * signed out. An API error from a bad token must reach the receiver's onRequestFailed callback
 * under the command tag that loadUser returned. A captcha demanded during sign-in is shown as a
 * dialog fragment; answering it must retry the request and lead on to the news screen. A third
 * test calls two SDK method groups directly and checks the catalogue they return and the server's
 * call log.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.welvevik.reader.R;
import com.welvevik.vkfree.commands.CommandService;
import com.welvevik.vkfree.ui.LoginActivity;
import com.welvevik.vkfree.utils.DetachableCommandResultReceiver;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.ApiRequests;
import app.dialog.CaptchaDialog;
import net.ApiRequest;

/** The request path's error branches: an API error, and a captcha that the user answers. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest extends ServerTest {

    @Test
    public void anApiErrorReachesOnRequestFailedWithItsCode() throws Exception {
        // Saves a token the server does not accept, so the next API call fails with an API error
        // instead of being sent unsigned.
        VKSdk.saveTokenToSharedPreferences(VKAccessToken.createToken("not-a-token", "1"));
        // One-element arrays let the anonymous callback store its results, since captured locals
        // must be effectively final.
        final String[] failed = new String[1];
        final ExceptionWithErrorCode[] error = new ExceptionWithErrorCode[1];
        // Results are delivered on the main looper, which Screens.waitUntil runs while it polls.
        DetachableCommandResultReceiver receiver = new DetachableCommandResultReceiver(context, CommandService.class,
                new Handler(Looper.getMainLooper()));
        receiver.setReceiver(new DetachableCommandResultReceiver.ReceiverCallback() {
            public void showResult(String command, Object result) {
            }

            public void showMessage(String message) {
            }

            public void onRequestError(String command, ExceptionWithErrorCode ex, ApiRequest<?> request) {
            }

            // Only this callback records anything, so the wait below ends only if the failure
            // reaches onRequestFailed.
            public void onRequestFailed(String command, ExceptionWithErrorCode ex, ApiRequest<?> request) {
                failed[0] = command;
                error[0] = ex;
            }
        });
        String tag = ApiRequests.loadUser("1", true, receiver);

        assertTrue(Screens.waitUntil(() -> error[0] != null, 10000));
        // The failure must carry the tag that loadUser returned, which identifies the request.
        assertEquals(tag, failed[0]);
        assertTrue(error[0].isApiError());
        assertEquals(5, error[0].getApiErrorCode());
    }

    @Test
    public void aCaptchaIsAskedAndTheRequestRetriedWithTheAnswer() throws Exception {
        // The server answers users.get with a captcha until it gets the right answer, so the
        // sign-in flow's user lookup triggers the dialog.
        server.requireCaptcha("users.get");
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.welvevik.reader");
        // The launcher screen starts the login screen; waitForNext takes that intent and it is
        // launched in turn.
        LoginActivity login = Screens.launch(Screens.waitForNext(Screens.launch(launcher), 10000));
        login.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = Screens.waitForNext(login, 10000);
        // Gets a valid token straight from the server instead of driving the sign-in screen.
        String token = VKServiceActivity.requestToken("anna@example.com", "anna-pass", null, null).getString("access_token");
        // Feeds the token back as the sign-in screen's OK result, which is how the login screen
        // continues.
        shadowOf(login).receiveResult(signIn, android.app.Activity.RESULT_OK,
                new Intent().putExtra(VKServiceActivity.EXTRA_TOKEN, token).putExtra(VKServiceActivity.EXTRA_USER_ID, "1"));

        assertTrue(Screens.waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("captcha_dialog") != null, 10000));
        CaptchaDialog dialog = (CaptchaDialog) login.getSupportFragmentManager().findFragmentByTag("captcha_dialog");
        // Runs the queue so the dialog fragment has created its dialog view before fields are
        // looked up in it.
        Screens.idle();
        CaptchaDialog.CaptchaData captcha = (CaptchaDialog.CaptchaData) dialog.getArguments().getSerializable("captcha");
        ((EditText) dialog.getDialog().findViewById(R.id.edit)).setText(server.captchaAnswer(captcha.sid));
        dialog.getDialog().findViewById(R.id.dialog_custom_confirm).performClick();

        // Reaching the news screen shows the retried request succeeded; the current user's name is
        // then loaded.
        assertNotNull(Screens.waitFor(login, "com.welvevik.vkfree.ui.NewsActivity", 10000));
        assertEquals("Anna Berg", ApiRequests.getInstance().getCurrentUser().full_name);
    }

    @Test
    public void theSdksServiceClassesCallTheMethodsOfTheirGroup() throws Exception {
        String token = VKServiceActivity.requestToken("anna@example.com", "anna-pass", null, null).getString("access_token");
        // Stores the token and user id under the SDK's preference keys, so the SDK's requests are
        // signed without a login screen.
        context.getSharedPreferences("vk_sdk", android.content.Context.MODE_PRIVATE).edit()
                .putString("vk.access_token", token).putString("vk.user_id", "1").commit();

        com.vk.sdk.api.VKParameters genre = new com.vk.sdk.api.VKParameters();
        genre.put("genre_id", 15);
        // executeSync runs the request on the test thread, so no idle loop is needed before
        // reading the response.
        com.vk.sdk.api.model.VKApiGetCatalogResponse catalog = (com.vk.sdk.api.model.VKApiGetCatalogResponse)
                new com.vk.sdk.api.methods.VKApiApps().getCatalog(genre).executeSync();
        // Genre 15 selects exactly one catalogue entry on the test server.
        assertEquals(1, catalog.getCount());
        assertEquals("Card Harbour", catalog.getItems().get(0).getTitle());

        com.vk.sdk.api.VKParameters events = new com.vk.sdk.api.VKParameters();
        events.put("events", "[{\"e\":\"open\"}]");
        new com.vk.sdk.api.methods.VKApiStats().trackEvents(events).executeSync();
        // The server logs each call under user 1; the first entry must be trackEvents, with the
        // events JSON passed through unchanged.
        org.json.JSONObject call = server.user(1).getJSONArray("calls").getJSONObject(0);
        assertEquals("stats.trackEvents", call.getString("method"));
        assertEquals("[{\"e\":\"open\"}]", call.getJSONObject("params").getString("events"));
    }
}
