/*
 * Shows the PIN screen for entering or setting a PIN. The intent's EXTRA_TYPE selects the toolbar
 * style and title and is also passed to PinFragment. That fragment is created once and found again
 * by tag after recreation. Dialog callbacks are ignored, and no content handler is supplied.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.PinFragment;

public class StartActivity extends BaseActivity {
    private PinFragment pinFragment;

    @Override
    protected BaseFragment createContentHandler() {
        return null;
    }

    @Override
    public void onConfirm(int requestCode, Object param) {
    }

    @Override
    public void onCancel2(int requestCode, Object param) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));
        setContentView(R.layout.activity_toolbar);

        int type = getIntent().getIntExtra("com.welvevik.vkfree.ui.EXTRA_TYPE", 0);
        // Types 0 and 4 use a centred custom title layout. Types 1, 2, 5 and 6 use a plain "enter
        // PIN" title, and type 3 the "set PIN" title. Any other value adds no title, but the
        // fragment is still created with that type.
        switch (type) {
            case 0:
            case 4:
                addCustomToolbarView(false, TheApp.getContext().getString(R.string.title_enter_pin), R.layout.actionbar_title_center);
                break;
            case 1:
            case 2:
            case 5:
            case 6:
                addToolbarTitle(TheApp.getContext().getString(R.string.title_enter_pin));
                break;
            case 3:
                addToolbarTitle(TheApp.getContext().getString(R.string.title_set_pin));
                break;
            default:
                break;
        }

        // The fragment is created only on first start, so recreation keeps the one the fragment
        // manager restored.
        if (savedInstanceState == null) {
            pinFragment = PinFragment.newInstance(type);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, pinFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_PIN").commit();
        } else {
            pinFragment = (PinFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_PIN");
        }
    }
}
