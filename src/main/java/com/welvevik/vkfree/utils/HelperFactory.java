package com.welvevik.vkfree.utils;

import com.welvevik.vkfree.ui.BaseActivity;

import wall.WallHelper;

/**
 * Makes the helpers screens hand work to.
 */
public class HelperFactory {

    /** The ads helper of a wall shown in the activity. */
    public static WallHelper createWallHelper(BaseActivity activity, boolean isCommunity) {
        return new WallHelper(activity, isCommunity);
    }
}
