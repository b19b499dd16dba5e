package com.welvevik.vkfree.ui.fragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.inapp.tap.TapUser;

import api.IntentFactory;

/** The bonus task of inviting a friend: the app's page in the store, shared. */
public class BonusInviteFragment extends BonusTaskFragment {

    public static BonusInviteFragment newInstance(TapUser user) {
        return withUser(new BonusInviteFragment(), user);
    }

    @Override
    protected int getTextRes() {
        return R.string.label_bonus_invite_friend_text;
    }

    @Override
    protected int getButtonRes() {
        return R.string.button_bonus_invite;
    }

    @Override
    protected void onTaskClick(TapUser user) {
        startActivity(IntentFactory.createBonusIntent());
    }
}
