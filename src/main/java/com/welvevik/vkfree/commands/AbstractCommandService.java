/*
 * Runs API commands one at a time on a background thread inside a started Android service and
 * reports each command's status to the caller's ResultReceiver. The static send helpers park the
 * command object in a static LRU cache under a request id and start the service with an intent
 * carrying only that id, the owner id and the receiver. onStartCommand takes the command back out
 * of the cache, wraps it in a CommandTask, puts it in pendingTasks and posts a message. The
 * handler thread moves the task into currentTask, executes it and stores a CommandResult in a
 * second static cache, which callers read with getCommandResult after a final status arrives.
 * Cancel requests also arrive as intents, are handled on the main thread against pendingTasks and
 * currentTask, and each add or cancel request ends in stopSelf(startId) on the handler thread.
 */
package com.welvevik.vkfree.commands;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.welvevik.vkfree.storage.AccountStorage;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.VKSdk;

import util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The intents built by the static helpers target the clazz argument, so clazz must name a concrete
 * subclass of this service declared for the app.
 */
public abstract class AbstractCommandService extends Service {

    /**
     * Мессага с команадой
     */
    private static final int MESSAGE_ADD_COMMAND = 0;

    /**
     * Собщение об останове сервиса в если все выполнено
     */
    private static final int MESSAGE_STOP_SERVICE = 1;

    /**
     * Хранилище команд
     */
    private static androidx.collection.LruCache<String, ApiCommand<?>> commandCache = new androidx.collection.LruCache<String, ApiCommand<?>>(512);

    /**
     * Хранилище результатов выполнения.
     */
    private static androidx.collection.LruCache<String, CommandResult> sResultCache = new androidx.collection.LruCache<String, AbstractCommandService.CommandResult>(512);

    private volatile Looper looper;
    private volatile CommandHandler handler;

    private Map<String, CommandTask> pendingTasks;

    /**
     * The task the handler thread is running, or null between tasks; volatile because cancel paths
     * on the main thread read it.
     */
    private volatile CommandTask currentTask;

    /**
     * Отпраавка комманды на выполнение в Service.
     * 
     * @param context
     *            Context from what it was sent (Activity or other service)
     * @param clazz
     *            Class for service for which command will be sent
     * @param command
     *            ApiCommand or its subclass
     * @param receiver
     *            a ResultReceiver for getting response from service
     * @param ownerReference
     *            a reference to object that owns this command. need to be set to cancel all commands by owner
     * @return String as command request id
     */
    public static String sendCommand(Context context, Class<?> clazz, final ApiCommand<?> command, ResultReceiver receiver, Object ownerReference) {
        Logger.trace(128);

        String commandRequestId = command.getCommandId();
        String ownerId = null;
        if (ownerReference != null) {
            ownerId = buildOwnerId(ownerReference);
            commandRequestId = new StringBuilder(commandRequestId).append('@').append(ownerId).toString();
        }

        return startAddCommand(context, clazz, commandRequestId, ownerId, command, receiver);
    }

    private static String startAddCommand(Context context, Class<?> clazz, String commandRequestId, String ownerId, ApiCommand<?> command, ResultReceiver receiver) {
        Logger.debug(128, "commandRequestId= ", commandRequestId);

        final Intent intent = new Intent(context, clazz);
        intent.setAction("action.ADD_COMMAND");
        intent.putExtra("extra.COMMAND_REQUEST_ID", commandRequestId);
        intent.putExtra("extra.COMMAND_OWNER_ID", ownerId);

        // Stored before startService so the entry exists when onStartCommand looks it up; a later
        // send with the same id overwrites the cached command.
        commandCache.put(commandRequestId, command);

        intent.putExtra("extra.COMMAND_STATUS_RECEIVER", receiver);

        // If startService throws, the id is still returned, and the receiver is told 3 with the
        // error stored as the command result.
        try {
            context.startService(intent);
        } catch (Exception e) {
            Logger.exception(128, e);
            commandCache.remove(commandRequestId);
            CommandResult r = new CommandResult();
            r.error = new ExceptionWithErrorCode(e);
            r.command = command;
            sResultCache.put(commandRequestId, r);
            if (receiver != null) {
                Bundle bundle = new Bundle();
                bundle.putString("extra.COMMAND_REQUEST_ID", commandRequestId);
                receiver.send(3, bundle);
            }
        }

        return commandRequestId;
    }

