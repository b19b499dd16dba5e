package com.welvevik.vkfree;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.vk.sdk.VKServiceActivity;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.MyPhotosActivity;
import com.welvevik.vkfree.ui.NewsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Photos and albums, reached from the main screen's drawer, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest extends ServerTest {
    private NewsActivity main;

    @Before
    public void signInAndOpenTheMainScreen() throws Exception {
        String token = VKServiceActivity.requestToken("anna@example.com", "anna-pass", null, null).getString("access_token");
        context.getSharedPreferences("vk_sdk", Context.MODE_PRIVATE).edit()
                .putString("vk.access_token", token).putString("vk.user_id", "1").commit();
        context.getSharedPreferences("api", Context.MODE_PRIVATE).edit().putString("user_id", "1")
                .putString("current_user", "{\"id\":1,\"first_name\":\"Anna\",\"last_name\":\"Berg\"}").commit();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.welvevik.reader");
        Intent intent = Screens.waitFor(Screens.launch(launcher), NewsActivity.class.getName(), 10000);
        assertNotNull(intent);
        main = Screens.launch(intent);
    }

    /** The clickable view holding the visible text. */
    private static View clickable(android.app.Activity activity, String label) {
        for (View view : Screens.views(activity)) {
            if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
                View item = view;
                while (item != null && !item.hasOnClickListeners()) {
                    item = item.getParent() instanceof View ? (View) item.getParent() : null;
                }
                return item;
            }
        }
        return null;
    }

    private MyPhotosActivity openPhotos() throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        assertTrue(Screens.waitUntil(() -> clickable(main, "Photos") != null, 10000));
        clickable(main, "Photos").performClick();
        Intent intent = Screens.waitFor(main, MyPhotosActivity.class.getName(), 10000);
        assertNotNull(intent);
        return Screens.launch(intent);
    }

    @Test
    public void theDrawersPhotosShowTheUsersAlbums() throws Exception {
        MyPhotosActivity photos = openPhotos();
        boolean shown = Screens.waitUntil(() -> Screens.texts(photos).contains("Lakeside"), 10000);
        assertTrue(Screens.texts(photos).toString(), shown);
    }
}
