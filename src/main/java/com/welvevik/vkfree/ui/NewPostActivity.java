package com.welvevik.vkfree.ui;

import app.ui.fragment.BaseFragment;

/**
 * The post composing screen. For now only its type is used (ThemeUtils gives it its own theme);
 * the composing itself comes with the posting screen.
 */
public class NewPostActivity extends BaseActivity {

    @Override
    protected BaseFragment createContentHandler() {
        return null;
    }
}
