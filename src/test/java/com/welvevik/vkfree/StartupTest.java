/*
 * Starts the app through its launcher intent and checks which screen the first activity hands off
 * to, once on a fresh state and once with a stored session while the network is down. Each test
 * launches the launcher's activity, takes the intent it starts next, launches that one as well and
 * reads the texts it shows.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import com.welvevik.vkfree.ui.ErrorActivity;
import com.welvevik.vkfree.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The start: the launcher's screen and where it sends a fresh install or a session. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * The application context under Robolectric: its shared preferences and connectivity service
     * are the ones the app reads, so writing them before a launch sets up the start state.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private Intent launcher() {
        // The package is resolved by its id rather than by an activity class, so whichever
        // activity the manifest marks as the launcher is started.
        return context.getPackageManager().getLaunchIntentForPackage("com.welvevik.reader");
    }

    @Test
    public void freshInstallReachesTheLoginScreen() throws Exception {
        // The first screen hands off on its own; the 10000 ms limit gives it time to decide where
        // to go.
        Intent next = Screens.waitForNext(Screens.launch(launcher()), 10000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        List<String> texts = Screens.texts(Screens.launch(next));
        assertTrue(texts.toString(), texts.contains("Sign in"));
        assertTrue(texts.toString(), texts.contains("By signing in you accept the terms of use and the privacy policy"));
    }

    @Test
    public void storedSessionWithoutNetworkShowsNoConnection() throws Exception {
        // The two preference files give the app a token and a current user, so it starts as signed
        // in; commit writes them synchronously, before the launch reads them.
        context.getSharedPreferences("vk_sdk", Context.MODE_PRIVATE).edit()
                .putString("vk.access_token", "token-1").putString("vk.user_id", "1").commit();
        context.getSharedPreferences("api", Context.MODE_PRIVATE).edit()
                .putString("user_id", "1")
                .putString("current_user", "{\"id\":1,\"first_name\":\"Anna\",\"last_name\":\"Berg\"}").commit();
        // A null active network makes the device look offline, which turns the stored session away
        // from the main screen and towards the error screen.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Activity startup = Screens.launch(launcher());
        Intent next = Screens.waitForNext(startup, 10000);
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());

        List<String> texts = Screens.texts(Screens.launch(next));
        assertTrue(texts.toString(), texts.contains("No connection to the network"));
    }
}
