/*
 * Splash screen that runs startup work off the main thread and then routes to the next screen.
 * onCreate starts LoadTask on a private single-thread executor. The background step sets up Remote
 * Config, may run a daily sync, updates settings and loads data when the cache is empty.
 * onPostExecute opens the main, account or login screen and finishes. Failures open an error
 * screen with request code 0, whose return closes this activity; onDestroy cancels the task and
 * shuts down the executor.
 */
package com.welvevik.vkfree.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.network.NetworkUtils;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.StringUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import api.ApiRequests;
import api.IntentFactory;
import app.dialog.DialogListener;
import net.DataSyncTask;
import remote.RemoteSettings;
import settings.AppSettings;
import tasks.CompletionCallback;
import util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StartupActivity extends Activity implements DialogListener{
    /**
     * LoadTask runs here, and this executor is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private LoadTask loadTask;

    private class LoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Read in the background and used in onPostExecute to pick between the main and account
         * intents.
         */
        private String accountId;

        @Override
        protected Boolean doInBackground(Void... params) {
            long start = System.currentTimeMillis();

            // True when a session is active; onPostExecute opens the main or account screen for
            // true and the login screen for false.
            boolean needLogin = ApiRequests.getInstance().hasActiveSession();

            accountId = AppSettings.getAccountId();

            // pre-configure Remote Config
            try {
                final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

                config.setDefaultsAsync(StringUtils.getRemoteConfigDefaults());

                RemoteSettings configSettings = new RemoteSettings.Builder()
                        .setFetchInterval(3600L)
                        .build();

                config.setConfigSettingsAsync(configSettings);

                // fetchAndActivate is asynchronous and its listener does nothing, so startup never
                // waits for it. Any exception during this setup is swallowed.
                config.fetchAndActivate().addOnCompleteListener(new CompletionCallback<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                    }
                });
            } catch (Exception e) {
                // eat it
            }

            // diff is the number of milliseconds since the last sync, and 24 * 3600 * 1000 is
            // 86,400,000, one day. For example, a sync 25 hours ago gives 90,000,000, so the sync
            // runs when sync mode is 0 and a session is active.
            long diff = start - AppSettings.getLastSyncTime();
            if (AppSettings.getSyncMode() == 0 && ApiRequests.getInstance().hasActiveSession() && diff >= 24 * 3600 * 1000) {
                try {
                    // The sync runs on this background thread before launch continues; its error
                    // is only printed.
                    new DataSyncTask().call();
                } catch (ExceptionWithErrorCode exceptionWithErrorCode) {
                    exceptionWithErrorCode.printStackTrace();
                }
            }

            // These settings updates run on every launch that reaches this point.
            AppSettings.updateLaunchCount();
            AppSettings.updateLastLaunchTime();
            AppSettings.checkAppVersion();
            AppSettings.checkDefaults();
            AppSettings.migrateSettings();
            AppSettings.resetSessionFlags();
            AppSettings.resetSessionState();

            ApiRequests api = ApiRequests.getInstance();
            // Data is loaded only for a signed-in user with an empty cache. With no network an
            // error screen opens and null is returned, so onPostExecute does nothing and
            // onActivityResult later finishes.
            if (api.getCurrentUser() != null && api.getCachedData().size() == 0) {
                if (NetworkUtils.getNetworkStatus(TheApp.getContext()) == NetworkUtils.NetworkStatus.NO_NETWORK) {
                    startActivityForResult(IntentFactory.createErrorIntent(TheApp.getContext().getString(R.string.title_error), TheApp.getContext().getString(R.string.label_error_no_connection)), 0);
                    return null;
                }

                try {
                    ApiRequests.getInstance().loadData();
                } catch (ExceptionWithErrorCode exceptionWithErrorCode) {
                    // API error code 1 is shown as a no-connection message, and other coded errors
                    // get the exception screen. Any other exception is recorded to Crashlytics and
                    // shown as a database error.
                    if (exceptionWithErrorCode.getApiErrorCode() == 1) {
                        startActivityForResult(IntentFactory.createErrorIntent(TheApp.getContext().getString(R.string.title_error), TheApp.getContext().getString(R.string.label_error_no_connection)), 0);
                    } else {
                        startActivityForResult(IntentFactory.createExceptionIntent(exceptionWithErrorCode), 0);
                    }

                    return null;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    startActivityForResult(IntentFactory.createErrorIntent(TheApp.getContext().getString(R.string.title_error), TheApp.getContext().getString(R.string.label_database_error)), 0);
                    return null;
                }
            }

            Logger.log(128, "start time =  " + (System.currentTimeMillis() - start));
            // a cancelled task doesn't open the next screen
            if (isCancelled()) {
                return null;
            }

            return needLogin;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Null means an error screen was opened or the task was cancelled; onActivityResult or
            // onDestroy handles this activity instead.
            if (result == null) {
                return;
            }

            if (result) {
                Intent mainIntent;
                // An empty or null account id leads to the main intent; otherwise the account
                // intent is used.
                if (TextUtils.isEmpty(accountId)) {
                    mainIntent = IntentFactory.createMainIntent();
                } else {
                    mainIntent = IntentFactory.createAccountIntent();
                }
                // A widget launch passes its action and widget type extra (default 1) on to the
                // next screen.
                if (TextUtils.equals(getIntent().getAction(), "com.atmotube.app.service.ACTION_WIDGET")) {
                    mainIntent.setAction("com.atmotube.app.service.ACTION_WIDGET");
                    mainIntent.putExtra("com.atmotube.app.service.ACTION_WIDGET_TYPE",
                            getIntent().getIntExtra("com.atmotube.app.service.ACTION_WIDGET_TYPE", 1));
                }
                startActivity(mainIntent);
            } else {
                startActivity(IntentFactory.createLoginIntent());
            }

            // The splash closes so it does not stay under the next screen.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is used for every error screen LoadTask opens, so returning from any of
        // them closes this activity whatever the result code.
        if (requestCode == 0) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logCreate(getClass());

        // Any Throwable from inflating the layout switches to the fallback splash theme and
        // inflates once more; a second failure is not caught.
        try {
            setContentView(R.layout.activity_startup);
        } catch (Throwable oom) {
            setTheme(R.style.AppThemeSplashOOM);
            setContentView(R.layout.activity_startup);
        }

        loadTask = new LoadTask();
        loadTask.executeOnExecutor(executor);
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            // cancel(true) may interrupt the background work, and the isCancelled check then
            // returns null so no next screen opens.
            loadTask.cancel(true);
        }
        executor.shutdown();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Logger.logStart(getClass());
    }

    @Override
    public void onConfirm(int requestCode, Object param) {
        // Confirming any dialog closes the splash.
        finish();
    }

    @Override
    public void onCancel2(int requestCode, Object param) {
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A null intent is replaced with an empty Intent before it is passed to the platform.
        super.startActivityForResult(intent == null ? new Intent() : intent, requestCode);
    }
}
