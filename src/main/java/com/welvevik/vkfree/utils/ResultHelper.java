package com.welvevik.vkfree.utils;

import android.app.Activity;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.welvevik.vkfree.TheApp;

import api.IntentFactory;
import app.dialog.CaptchaDialog;
import net.ApiRequest;
import util.Logger;

/**
 * What a screen does with a request's outcome that it does not handle itself: messages become
 * toasts, a captcha asks the user, a lost authorization goes back to sign-in, and other errors
 * are shown.
 */
public class ResultHelper {
    /** The dialog id screens recognise as the captcha's answer. */
    public static final int CAPTCHA_DIALOG_ID = 5632;

    /** A result no screen took; it is only logged. */
    public static void handleResult(String command, Object result) {
        Logger.debug(128, "unhandled result of ", command, ": ", result);
    }

    public static void handleMessage(String message) {
        Toast.makeText(TheApp.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void handleError(FragmentActivity activity, String command, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        handleFailure(activity, command, ex, request);
    }

    public static void handleFailure(FragmentActivity activity, String command, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        if (activity == null || activity.isFinishing() || ex == null) {
            return;
        }
        // API error 14: captcha needed; the answer re-runs the request under the same tag
        if (ex.isApiError() && ex.getApiErrorCode() == 14 && ex.getCaptcha() != null && request != null) {
            CaptchaDialog.newInstance(CAPTCHA_DIALOG_ID, ex.getCaptcha(), command, request)
                    .show(activity.getSupportFragmentManager(), "captcha_dialog");
            return;
        }
        if (ex.isAuthorizationRequired()) {
            TheApp.redirectToLogin(activity);
            return;
        }
        activity.startActivity(IntentFactory.createExceptionIntent(ex));
    }
}
