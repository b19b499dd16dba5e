package com.welvevik.vkfree;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.VKServiceActivity;
import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.NewsActivity;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/** Anna signed in and on the main screen, as the people tests start; with the steps they share. */
public abstract class SignedInTest extends ServerTest {
    protected NewsActivity main;

    @Before
    public void signIn() throws Exception {
        main = signIn(context);
    }

    /** Signs Anna in against the stand-in and starts the app from its launcher: the main screen. */
    static NewsActivity signIn(Context context) throws Exception {
        String token = VKServiceActivity.requestToken("anna@example.com", "anna-pass", null, null).getString("access_token");
        context.getSharedPreferences("vk_sdk", Context.MODE_PRIVATE).edit()
                .putString("vk.access_token", token).putString("vk.user_id", "1").commit();
        context.getSharedPreferences("api", Context.MODE_PRIVATE).edit().putString("user_id", "1")
                .putString("current_user", "{\"id\":1,\"first_name\":\"Anna\",\"last_name\":\"Berg\"}").commit();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("user_id", "1").commit();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.welvevik.reader");
        return Screens.launch(Screens.waitFor(Screens.launch(launcher), NewsActivity.class.getName(), 30000));
    }

    /** Taps the drawer's item with this label and starts the screen it opens. */
    protected <T extends Activity> T openFromDrawer(String label, Class<T> screen) throws Exception {
        return openFromDrawer(main, label, screen);
    }

    /** Taps the main screen's drawer item with this label and starts the screen it opens. */
    static <T extends Activity> T openFromDrawer(NewsActivity main, String label, Class<T> screen) throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        assertTrue(label, Screens.waitUntil(() -> clickable(main, label) != null, 10000));
        clickable(main, label).performClick();
        Intent intent = Screens.waitFor(main, screen.getName(), 10000);
        assertNotNull(intent);
        return Screens.launch(intent);
    }

    /** Waits for the screen to start the named screen, and starts it. */
    protected <T extends Activity> T follow(Activity from, Class<T> screen) throws Exception {
        Intent intent = Screens.waitFor(from, screen.getName(), 10000);
        assertNotNull(screen.getName(), intent);
        return Screens.launch(intent);
    }

    /** The clickable view that holds the text (a row, a button), or null. */
    protected static View clickable(Activity activity, String text) {
        for (View view : Screens.views(activity)) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                View item = view;
                while (item != null && !item.hasOnClickListeners()) {
                    item = item.getParent() instanceof View ? (View) item.getParent() : null;
                }
                return item;
            }
        }
        return null;
    }

    /** Waits until the screen shows the text. */
    protected static void waitForText(Activity activity, String text) throws InterruptedException {
        assertTrue(text + " in " + Screens.texts(activity), Screens.waitUntil(() -> Screens.texts(activity).contains(text), 10000));
    }

    /** Taps the confirm button of the dialog that shows. */
    protected static void confirm() throws InterruptedException {
        assertTrue(Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View button = root.findViewById(R.id.dialog_custom_confirm);
        (button.isShown() ? button : root.findViewById(R.id.dialog_custom_confirm_stacked)).performClick();
        Screens.idle();
    }

    protected static RecyclerView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }
}
