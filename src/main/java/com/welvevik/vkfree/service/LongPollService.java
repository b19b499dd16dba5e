/*
 * Runs a started and bound Android service that long-polls a server on a low-priority background
 * looper thread and passes each update to registered Messenger clients. Polling is started by
 * onStartCommand, by the first client registration while idle, or by a connectivity broadcast
 * reporting a connection. From there, startPolling schedules MSG_GET_SERVER_DATA, the worker
 * fetches server data and runs doLongPollUpdate, and each poll reschedules MSG_UPDATE or falls
 * back to fetching server data again. The running flag, failureCount, lastError and serverData are
 * shared between the main thread and the worker, and wake and Wi-Fi locks are held while polling
 * runs.
 */
package com.welvevik.vkfree.service;

import util.Logger;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvevik.vkfree.commands.GetLongPollServerCommand;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import java.util.ArrayList;

import longpoll.LongPollResult;
import longpoll.LongPollCommand;

public class LongPollService extends Service {

    /**
     * Private message codes for the worker handler, kept apart from the public client codes 1 to
     * 3.
     */
    private static final int MSG_GET_SERVER_DATA = 256;
    private static final int MSG_UPDATE = 257;

    /**
     * Retry delay bounds in milliseconds used by scheduleUpdate's exponential backoff.
     */
    private static final int DEFAULT_DELAY = 50;
    private static final int MAX_DELAY = 10000;

    private LooperThread worker;
    private Handler handler;

    /**
     * Public codes for the Messenger protocol; clients send 1 and 2 with replyTo set and receive 3
     * carrying the update as obj.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_UPDATE_RECEIVED = 3;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    private GetLongPollServerCommand.LongPollServerData serverData;

    private int failureCount;
    private ExceptionWithErrorCode lastError;

    /**
     * Bound clients talk to this messenger, so registration messages are handled on the main
     * thread.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler());
    private boolean running = false;
    private ArrayList<Messenger> clients = new ArrayList<>();
    private ConnectivityManager connectivityManager;

    /**
     * Restarts polling whenever the system reports a connected network; disconnects are detected
     * instead by scheduleUpdate, which stops polling.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null && info.isConnected()) {
                Logger.log(128, "connectivity: CONNECTED");
                startPolling();
            }
        }
    };

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case MSG_REGISTER_CLIENT:
                {
                    synchronized (clients) {
                        clients.add(msg.replyTo);
                    }
                    // Only an idle service starts polling here, so extra registrations do not
                    // reset the backoff or reacquire locks.
                    boolean wasRunning = running;
                    if (!wasRunning) {
                        startPolling();
                    }
                    break;
                }
                case MSG_UNREGISTER_CLIENT:
                {
                    synchronized (clients) {
                        clients.remove(msg.replyTo);
                    }
                    break;
                }
                default:
                {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    /**
     * Owns a dedicated thread with its own Looper so blocking network calls run off the main
     * thread.
     */
    private class LooperThread implements Runnable {

        private final Object lock = new Object();
        private Looper looper;

