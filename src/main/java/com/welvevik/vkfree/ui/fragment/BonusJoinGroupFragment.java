/*
 * Bonus task page whose button asks the API to join the TapUser's groupId, with the reply going to
 * commandReceiver.
 */
package com.welvevik.vkfree.ui.fragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.inapp.tap.TapUser;

import api.ApiRequests;

/** The bonus task of joining the user's community (groups.join). */
public class BonusJoinGroupFragment extends BonusTaskFragment {

    public static BonusJoinGroupFragment newInstance(TapUser user) {
        return withUser(new BonusJoinGroupFragment(), user);
    }

    @Override
    protected int getTextRes() {
        return R.string.label_bonus_join_group_text;
    }

    @Override
    protected int getButtonRes() {
        return R.string.button_bonus_join;
    }

    @Override
    protected void onTaskClick(TapUser user) {
        ApiRequests.joinGroup(user.groupId, true, commandReceiver);
    }

    /**
     * Any result replaces the task text with the joined label; neither the command nor the result
     * is inspected.
     */
    @Override
    public void showResult(String command, Object result) {
        text.setText(R.string.label_bonus_joined);
    }
}
