package com.welvevik.vkfree;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.vk.sdk.VKSdk;

import java.io.File;

import apiserver.ApiServer;

/**
 * The program as a person starts it: the launcher's intent, then each screen the code opens, with
 * what it shows printed and drawn to a PNG (run through Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        VKSdk.setApiBaseUrl(server.baseUrl());
        System.out.println("API server stand-in: " + server.baseUrl());
        try {
            run();
        } finally {
            server.stop();
        }
    }

    private void run() throws Exception {
        File out = new File(System.getProperty("start.out", "target/start"));
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welvevik.reader");
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            Activity activity = Screens.launch(intent);
            Intent next = Screens.waitForNext(activity, 5000);
            File png = new File(out, "screen-" + screen + ".png");
            Screens.savePng(activity, png);
            System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName() + " (" + png + ")");
            for (String text : Screens.texts(activity)) {
                System.out.println("  " + text);
            }
            intent = next;
        }
    }
}
