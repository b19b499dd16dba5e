/*
 * Hosts the profile editing fragment behind a close icon and routes dialog results to it. Every
 * confirmation is forwarded, cancellations are ignored, and a date chosen in a date picker dialog
 * becomes the fragment's birth date. The fragment is created on first launch and looked up by tag
 * after recreation, so the callbacks reach the instance on screen.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import com.welvevik.reader.R;

import app.dialog.DatePickerDialogFragment;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.EditProfileFragment;

public class EditProfileActivity extends BaseActivity implements DatePickerDialogFragment.DateSetListener {

    private EditProfileFragment fragment;

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_bar_close_svg;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        setContentView(R.layout.activity_toolbar);
        addToolbarTitleOptions(true, getString(R.string.label_edit_profile));

        if (savedInstanceState == null) {
            // Built only when there is no saved state; the restored fragment is reused otherwise.
            fragment = EditProfileFragment.newInstance();

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, fragment, "com.welvevik.vkfree.ui.TAG_EDIT_PROFILE")
                    .commit();
        } else {
            fragment = (EditProfileFragment) getSupportFragmentManager()
                    .findFragmentByTag("com.welvevik.vkfree.ui.TAG_EDIT_PROFILE");
        }
    }

    @Override
    public void onConfirm(int requestCode, Object arg) {
        if (null != fragment) {
            fragment.onConfirm(requestCode, arg);
        }
    }

    @Override
    public void onCancel2(int requestCode, Object arg) {
    }

    @Override
    public void onDateSelected(String tag, int year, int month, int dayOfMonth) {
        // The dialog tag is ignored, so any date picker on this activity sets the birth date.
        // Year, month and day are passed on unchanged, in whatever convention the picker uses.
        if (null != fragment) {
            fragment.setBirthdate(year, month, dayOfMonth);
        }
    }

}
