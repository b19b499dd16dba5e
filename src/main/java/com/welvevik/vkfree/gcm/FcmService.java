package com.welvevik.vkfree.gcm;

/** Push messages: the conversation on screen, whose messages need no notification. */
public class FcmService {
    private static volatile int activePeerId;

    /** The conversation now on screen; 0 for none. */
    public static void setActivePeerId(int peerId) {
        activePeerId = peerId;
    }
}
