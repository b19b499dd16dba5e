/*
 * Bonus task page whose button opens the store entry for the appPackage of the TapUser it was
 * created for; the text and button labels fill the base's resource hooks.
 */
package com.welvevik.vkfree.ui.fragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.inapp.tap.TapUser;

import api.IntentFactory;

/** The bonus task of installing the user's app: its page in the store. */
public class BonusInstallAppFragment extends BonusTaskFragment {

    /**
     * Use this factory rather than the constructor, so the user lands in the arguments the base
     * reads.
     */
    public static BonusInstallAppFragment newInstance(TapUser user) {
        return withUser(new BonusInstallAppFragment(), user);
    }

    @Override
    protected int getTextRes() {
        return R.string.label_bonus_install_app_text;
    }

    @Override
    protected int getButtonRes() {
        return R.string.button_bonus_install;
    }

    @Override
    protected void onTaskClick(TapUser user) {
        IntentFactory.openInStore(getActivity(), user.appPackage);
    }
}
