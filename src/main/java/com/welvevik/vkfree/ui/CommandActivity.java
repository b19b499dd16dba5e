/*
 * Connects a screen to the command service. onCreate creates a result receiver bound to the
 * application and CommandService and registers this activity as its callback, and onDestroy
 * destroys it. Results, messages, errors and failures from commands all go to ResultHelper, and
 * errors and failures are also given this activity.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.os.Handler;

import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.commands.CommandService;
import com.welvevik.vkfree.utils.DetachableCommandResultReceiver;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.welvevik.vkfree.utils.ResultHelper;

import net.ApiRequest;

public abstract class CommandActivity extends BaseActivity implements DetachableCommandResultReceiver.ReceiverCallback {

    protected DetachableCommandResultReceiver commandReceiver;

    @Override
    public void showMessage(String p_message)
    {
        ResultHelper.handleMessage(p_message);
    }

    @Override
    public void onRequestError(String p_action, ExceptionWithErrorCode p_exception, ApiRequest<?> p_data)
    {
        ResultHelper.handleError(this, p_action, p_exception, p_data);
    }

    @Override
    public void onRequestFailed(String p_action, ExceptionWithErrorCode p_exception, ApiRequest<?> p_data)
    {
        ResultHelper.handleFailure(this, p_action, p_exception, p_data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The Handler is created on the thread running onCreate, so receiver callbacks are posted
        // to that thread. The receiver holds the application object, not the activity.
        commandReceiver = new DetachableCommandResultReceiver(TheApp.getInstance(), CommandService.class, new Handler());
        commandReceiver.setReceiver(this);
    }

    @Override
    public void onDestroy()
    {
        // The receiver is released before super.onDestroy runs.
        if (commandReceiver != null) {
            commandReceiver.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void showResult(String p_action, Object p_data)
    {
        ResultHelper.handleResult(p_action, p_data);
    }
}
