/*
 * Base for account screens: it shows confirmation dialogs for logging out or switching accounts,
 * and LogoutTask2 carries out the logout itself. The dialogs report back through DialogListener.
 * Logout uses request id 1 and switching uses 2, and both carry the user id as a string, so a
 * subclass's onConfirm decides what happens next. LogoutTask2 shows loading in onPreExecute, then
 * in the background unregisters push and logs the user out. It also clears that user's stored data
 * there. In onPostExecute it either finishes the activity and restarts the app, or calls
 * onLogoutFinished.
 */
package app.ui.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import api.ApiRequests;
import app.dialog.DialogListener;
import app.dialog.MessageDialog;
import com.welvevik.vkfree.net.PushUnregisterRequest;
import settings.AppSettings;
import com.welvevik.vkfree.storage.manager.AudioStorage;
import com.welvevik.vkfree.storage.manager.ConversationStorage;
import com.welvevik.vkfree.storage.manager.DialogStorage;
import com.welvevik.vkfree.storage.manager.DocumentStorage;
import com.welvevik.vkfree.storage.manager.GroupStorage;
import com.welvevik.vkfree.storage.manager.NewsStorage;
import com.welvevik.vkfree.storage.manager.PhotoStorage;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiUserFull;

import java.util.ArrayList;

abstract class BaseAccountFragment extends AttachmentsFragment implements DialogListener {
    /**
     * Hook called after a logout that left another account current and did not finish the
     * activity; it does nothing by default.
     */
    protected void onLogoutFinished() {
    }

    protected void showLogoutDialog(int uid) {
        // Request id 1 is what onConfirm implementations check to start a logout, and the uid
        // travels as the dialog's data string.
        DialogFragment dialog = MessageDialog.newInstanceFull(1,
                0,
                TheApp.getContext().getString(R.string.label_warning),
                TheApp.getContext().getString(R.string.label_logout_warning),
                TheApp.getContext().getString(R.string.label_yes),
                true,
                String.valueOf(uid),
                0,
                TheApp.getContext().getString(R.string.label_no));
        dialog.setCancelable(true);
        showDialog(dialog, "logout_dialog");
    }

    protected void showSwitchDialog(int uid) {
        // Request id 2 marks the switch confirmation, distinct from logout's 1, so a single
        // onConfirm can tell the two apart.
        DialogFragment dialog = MessageDialog.newInstanceFull(2,
                0,
                TheApp.getContext().getString(R.string.label_warning),
                TheApp.getContext().getString(R.string.label_switch_warning),
                TheApp.getContext().getString(R.string.label_yes),
                true,
                String.valueOf(uid),
                0,
                TheApp.getContext().getString(R.string.label_no));
        dialog.setCancelable(true);
        showDialog(dialog, "switch_dialog");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Logs out one account off the main thread. A true result means the last account was removed
     * and app settings were wiped; false means another account became current.
     */
    protected class LogoutTask2 extends AsyncTask<Void, Void, Boolean> {
        private int userId;
        private boolean finishActivity;
        private String pushToken;
        /**
         * Guards pushToken and is the monitor the background thread waits on until a token
         * listener signals it.
         */
        private final Object lock = new Object();

        public LogoutTask2(int userId, boolean finishActivity) {
            this.userId = userId;
            this.finishActivity = finishActivity;
        }

        /**
         * Stores the token only when the task succeeded; a failed result leaves pushToken null.
         * Either way it wakes the waiting background thread.
         */
        private void onTokenTask(Task task) {
            synchronized (lock) {
                if (task.isSuccessful()) {
                    try {
                        pushToken = (String) task.getResult();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                lock.notify();
            }
        }

        /**
         * Only wakes the waiter, so logout goes on without a token.
         */
        private void onTokenFailure(Exception e) {
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Read before any clearing, so the count still includes the account being logged out.
            final ArrayList<VKApiUserFull> users = ApiRequests.getInstance().getUsers();

            // The token arrives asynchronously; its listeners set pushToken and notify lock from
            // another thread.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener((t) -> onTokenTask(t))
                    .addOnFailureListener((e) -> onTokenFailure(e));

            try {
                // Waits at most 3000 ms, and skips waiting if the token already arrived, so the
                // token lookup delays logout by three seconds at most.
                synchronized (lock) {
                    if (pushToken == null) {
                        lock.wait(3000L);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                // Without a token, or if the unregister request fails, logout still continues.
                if (!TextUtils.isEmpty(pushToken)) {
                    PushUnregisterRequest request = new PushUnregisterRequest(pushToken);
                    request.call();
                }
            } catch (ExceptionWithErrorCode ignored) {
            }

            // This user's local data is dropped in both cases, whichever branch follows.
            VKSdk.logout(String.valueOf(userId));
            DialogStorage.clearUser(userId);
            PhotoStorage.clearUser(userId);
            ConversationStorage.clearUser(userId);
            NewsStorage.clearUser(userId);
            GroupStorage.clearUser(userId);
            DocumentStorage.clearUser(userId);
            AudioStorage.clearUser(userId);

            // Example: with accounts A and B, logging out A removes A, makes B current and returns
            // false; with only A, settings and all dialogs are cleared and true is returned.
            if (users.size() <= 1) {
                // last user - clear settings
                AppSettings.clear();
                DialogStorage.clearAll();
                ApiRequests.getInstance().clear();
                return true;
            } else {
                // remove logged out user from list and log in as next user
                for (VKApiUserFull user : users) {
                    if (user.getId() == userId) {
                        // The break right after remove stops the loop from iterating a list that
                        // was just changed, which would throw ConcurrentModificationException.
                        users.remove(user);
                        break;
                    }
                }

                // The first remaining account becomes current and the API layer is reinitialised
                // for it.
                VKApiUserFull user = users.get(0);
                ApiRequests.getInstance().setCurrentUserId(String.valueOf(user.id));
                ApiRequests.reinitialize(false, false, null);

                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Stops the loading state started in onPreExecute.
            setLoading(false);

            Activity activity = getActivity();
            // A detached fragment has no activity, so nothing is finished or restarted then.
            if (activity != null) {
                if (finishActivity || result) {
                    activity.finish();
                } else {
                    onLogoutFinished();
                }

                // The app restarts only after the last account is gone, since settings were
                // cleared.
                if (result) {
                    TheApp.restart(activity);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }
}
