package sync;

import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import net.ApiRequest;
import settings.AppSettings;
import util.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the account online while the "forever online" setting is on: marks it online
 * (account.setOnline) at once and again every few minutes, the API's online mark lasting about
 * five minutes. update applies the setting as it is now.
 */
public class SyncHelper {
    private static final long PERIOD_MINUTES = 4;

    private static final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "forever-online");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private static ScheduledFuture<?> task;

    /** Starts or stops keeping the account online, after the setting. */
    public static synchronized void update() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        if (AppSettings.isForeverOnline()) {
            task = executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    setOnline();
                }
            }, 0, PERIOD_MINUTES, TimeUnit.MINUTES);
        }
    }

    private static void setOnline() {
        if (!AppSettings.isForeverOnline()) {
            return;
        }
        try {
            new ApiRequest<Object>("account.setOnline", null, null).call();
        } catch (ExceptionWithErrorCode | RuntimeException e) {
            // the next round tries again
            Logger.exception(32, e);
        }
    }
}