        LooperThread(String name) {
            Thread t = new Thread(null, this, name);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();

            // Blocks the constructor until run() has published the looper, so getLooper() is
            // non-null when onCreate builds the handler.
            synchronized (lock) {
                while (looper == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }

        @Override
        public void run() {
            // Preparing and notifying under the same lock ensures the waiting constructor sees the
            // assigned looper.
            synchronized (lock) {
                Looper.prepare();
                this.looper = Looper.myLooper();
                lock.notifyAll();
            }
            Looper.loop();
        }

        public Looper getLooper() {
            return looper;
        }

        public void quit() {
            looper.quit();
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            // Non-reference-counted locks mean repeated startPolling calls do not stack, and a
            // single release in stopPolling frees each lock.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.setReferenceCounted(false);
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName());
            wifiLock.setReferenceCounted(false);
        }

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        worker = new LooperThread("LongPoll worker");
        // Runs on the worker thread, so fetchLongPollServer and doLongPollUpdate block only that
        // thread.
        handler = new Handler(worker.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE: {
                        doLongPollUpdate();
                        break;
                    }
                    case MSG_GET_SERVER_DATA: {
                        GetLongPollServerCommand.LongPollServerData data = fetchLongPollServer();
                        if (data != null) {
                            serverData = data;
                            doLongPollUpdate();
                        } else {
                            Logger.log(128, "failed to get mServerUrl");
                            // Fetching failed and lastError was set, so scheduleUpdate either
                            // retries with backoff or stops polling if authorization is required.
                            scheduleUpdate(MSG_GET_SERVER_DATA);
                        }
                        break;
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(connectivityReceiver);

        // Releases the locks before quitting the worker looper; messages still queued are dropped.
        stopPolling();

        worker.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startPolling();
        // START_STICKY asks the system to restart the service after it is killed, which resumes
        // polling through this method.
        return Service.START_STICKY;
    }

    /**
     * Queues one delayed message of the given kind unless polling has stopped. A lost network or
     * an authorization error stops polling instead, and any stored error is consumed on each call.
     */
    private void scheduleUpdate(int what) {
        if (!running) return;

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            stopPolling();

            // clear stored error
            lastError = null;
            return;
        }

        if (lastError != null) {
            if (lastError.isAuthorizationRequired()) {
                stopPolling();

                // clear stored error
                lastError = null;
                return;
            }

            // clear stored error
            lastError = null;
        }

        // failureCount grows on every scheduled call and resets only after a successful poll, e.g.
        // count 0 gives 1, clamped to 50 ms; count 7 gives 128 ms; count 14 gives 16384, clamped
        // to 10000 ms.
        int delay = (int) Math.pow(2, failureCount++);
        delay = Math.max(Math.min(delay, MAX_DELAY), DEFAULT_DELAY);

        Logger.log(128, "requestUpdate(): what = " + what + ", delay = " + delay);
        // Removing earlier pending messages of this kind keeps at most one queued.
        handler.removeMessages(what);
        handler.sendEmptyMessageDelayed(what, delay);
    }

    private synchronized void startPolling() {
        running = true;

        scheduleUpdate(MSG_GET_SERVER_DATA);
        if (wakeLock != null) {
            // The wake lock times out after five minutes even if stopPolling is never called.
            wakeLock.acquire(5 * 60 * 1000L /*5 minutes*/);
        }
        if (wifiLock != null) {
            wifiLock.acquire();
        }
    }

    private synchronized void stopPolling() {
        running = false;
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (wifiLock != null) {
            wifiLock.release();
        }
    }

    /**
     * Returns null on an ExceptionWithErrorCode and leaves the error in lastError for
     * scheduleUpdate to inspect.
     */
    private GetLongPollServerCommand.LongPollServerData fetchLongPollServer() {
        Logger.log(128, "getLongPollServer()");

        GetLongPollServerCommand serverCommand = new GetLongPollServerCommand(true);

        GetLongPollServerCommand.LongPollServerData data = null;
        try {
            data = serverCommand.call();
        } catch (ExceptionWithErrorCode e) {
            lastError = e;
        }

        return data;
    }

    private void doLongPollUpdate() {
        // Nothing to poll until MSG_GET_SERVER_DATA has stored server data.
        if (serverData == null) return;

        Logger.log(128, "longPollUpdate()");

        try {
            LongPollCommand longPollCommand = new LongPollCommand(
                    serverData.server,
                    serverData.key,
                    serverData.version,
                    serverData.ts);

            LongPollResult result = longPollCommand.call();
            // A failed result makes the stored server data unusable, so the next step fetches
            // fresh data instead of polling again.
            if (result.failed) {
                scheduleUpdate(MSG_GET_SERVER_DATA);
                return;
            }

            for (Update u : result.updates) {
                Logger.log(128, "update: " + u);
                synchronized (clients) {
                    // Iterating backwards lets clients whose send throws be removed by index
                    // without skipping the next one.
                    for (int i = clients.size() - 1; i >= 0; i--) {
                        try {
                            clients.get(i).send(Message.obtain(null, MSG_UPDATE_RECEIVED, 0, 0, u));
                        } catch (RemoteException e) {
                            clients.remove(i);
                        }
                    }
                }
                // Updates of type 4 are also sent as a local broadcast carrying the peer id and
                // the converted message.
                if (u.type == 4) {
                    // the conversations list follows new messages too
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.welvevik.vkfree.MESSAGE_RECEIVED")
                            .putExtra("com.welvevik.vkfree.EXTRA_DIALOG_ID", u.peerId).putExtra("com.welvevik.vkfree.EXTRA_MSG", u.toMessage()));
                }
            }

            // store current TS value
            serverData.ts = result.ts;

            // Only a fully processed poll resets the backoff to its minimum delay.
            failureCount = 0;

        } catch (ExceptionWithErrorCode exp) {
            exp.printStackTrace();

            lastError = exp;
            // An authorization error during a poll is cleared and answered by refetching server
            // data rather than stopping.
            if (exp.isAuthorizationRequired()) {
                lastError = null;

                scheduleUpdate(MSG_GET_SERVER_DATA);
                return;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        // Reached after success and after non-authorization errors, so polling continues with the
        // current backoff delay.
        scheduleUpdate(MSG_UPDATE);
    }
}
