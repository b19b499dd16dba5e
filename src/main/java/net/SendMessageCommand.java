/*
 * Sends the device's push token, model and OS release to account.registerDevice through an
 * ApiRequest. It stores the token in AppSettings only after that call returned.
 */
package net;

import android.content.Context;

import com.welvevik.vkfree.commands.ApiCommand;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import java.util.HashMap;

import settings.AppSettings;

/**
 * Registers this device's push token with the API, and remembers it once the API took it.
 */
public class SendMessageCommand extends ApiCommand<Object> {
    private final String token;
    private final Context context;

    public SendMessageCommand(String token, Context context) {
        super("account.registerDevice");
        this.token = token;
        this.context = context;
    }

    @Override
    public Object call() throws ExceptionWithErrorCode {
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("device_model", android.os.Build.MODEL);
        params.put("system_version", android.os.Build.VERSION.RELEASE);
        // A null result class makes ApiRequest return the raw answer. A thrown error skips the
        // next line, so a failed registration leaves the stored token as it was.
        Object result = new ApiRequest<Object>("account.registerDevice", params, null).call();
        // Committed at once.
        AppSettings.setPushToken(token, true);
        return result;
    }
}
