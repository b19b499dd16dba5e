/*
 * Signs a user in either through the VK SDK login or through a direct username and password
 * request. The SDK login starts as soon as the activity is created and again from the button that
 * calls VKSdk.login. Both paths store the user id in ApiRequests, VKSdk and AppSettings and then
 * call loadUser. When that load's result arrives, the activity finishes with RESULT_OK, first
 * opening the main screen when it was started from launch. A direct attempt can come back needing
 * a captcha, answered through dialog 5632 and retried in onConfirm, or validation, whose result
 * goes through onActivityResult to tokenCallback.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.inapp.auth.AuthData;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKOpenAuthActivity;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.VKError;

import api.ApiRequests;
import api.IntentFactory;
import app.dialog.CaptchaDialog;
import app.dialog.DialogListener;
import net.ApiRequest;
import settings.AppSettings;
import util.Analytics;
import util.AuthScope;

public class LoginFragment extends BaseFragment implements DialogListener {
    private View loadingView;
    private EditText usernameEdit;
    private EditText passwordEdit;
    /**
     * Read from the "start" argument in onActivityCreated, defaulting to true when absent; decides
     * whether the main screen is opened before finishing.
     */
    private boolean startedFromLaunch;
    /**
     * Id of the loadUser request; a result matching it ends the login.
     */
    private String loginRequestId;
    /**
     * Replaced by every direct attempt, captcha retries included, so only the newest attempt's
     * result is acted on.
     */
    private String directAuthRequestId;

    /**
     * Receives tokens from both the SDK login and the validation screen. A token continues into
     * handleLoginToken, a null one just hides the loading view, and an error closes the activity
     * through finishActivity.
     */
    private VKCallback<VKAccessToken> tokenCallback = new VKCallback<VKAccessToken>() {
        @Override
        public void onResult(final VKAccessToken vkAccessToken) {
            if (vkAccessToken != null) {
                handleLoginToken(vkAccessToken);
            } else {
                setLoading(false);
            }
        }

        @Override
        public void onError(final VKError vkError) {
            finishActivity();
        }
    };

    public static LoginFragment newInstance(final boolean startedFromLaunch) {
        LoginFragment f = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean("start", startedFromLaunch);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_login_direct, container, false);
        loadingView = rootView.findViewById(R.id.loading);

        usernameEdit = (EditText) rootView.findViewById(R.id.edit_username);
        passwordEdit = (EditText) rootView.findViewById(R.id.edit_password);
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());

        rootView.findViewById(R.id.btn_web_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Loading is shown before the SDK login and cleared by tokenCallback or, if the
                // result is not consumed, by onActivityResult.
                setLoading(true);
                VKSdk.login(LoginFragment.this, true, AuthScope.SCOPE);
            }
        });
        rootView.findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Analytics.logEvent("register");

                Intent intent = IntentFactory.createWebIntent(getActivity(),
                        TheApp.getContext().getString(R.string.btn_register),
                        "https://m.vk.ru/join",
                        getStatusColor());
                // createWebIntent may give null, in which case nothing is started.
                if (intent != null) {
                    // Only the registration page gets these two extras; the password restore page
                    // below opens without them.
                    intent.putExtra("arg.EXTRA_CLEAR_COOKIE", true);
                    intent.putExtra("arg.EXTRA_NO_LOGIN", true);
                    startActivity(intent);
                }
            }
        });
        rootView.findViewById(R.id.btn_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = IntentFactory.createWebIntent(getActivity(),
                        TheApp.getContext().getString(R.string.label_password_restore_title),
                        "https://m.vk.ru/restore",
                        getStatusColor());
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String username = usernameEdit.getText().toString();
                String password = passwordEdit.getText().toString();

                setLoading(true);
                // The first attempt carries no captcha sid or answer; onConfirm repeats the
                // request with them.
                directAuthRequestId = ApiRequests.requestDirectLogin(username, password, null, null, commandReceiver);
            }
        });
        return rootView;
    }

    @Override
    public void onCancel2(final int dialogId, final Object param) {
        // Cancelling the captcha dialog only hides loading; the user has to press sign in again.
        if (dialogId == 5632) {
            setLoading(false);
        }
    }

    @Override
    public void onRequestError(final String requestId, final ExceptionWithErrorCode exception, final ApiRequest<?> req) {
        super.onRequestError(requestId, exception, req);

        // Any error clears loading, whether it came from a direct attempt or from loadUser.
        setLoading(false);
    }

    @Override
    public void onRequestFailed(final String requestId, final ExceptionWithErrorCode exception, final ApiRequest<?> req) {
        super.onRequestFailed(requestId, exception, req);

        setLoading(false);
    }

    @Override
    public void showResult(final String requestId, final Object data) {
        final Activity activity = getActivity();
        // Without an attached activity the result is dropped and loading stays as it is.
        if (activity != null) {
            if (TextUtils.equals(loginRequestId, requestId)) {
                // When opened from launch, the main screen is started before finishing; otherwise
                // the caller receives RESULT_OK.
                if (startedFromLaunch) {
                    startActivity(IntentFactory.createMainIntent());
                }

                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else if (TextUtils.equals(directAuthRequestId, requestId)) {
                AuthData authData = (AuthData) data;
                // A non-empty token means success. The token is saved for the SDK and the user id
                // is set in the same three places as handleLoginToken. loadUser's result then
                // arrives in the branch above.
                if (!TextUtils.isEmpty(authData.accessToken)) {
                    VKSdk.saveTokenToSharedPreferences(VKAccessToken.createToken(authData.accessToken, authData.userId));
                    ApiRequests.getInstance().setCurrentUserId(authData.userId);
                    VKSdk.setCurrentUserId(authData.userId);
                    AppSettings.setUserId(authData.userId, false);

                    Analytics.logEvent("login", "direct");
                    loginRequestId = ApiRequests.loadUser(authData.userId, true, commandReceiver);
                } else if (TextUtils.equals(authData.error, "need_captcha")) {
                    // Dialog id 5632 is what onCancel2 and onConfirm check to route the captcha
                    // answer back.
                    final DialogFragment f = CaptchaDialog.newInstanceSimple(5632, authData.captchaSid, authData.captchaImg);
                    f.setCancelable(true);
                    showDialog(f, "captcha_dialog");
                } else if (TextUtils.equals(authData.error, "need_validation")) {
                    final Intent i = VKOpenAuthActivity.createIntent(TheApp.getContext());
                    i.putExtra("extra-validation-url", authData.validationUrl);
                    // Using the SDK's validation outer code as request code makes onActivityResult
                    // pass the result to processActivityResult.
                    startActivityForResult(i, VKServiceActivity.VKServiceType.Validation.getOuterCode());
                } else {
                    // Any other error, including a null error field, hides loading and marks the
                    // password field; setError is posted onto the field's queue.
                    setLoading(false);
                    passwordEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            passwordEdit.setError(TheApp.getContext().getString(R.string.label_error_login));
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onConfirm(final int dialogId, final Object param) {
        if (dialogId == 5632) {
            // Username and password are read again, so edits made while the captcha was shown are
            // sent.
            CaptchaDialog.CaptchaData data = (CaptchaDialog.CaptchaData) param;

            String username = usernameEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            directAuthRequestId = ApiRequests.requestDirectLogin(username, password, data.sid, data.answer, commandReceiver);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        startedFromLaunch = getArguments().getBoolean("start", true);

        // The SDK login starts as soon as the activity exists; loading is cleared again if it
        // returns without a token.
        setLoading(true);
        VKSdk.login(this, true, AuthScope.SCOPE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean consumed;
        // Validation results go to processActivityResult and every other code to
        // VKSdk.onActivityResult. Both report whether they handled the result, and an unhandled
        // one hides loading.
        if (requestCode == VKServiceActivity.VKServiceType.Validation.getOuterCode()) {
            consumed = VKSdk.processActivityResult(resultCode, data, tokenCallback);
        } else {
            consumed = VKSdk.onActivityResult(requestCode, resultCode, data, tokenCallback);
        }
        if (!consumed) {
            setLoading(false);
        }
    }

    private void handleLoginToken(final VKAccessToken vkAccessToken) {
        setLoading(true);

        ApiRequests.getInstance().setCurrentUserId(vkAccessToken.userId);
        VKSdk.setCurrentUserId(vkAccessToken.userId);
        AppSettings.setUserId(vkAccessToken.userId, false);

        Analytics.logEvent("login", "web");
        // The load's id goes into loginRequestId, so its result finishes the login in showResult.
        loginRequestId = ApiRequests.loadUser(vkAccessToken.userId, true, commandReceiver);
    }

    @Override
    protected void setLoading(final boolean loading) {
        // View.post runs the change on the UI thread, so callbacks from other threads can call
        // this.
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }
}