    /**
     * Отпраавка комманды на выполнение в Service.
     *
     * @param context
     *            Context from what it was sent (Activity or other service)
     * @param clazz
     *            Service class for which command will be sent
     * @param commandRequestId
     *            pre defined application id for this command to put it in cache correctly
     * @param command
     *            ApiCommand or its subclass
     * @param receiver
     *            a ResultReceiver for getting response from service
     * @param ownerReference
     *            a reference to object that owns this command. need to be set to cancel all commands by owner
     * @return String as command request id
     */
    public static String sendCommand(Context context, Class<?> clazz, String commandRequestId, ApiCommand<?> command, ResultReceiver receiver, Object ownerReference) {
        Logger.trace(128);

        // Here the caller's id is used unchanged; the owner id is only recorded on the task for
        // cancelAllByOwner and is not appended to the key.
        String ownerId = null;
        if (ownerReference != null) {
            ownerId = buildOwnerId(ownerReference);
        }

        return startAddCommand(context, clazz, commandRequestId, ownerId, command, receiver);
    }

    public static void cancelAllByOwner(Context context, Class<?> clazz, Object ownerReference) {
        Logger.trace(128);
        if (ownerReference != null) {
            // Rebuilt from the same reference, so it matches the id stored at send time only while
            // the owner's canonical class name and hashCode are unchanged. A null owner sends
            // nothing.
            String ownerId = buildOwnerId(ownerReference);

            Logger.debug(128, "cancel ownerId = ", ownerId);

            final Intent intent = new Intent(context, clazz);
            intent.setAction("action.CANCEL_ALL_COMMANDS_BY_OWNER");
            intent.putExtra("extra.COMMAND_OWNER_ID", ownerId);

            try {
                context.startService(intent);
            } catch (Exception e) {
                Logger.exception(128, e);
            }
        }
    }

