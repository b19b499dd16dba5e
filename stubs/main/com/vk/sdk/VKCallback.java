/*
 * Stand-in for the social network SDK (com.vk.sdk): the answer of a sign-in.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<T> {
    void onResult(T res);

    void onError(VKError error);
}
