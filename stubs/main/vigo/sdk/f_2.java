/*
 * Stand-in for the Vigo SDK (vigo.sdk, not served): the options a session ends with.
 */
package vigo.sdk;

import android.content.Context;

/** The options of a session's end (the SDK's obfuscated name). */
public class f_2 {

    public f_2(Context context) {
    }

    public f_2 b(boolean finished) {
        return this;
    }
}
