package com.welvevik.vkfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import apiserver.ApiServer;

/**
 * The program as a person starts it: the launcher's intent, then each screen the code opens, with
 * what it shows printed and drawn to a PNG (run through Start). With start.login and
 * start.password set, the sign-in form is filled in with them, as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        VKSdk.setApiBaseUrl(server.baseUrl());
        com.kevalpatel2106.gifpack.giphy.GiphyGifProvider.setBaseUrl(RuntimeEnvironment.getApplication(), server.baseUrl() + "/giphy/");
        System.out.println("API server stand-in: " + server.baseUrl());
        try {
            run();
        } finally {
            server.stop();
        }
    }

    private void run() throws Exception {
        File out = new File(System.getProperty("start.out", "target/start"));
        String login = System.getProperty("start.login", "");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welvevik.reader");
        Activity previous = null;
        for (int screen = 1; intent != null && screen <= 6; screen++) {
            Activity activity = Screens.launch(intent);
            if (activity instanceof LoginActivity && !login.isEmpty()) {
                activity.findViewById(R.id.sign_in_button).performClick();
            }
            Intent next = Screens.waitForNext(activity, 5000);
            if (next != null && next.getComponent() == null) {
                // a system request (a permission, a share): the app's own screens end here
                next = null;
            }
            if (next == null) {
                // the last screen: its content loads before it is shown
                Screens.waitUntil(() -> false, 3000);
            }
            if (activity instanceof VKServiceActivity && !login.isEmpty()) {
                ((EditText) activity.findViewById(android.R.id.text1)).setText(login);
                ((EditText) activity.findViewById(android.R.id.text2)).setText(System.getProperty("start.password", ""));
            }
            File png = new File(out, "screen-" + screen + ".png");
            Screens.savePng(activity, png);
            System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName() + " (" + png + ")");
            for (String text : Screens.texts(activity)) {
                System.out.println("  " + text);
            }
            if (activity instanceof VKServiceActivity && !login.isEmpty() && previous != null) {
                // the form's answer goes back to the screen that opened it
                activity.findViewById(android.R.id.button1).performClick();
                Screens.waitUntil(activity::isFinishing, 5000);
                shadowOf(previous).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                next = Screens.waitForNext(previous, 5000);
                activity = previous;
            }
            previous = activity;
            intent = next;
        }
    }
}
