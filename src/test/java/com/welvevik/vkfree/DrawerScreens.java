package com.welvevik.vkfree;

import static org.junit.Assert.assertNotNull;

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

/** Signs Anna in against the stand-in, starts the app from its launcher and opens drawer items. */
class DrawerScreens {
    static NewsActivity signIn(Context context) throws Exception {
        String token = VKServiceActivity.requestToken("anna@example.com", "anna-pass", null, null).getString("access_token");
        context.getSharedPreferences("vk_sdk", Context.MODE_PRIVATE).edit()
                .putString("vk.access_token", token).putString("vk.user_id", "1").commit();
        context.getSharedPreferences("api", Context.MODE_PRIVATE).edit().putString("user_id", "1")
                .putString("current_user", "{\"id\":1,\"first_name\":\"Anna\",\"last_name\":\"Berg\"}").commit();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.welvevik.reader");
        Intent intent = Screens.waitFor(Screens.launch(launcher), NewsActivity.class.getName(), 10000);
        assertNotNull(intent);
        return Screens.launch(intent);
    }

    /** Taps the drawer item with the label and gives the intent of the named screen it starts. */
    static Intent openItem(NewsActivity main, String label, String screen) throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        View[] item = new View[1];
        Screens.waitUntil(() -> (item[0] = find(main, label)) != null, 10000);
        item[0].performClick();
        Intent next = Screens.waitFor(main, screen, 10000);
        assertNotNull(next);
        return next;
    }

    private static View find(NewsActivity main, String label) {
        for (View view : Screens.views(main)) {
            if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
                while (!view.hasOnClickListeners()) {
                    view = (View) view.getParent();
                }
                return view;
            }
        }
        return null;
    }

    /** The row of the list that shows the text, or null. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            for (View view : Screens.views(list.getChildAt(i))) {
                if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }
}
