package com.welvevik.vkfree;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.VKServiceActivity;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.NewsActivity;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/** Issue 16's screens (documents, videos, stories, music), reached from the start as Anna. */
public abstract class MediaTest extends ServerTest {
    protected NewsActivity main;

    @Before
    public void signInAndOpenTheMainScreen() throws Exception {
        String token = VKServiceActivity.requestToken("anna@example.com", "anna-pass", null, null).getString("access_token");
        context.getSharedPreferences("vk_sdk", Context.MODE_PRIVATE).edit()
                .putString("vk.access_token", token).putString("vk.user_id", "1").commit();
        context.getSharedPreferences("api", Context.MODE_PRIVATE).edit().putString("user_id", "1")
                .putString("current_user", "{\"id\":1,\"first_name\":\"Anna\",\"last_name\":\"Berg\"}").commit();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("user_id", "1").commit();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.welvevik.reader");
        Intent intent = Screens.waitFor(Screens.launch(launcher), NewsActivity.class.getName(), 10000);
        assertNotNull(intent);
        main = Screens.launch(intent);
    }

    /** The list row (a RecyclerView's child) that shows the text, or null. */
    static View row(Activity screen, String text) {
        for (View view : Screens.views(screen)) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                View row = view;
                while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) {
                    row = (View) row.getParent();
                }
                if (row.getParent() instanceof RecyclerView) {
                    return row;
                }
            }
        }
        return null;
    }

    /** The drawer item of the main screen with this label, as a user taps it. */
    protected View navItem(String label) {
        ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer_layout))
                .openDrawer(android.view.Gravity.LEFT, false);
        Screens.idle();
        for (View view : Screens.views(main)) {
            if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
                View item = view;
                while (!item.hasOnClickListeners()) {
                    item = (View) item.getParent();
                }
                return item;
            }
        }
        throw new AssertionError("no drawer item " + label);
    }

    /** Taps the confirm button of the dialog that shows (a MessageDialog). */
    static void confirm() {
        for (View view : Screens.views(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (view.getId() == R.id.dialog_custom_confirm || view.getId() == R.id.dialog_custom_confirm_stacked) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no dialog to confirm");
    }
}