    public static void cancelCommand(Context context, Class<?> clazz, String commandRequestId) {
        // A null or empty id never reaches the service; startService failures below are discarded.
        if (TextUtils.isEmpty(commandRequestId)) {
            Logger.error(128, "ignore cancel bad id");
            return;
        }
        Logger.debug(128, "cancel commandRequestId= ", commandRequestId);

        final Intent intent = new Intent(context, clazz);
        intent.setAction("action.CANCEL_COMMAND");
        intent.putExtra("extra.COMMAND_REQUEST_ID", commandRequestId);

        try {
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    public static CommandResult getCommandResult(String commandRequestId) throws ExceptionWithErrorCode {
        if (TextUtils.isEmpty(commandRequestId)) {
            throw new ExceptionWithErrorCode().setErrorMessage("failed to obtain command result - bad id");
        }

        // Null while the command is pending or running, after it was cancelled (no result is
        // stored then), or after LRU eviction.
        return sResultCache.get(commandRequestId);
    }

    @Override
    public void onCreate() {
        Logger.enter(128, this);

        super.onCreate();

        // Synchronized because onStartCommand on the main thread puts and removes entries while
        // the handler thread removes them.
        pendingTasks = Collections.synchronizedMap(new HashMap<String, CommandTask>());

        // A single thread means commands run strictly in message order, so a slow command delays
        // every one queued behind it; cancels do not wait, since they run on the main thread.
        HandlerThread thread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.setPriority(Thread.MIN_PRIORITY + 2);
        thread.start();

        looper = thread.getLooper();
        handler = new CommandHandler(looper);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns null.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.enter(128);
        // A null intent or an unknown action does nothing and posts no stop message for that
        // startId.
        if (intent != null) {
            if ("action.ADD_COMMAND".equals(intent.getAction())) {
                String ownerId = intent.getStringExtra("extra.COMMAND_OWNER_ID");
                String commandRequestId = intent.getStringExtra("extra.COMMAND_REQUEST_ID");

                // Null if the command's cache entry was evicted before this intent was handled.
                ApiCommand<?> command = commandCache.get(commandRequestId);

                ResultReceiver receiver = intent.getParcelableExtra("extra.COMMAND_STATUS_RECEIVER");

                addCommand(startId, ownerId, commandRequestId, command, receiver);
            } else if ("action.CANCEL_COMMAND".equals(intent.getAction())) {
                String commandRequestId = intent.getStringExtra("extra.COMMAND_REQUEST_ID");

                cancelRequest(startId, commandRequestId);
            } else if ("action.CANCEL_ALL_COMMANDS_BY_OWNER".equals(intent.getAction())) {
                String ownerId = intent.getStringExtra("extra.COMMAND_OWNER_ID");

                cancelByOwner(startId, ownerId);
            }
        }
        // Not sticky, so if the process is killed the service is not restarted and queued tasks
        // are gone.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.enter(128, this);

        // Quitting ends the handler thread; messages still queued are discarded.
        looper.quit();
    }

    private static String buildOwnerId(Object ownerReference) {

        String ownerId = null;
        if (ownerReference != null) {
            // Example: an owner of class a.B whose hashCode is 7 gives "a.B@7".
            ownerId = new StringBuilder(ownerReference.getClass().getCanonicalName()).append('@').append(ownerReference.hashCode()).toString();
        }

        return ownerId;
    }

    private void addCommand(int startId, String ownerId, final String commandRequestId, ApiCommand<?> command, ResultReceiver receiver) {
        Logger.enter(128);
        Logger.debug(128, "add command reqid=", commandRequestId, " ownerid=", ownerId);

        boolean doit = true;
        CommandTask task = currentTask;
        // The running task is not in pendingTasks, so the id is checked against currentTask first
        // and then against the pending map.
        if (task == null || !TextUtils.equals(commandRequestId, task.commandRequestId)) {
            task = pendingTasks.get(commandRequestId);
        }

        // A duplicate of a running or pending id is dropped: no new task, and its receiver is not
        // attached, so only the first caller's receiver hears the outcome.
        if (task != null) {
            Logger.debug(128, "already executing");
            doit = false;
        }

        if (doit) {
            Message message = handler.obtainMessage(MESSAGE_ADD_COMMAND);
            message.arg1 = startId;
            message.obj = commandRequestId;

            task = new CommandTask(startId, ownerId, commandRequestId, command, receiver);
            // Put in the map before the message is sent, so the handler thread always finds the
            // task when it processes the message.
            pendingTasks.put(commandRequestId, task);

            handler.sendMessage(message);
        } else {
            // The dropped request still needs its startId acknowledged, or the service could stay
            // alive after the rest of the queue finishes.
            sendStopMessage(startId);
        }
    }

    private void cancelRequest(int startId, String commandRequestId) {
        Logger.debug(128, "startid=", startId, " commandrequestid=", commandRequestId);

        CommandTask task = currentTask;
        // A pending task is removed so the handler later finds nothing and skips execute; a
        // running task stays as currentTask and is only flagged.
        if (task == null || !TextUtils.equals(commandRequestId, task.commandRequestId)) {
            task = pendingTasks.remove(commandRequestId);
        }

        if (task != null) {
            Logger.debug(128, "found! cancel");
            task.cancel();
        }

        // Posted even when nothing matched, so this startId is still acknowledged.
        sendStopMessage(startId);
    }

    private void cancelByOwner(int startId, String ownerId) {
        Logger.debug(128, "startid=", startId, " ownerId=", ownerId);

        // The values are copied first so the loop does not iterate the live synchronized map while
        // the handler thread removes entries from it.
        ArrayList<CommandTask> tasks = new ArrayList<CommandTask>();
        tasks.addAll(pendingTasks.values());
        for (CommandTask task : tasks) {
            if (TextUtils.equals(ownerId, task.ownerId)) {
                Logger.debug(128, "cancel pending", task.commandRequestId);
                pendingTasks.remove(task.commandRequestId);
                task.cancel();
            }
        }

        CommandTask current = currentTask;
        // The running task is checked separately because it has already left pendingTasks.
        if (current != null && TextUtils.equals(ownerId, current.ownerId)) {
            Logger.debug(128, "cancel current", current.commandRequestId);
            current.cancel();
        }

        sendStopMessage(startId);
    }

    private void sendStopMessage(int startId) {
        // Routed through the handler so stopSelf runs after any add messages queued before it.
        Message message = handler.obtainMessage(MESSAGE_STOP_SERVICE);
        message.arg1 = startId;
        handler.sendMessage(message);
    }

    /**
     * A queued command plus its bookkeeping. Status moves 4 to 1 in execute, then to 0 or 3, or to
     * 2 through cancel; it is volatile because cancel runs on the main thread while execute runs
     * on the handler thread.
     */
    private class CommandTask {

        public final int startId;
        public final String ownerId;
        public final String commandRequestId;
        public final ApiCommand<?> command;
        public final ResultReceiver receiver;
        // 4 - ожидает, 1 - выполняется, 2 - отменена, 3 - ошибка, 0 - выполнена
        public volatile int status = 4;

        public CommandTask(int startId, String ownerId, String commandRequestId, ApiCommand<?> command, ResultReceiver receiver) {
            Logger.enter(128);
            this.startId = startId;
            this.ownerId = ownerId;
            this.commandRequestId = commandRequestId;
            this.command = command;
            this.receiver = receiver;
        }

        public void execute() {
            Logger.debug(128, "execute reqId=", commandRequestId, " startId=", startId);

            Object result = null;

            Bundle bundle = new Bundle();
            long start = System.currentTimeMillis();
            bundle.putString("extra.COMMAND_REQUEST_ID", commandRequestId);
            // Status 1 is sent before call() so the receiver learns the command has started; a
            // final status follows on each path below.
            status = 1;
            try {
                if (receiver != null) {
                    receiver.send(status, bundle);
                }

                // An ExceptionWithErrorCode is handled in the first catch; any other Throwable is
                // wrapped in the second, so stored errors share one type.
                result = command.call();
            } catch (ExceptionWithErrorCode ex) {
                try {
                    // Checking cancellation first means a failure caused by cancelling is reported
                    // as 2, not 3, and stores no result.
                    if (status != 2 && command.isCancelled()) {
                        status = 2;
                    }

                    if (status != 2) {
                        CommandResult r = new CommandResult();
                        status = 3;

                        Logger.exception(128, ex);
                        if (ex.getThrowable() != null) {
                            Logger.exception(128, ex.getThrowable());
                        }

                        // Only API errors with code 5 trigger a logout; a failing logout is logged
                        // and does not change the status sent.
                        if (ex.isApiError()) {
                            if (ex.getApiErrorCode() == 5) {
                                // error 5: user authorization failed
                                Logger.warn(128, "auth error! logout");
                                try {
                                    VKSdk.logout(AccountStorage.getContext());
                                } catch (Throwable ignore) {
                                    Logger.exception(128, ignore);
                                }
                            }
                        }

                        r.error = ex;
                        r.command = command;
                        sResultCache.put(commandRequestId, r);
                    }
                } catch (Throwable ignore) {
                    Logger.exception(128, ignore);
                }

                try {
                    if (receiver != null) {
                        // Sent even for 2, so a receiver that already got 2 from cancel gets it
                        // again here.
                        receiver.send(status, bundle);
                    }
                } catch (Throwable ignore) {
                    Logger.exception(128, ignore);
                }

                // The elapsed time is logged on each exit path.
                long spend = System.currentTimeMillis() - start;
                Logger.debug(128, "[TIME] COMMAND (ms): ", spend);
                return;
            } catch (Throwable ex) {
                ExceptionWithErrorCode ewe;
                try {
                    ewe = new ExceptionWithErrorCode(ex);
                } catch (Throwable wrapError) {
                    // обёртку создать не удалось: завершаем команду без результата
                    try {
                        if (status != 2 && command.isCancelled()) {
                            status = 2;
                        }

                        if (status != 2) {
                            CommandResult r = new CommandResult();
                            // If wrapping fails, the command is reported as completed (0) with a
                            // null result and no command, and wrapError is then thrown out of
                            // execute.
                            status = 0;

                            r.result = null;
                            sResultCache.put(commandRequestId, r);
                        }
                    } catch (Throwable ignore) {
                        Logger.exception(128, ignore);
                    }

                    try {
                        if (receiver != null) {
                            receiver.send(status, bundle);
                        }
                    } catch (Throwable ignore) {
                        Logger.exception(128, ignore);
                    }

                    long spend = System.currentTimeMillis() - start;
                    Logger.debug(128, "[TIME] COMMAND (ms): ", spend);
                    throw wrapError;
                }
                // Same handling as the first catch, applied to the wrapped throwable.
                try {
                    if (status != 2 && command.isCancelled()) {
                        status = 2;
                    }

                    if (status != 2) {
                        CommandResult r = new CommandResult();
                        status = 3;

                        Logger.exception(128, ewe);
                        if (ewe.getThrowable() != null) {
                            Logger.exception(128, ewe.getThrowable());
                        }

                        if (ewe.isApiError()) {
                            if (ewe.getApiErrorCode() == 5) {
                                // error 5: user authorization failed
                                Logger.warn(128, "auth error! logout");
                                try {
                                    VKSdk.logout(AccountStorage.getContext());
                                } catch (Throwable ignore) {
                                    Logger.exception(128, ignore);
                                }
                            }
                        }

                        r.error = ewe;
                        r.command = command;
                        sResultCache.put(commandRequestId, r);
                    }
                } catch (Throwable ignore) {
                    Logger.exception(128, ignore);
                }

                try {
                    if (receiver != null) {
                        receiver.send(status, bundle);
                    }
                } catch (Throwable ignore) {
                    Logger.exception(128, ignore);
                }

                long spend = System.currentTimeMillis() - start;
                Logger.debug(128, "[TIME] COMMAND (ms): ", spend);
                return;
            }

            try {
                // The success path also honours a cancel: a command that finished but was
                // cancelled reports 2 and stores nothing.
                if (status != 2 && command.isCancelled()) {
                    status = 2;
                }

                if (status != 2) {
                    CommandResult r = new CommandResult();
                    status = 0;

                    // Success results carry no command reference; only error results set
                    // r.command.
                    r.result = result;
                    sResultCache.put(commandRequestId, r);
                }
            } catch (Throwable ignore) {
                Logger.exception(128, ignore);
            }

            try {
                if (receiver != null) {
                    receiver.send(status, bundle);
                }
            } catch (Throwable ignore) {
                Logger.exception(128, ignore);
            }

            long spend = System.currentTimeMillis() - start;
            Logger.debug(128, "[TIME] COMMAND (ms): ", spend);
        }

        public void cancel() {
            Logger.debug(128, "cancel reqId=", commandRequestId, " startId=", startId);
            // Only a pending or running task can be cancelled; a finished, failed or already
            // cancelled task is left as is, so repeat cancels send nothing.
            if (status == 1 || status == 4) {
                // Set before command.cancel() so execute's checks already see 2 whatever call()
                // returns or throws.
                status = 2;

                if (command != null && !command.isCancelled()) {
                    command.cancel();
                }

                if (receiver != null) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("extra.COMMAND_REQUEST_ID", commandRequestId);
                        receiver.send(status, bundle);
                    } catch (Throwable ignore) {
                        Logger.exception(128, ignore);
                    }
                }
            }
        }

    }

    private final class CommandHandler extends Handler {
        public CommandHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int startId = msg.arg1;

            if (msg.what == MESSAGE_ADD_COMMAND) {

                String commandRequestId = (String) msg.obj;
                Logger.debug(128, "handleMSG reqid=", commandRequestId);

                // Null when the task was cancelled while pending; execute is skipped but stopSelf
                // below still runs for this startId.
                CommandTask task = pendingTasks.remove(commandRequestId);
                // Set before execute so a cancel arriving on the main thread finds the running
                // task.
                currentTask = task;

                if (task != null) {
                    task.execute();
                    // done: the same request id may be sent again (a retry)
                    currentTask = null;
                }
            }

            // stopSelf(startId) stops the service only when startId is the latest one delivered,
            // so requests queued after this one keep it running.
            stopSelf(startId);
        }
    }

    /**
     * Final outcome of a command: error and command are set on failure, result on success; an
     * error result also carries the failed command.
     */
    public static class CommandResult {
        public ExceptionWithErrorCode error;
        public Object result;
        public ApiCommand<?> command;
    }
}
