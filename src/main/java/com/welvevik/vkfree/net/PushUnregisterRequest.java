package com.welvevik.vkfree.net;

import java.util.Collections;

import net.ApiRequest;

/**
 * Tells the API to stop sending pushes to this device's token (account.unregisterDevice), as a
 * sign-out does. The answer is the API's 1.
 */
public class PushUnregisterRequest extends ApiRequest<Object> {

    public PushUnregisterRequest(String pushToken) {
        super("account.unregisterDevice", Collections.singletonMap("token", pushToken), null);
    }
}
