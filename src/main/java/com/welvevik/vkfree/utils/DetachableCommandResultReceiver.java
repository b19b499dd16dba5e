package com.welvevik.vkfree.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.welvevik.vkfree.commands.AbstractCommandService;

import net.ApiRequest;

/**
 * Takes the command service's reports for one screen and hands finished results to it. Detaching
 * (destroy) drops later reports and cancels the screen's commands still queued or running.
 */
public class DetachableCommandResultReceiver extends ResultReceiver {

    /** What a screen does with the results of its requests, by request tag. */
    public interface ReceiverCallback {
        void showResult(String command, Object result);

        void showMessage(String message);

        /** The result of a finished request could not be had. */
        void onRequestError(String command, ExceptionWithErrorCode ex, ApiRequest<?> request);

        /** The request failed: no connection, or an error of the API. */
        void onRequestFailed(String command, ExceptionWithErrorCode ex, ApiRequest<?> request);
    }

    private final Context context;
    private final Class<?> serviceClass;
    private final Handler handler;
    private ReceiverCallback receiver;

    public DetachableCommandResultReceiver(Context context, Class<?> serviceClass, Handler handler) {
        super(handler);
        this.context = context;
        this.serviceClass = serviceClass;
        this.handler = handler;
    }

    public void setReceiver(ReceiverCallback receiver) {
        this.receiver = receiver;
    }

    public ReceiverCallback getReceiver() {
        return receiver;
    }

    public void destroy() {
        receiver = null;
        AbstractCommandService.cancelAllByOwner(context, serviceClass, this);
    }

    @Override
    protected void onReceiveResult(final int status, final Bundle data) {
        // the screen hears of its results on its own thread, whichever thread reported them
        if (handler != null && Looper.myLooper() != handler.getLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onReceiveResult(status, data);
                }
            });
            return;
        }
        ReceiverCallback callback = receiver;
        // 1 running and 2 cancelled need nothing from the screen
        if (callback == null || (status != 0 && status != 3)) {
            return;
        }
        String command = data.getString("extra.COMMAND_REQUEST_ID");
        AbstractCommandService.CommandResult result;
        try {
            result = AbstractCommandService.getCommandResult(command);
            if (result == null) {
                throw new ExceptionWithErrorCode().setErrorMessage("no result for " + command);
            }
        } catch (ExceptionWithErrorCode e) {
            callback.onRequestError(command, e, null);
            return;
        }
        if (status == 0) {
            callback.showResult(command, result.result);
        } else {
            ApiRequest<?> request = result.command instanceof ApiRequest ? (ApiRequest<?>) result.command : null;
            callback.onRequestFailed(command, result.error, request);
        }
    }
}
