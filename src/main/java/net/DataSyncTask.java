package net;

import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import api.ApiRequests;
import settings.AppSettings;

/**
 * The daily sync: reloads the signed-in user's data from the API and records when it ran.
 */
public class DataSyncTask {
    public void call() throws ExceptionWithErrorCode {
        ApiRequests.getInstance().loadData();
        AppSettings.setLastSyncTime(System.currentTimeMillis());
    }
}
