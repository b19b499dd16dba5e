package com.welvevik.vkfree.commands;

import android.os.ResultReceiver;

import com.welvevik.vkfree.TheApp;

import net.SendMessageCommand;

/**
 * The app's command service: runs API requests and other commands one after another off the
 * main thread and reports to the sender's receiver.
 */
public class CommandService extends AbstractCommandService {

    /** Runs the command under the given tag; the receiver also owns it, for cancelling. */
    public static void execute(String tag, ApiCommand<?> request, ResultReceiver receiver) {
        sendCommand(TheApp.getContext(), CommandService.class, tag, request, receiver, receiver);
    }

    /** Runs the command under its own id, which is returned as its tag. */
    public static String execute(ApiCommand<?> request, ResultReceiver receiver) {
        return sendCommand(TheApp.getContext(), CommandService.class, request.getCommandId(), request, receiver, receiver);
    }

    public static void send(SendMessageCommand command, ResultReceiver receiver) {
        sendCommand(TheApp.getContext(), CommandService.class, command, receiver, null);
    }

    /** Cancels the command running under the tag; a null tag is ignored. */
    public static void cancel(String tag) {
        if (tag != null) {
            cancelCommand(TheApp.getContext(), CommandService.class, tag);
        }
    }
}
