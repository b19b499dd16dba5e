package com.welvevik.vkfree.storage;

import android.content.Context;

import com.welvevik.vkfree.TheApp;

/**
 * Where the signed-in account lives: the context its stores belong to.
 */
public class AccountStorage {
    public static Context getContext() {
        return TheApp.getContext();
    }
}
