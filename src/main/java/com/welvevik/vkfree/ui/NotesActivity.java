/*
 * Shows one user's notes in a toolbar screen. The user id comes from the extra.USER_ID intent
 * extra, 0 when absent. A NotesFragment is created for it on a fresh start, found again by tag
 * after recreation, and returned as the content handler.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.NotesFragment;

public class NotesActivity extends BaseActivity {

    private NotesFragment notesFragment;
    private int userId;

    @Override
    protected BaseFragment createContentHandler() {
        return notesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        setContentView(R.layout.activity_toolbar);
        addToolbarTitleOptions(true, getString(R.string.label_notes));

        userId = getIntent().getIntExtra("extra.USER_ID", 0);

        // The replace call and the lookup below must use the same tag string, or the fragment
        // reference is lost after recreation.
        if (savedInstanceState == null) {
            notesFragment = NotesFragment.newInstance(userId);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, notesFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_NOTES")
                    .commit();
        } else {
            notesFragment = (NotesFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_NOTES");
        }
    }
}
