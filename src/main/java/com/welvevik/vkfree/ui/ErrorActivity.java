/*
 * Shows an error as a non-cancelable message dialog and turns error objects into a title and
 * message pair. onCreate takes the title and message from intent extras, with a generic error
 * title when none is given. When no message is given but a serialized ExceptionWithErrorCode is,
 * both are replaced with the result of buildErrorMessage. buildErrorMessage picks texts by the
 * error's type, and for type 16 also by its API error code through a static table of string
 * resources.
 */
package com.welvevik.vkfree.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.fragment.app.DialogFragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import java.util.HashMap;

import app.dialog.MessageDialog;

import app.ui.fragment.BaseFragment;

public class ErrorActivity extends BaseActivity {

    /**
     * API error codes mapped to message string resources. The table is consulted only for error
     * type 16, and codes not listed fall to the generic branch.
     */
    private static HashMap<Integer, Integer> errorMessageIds = new HashMap<>();

    static {
        errorMessageIds.put(5, R.string.label_vk_error_5);
        errorMessageIds.put(6, R.string.label_vk_error_6);
        errorMessageIds.put(7, R.string.label_vk_error_7);
        errorMessageIds.put(8, R.string.label_vk_error_8);
        errorMessageIds.put(9, R.string.label_vk_error_9);
        errorMessageIds.put(10, R.string.label_vk_error_10);
        errorMessageIds.put(15, R.string.label_vk_error_15);
        errorMessageIds.put(100, R.string.label_vk_error_100);
        errorMessageIds.put(113, R.string.label_vk_error_113);
        errorMessageIds.put(200, R.string.label_vk_error_200);
        errorMessageIds.put(201, R.string.label_vk_error_201);
        errorMessageIds.put(203, R.string.label_vk_error_203);
        errorMessageIds.put(300, R.string.label_vk_error_300);
        errorMessageIds.put(30, R.string.label_profile_user_private);
    }

    private String title;
    private String message;
    private ExceptionWithErrorCode error;

    @Override
    protected BaseFragment createContentHandler() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Made transparent so the status bar does not draw its own color behind the dialog.
        themeManager.setStatusBarColor(TheApp.getAppContext().getResources().getColor(R.color.transparent));

        Intent i = getIntent();

        title = i.getStringExtra("arg.EXTRA_TITLE");
        if (TextUtils.isEmpty(title)) {
            title = TheApp.getAppContext().getString(R.string.label_notification_title_error);
        }

        message = i.getStringExtra("arg.EXTRA_MESSAGE");
        error = (ExceptionWithErrorCode) i.getSerializableExtra("arg.EXTRA_ERROR");

        // An explicit message wins: the error is used only when the message extra is null, even an
        // empty one counts. In that case the error-derived title also overrides any title from the
        // extras.
        if (message == null && error != null) {
            Pair<String, String> data = buildErrorMessage(error);
            title = data.first;
            message = data.second;
        }

        if (savedInstanceState == null) {
            DialogFragment f = MessageDialog.newInstance(0, 0, title, message);
            // Non-cancelable, so back presses and outside taps do not dismiss the error.
            f.setCancelable(false);

            showDialog(f, "ErrorDialogFragment");
        }
    }

    /**
     * Returns two empty strings for a null error. Example: type 16 with code 6 gives a title
     * formatted from error_message_code with 6 and the label_vk_error_6 text. Type 16 with code 42
     * is not in the table, so it falls to the last branch: the unknown-error text, the formatted
     * code and, if present, the error's own message, on separate lines.
     */
    public static Pair<String, String> buildErrorMessage(ExceptionWithErrorCode error) {
        Context ctx = TheApp.getAppContext();

        StringBuilder title = new StringBuilder();
        StringBuilder message = new StringBuilder();

        if (error != null) {
            int errCode = error.getApiErrorCode();
            int errType = error.getErrorType();

            if (errType == 1) {
                title.append(ctx.getString(R.string.error_title_connection_error));
                message.append(ctx.getString(R.string.error_message_connection_error));
            } else if (errType == 3) {
                title.append(ctx.getString(R.string.label_notification_title_error));
                message.append(ctx.getString(R.string.error_upload_file_size_limit));
            } else if (errType == 12) {
                title.append(ctx.getString(R.string.label_notification_title_error));
                message.append(error.getErrorMessage());
            } else if (errType == 16 && errorMessageIds.containsKey(errCode)) {
                // error_message_code is a format string whose argument is the API error code.
                title.append(String.format(ctx.getString(R.string.error_message_code), error.getApiErrorCode()));

                Integer resId = errorMessageIds.get(errCode);
                if (resId != null) {
                    message.append(TheApp.getAppContext().getString(resId));
                } else {
                    message.append(error.getErrorMessage());
                }
            } else {
                title.append(ctx.getString(R.string.label_notification_title_error));

                message.append(ctx.getString(R.string.error_message_unknown));
                message.append('\n');
                message.append(String.format(ctx.getString(R.string.error_message_code), error.getApiErrorCode()));
                // A null error message is left out instead of being appended as the text null.
                if (error.getErrorMessage() != null) {
                    message.append('\n');
                    message.append(error.getErrorMessage());
                }
            }
        }

        return new Pair<>(title.toString(), message.toString());
    }

}
