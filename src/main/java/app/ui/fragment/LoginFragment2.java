/*
 * Login screen that signs the user in through VKSdk and then opens the main screen. The sign-in
 * button calls VKSdk.login with AuthScope.SCOPE, and the result reaches onActivityResult, which
 * passes it to VKSdk.onActivityResult. On a token, the user id is stored in ApiRequests, VKSdk and
 * AppSettings, the loading view is shown, and a user load is started. Its tag is kept in
 * pendingTag, and onTaggedResult opens the main screen and finishes the activity only for a result
 * with that tag. API failures and errors hide the loading view again. Below the button, terms and
 * privacy links are built with LinkSpanBuilder.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import api.ApiRequests;
import api.IntentFactory;
import app.dialog.DialogListener;
import net.ApiRequest;
import settings.AppSettings;
import util.Analytics;
import util.AuthScope;
import util.LinkSpanBuilder;

public class LoginFragment2 extends ApiBaseFragment
         implements DialogListener
{
  /**
   * Request code for the show-all-apps screen. onActivityResult checks it before handing any other
   * result to VKSdk.
   */
  private static final int REQ_SHOW_ALL_APPS = 100;
  /**
   * Null until a token arrives, so tagged results that come before the user load never match it.
   */
  private String pendingTag;
  private View loadingView;
  private TextView privacyText;

  public static LoginFragment2 newInstance() {
    LoginFragment2 fragment = new LoginFragment2();

    Bundle args = new Bundle();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_login, container, false);

    View signBtn = rootView.findViewById(R.id.sign_in_button);
    signBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startLogin();
      }
    });

    privacyText = (TextView) rootView.findViewById(R.id.text_privacy);
    loadingView = rootView.findViewById(R.id.loading);

    // Terms text with clickable links
    LinkSpanBuilder lsb = new LinkSpanBuilder(
            TheApp.getContext().getResources().getColor(R.color.link_color),
            TheApp.getContext().getResources().getColor(R.color.link_color_pressed),
            true);
    // Parts are appended in order, plain text alternating with clickable links: terms1, the terms
    // link, terms3, then the privacy link.
    lsb.appendText(TheApp.getContext().getString(R.string.label_login_terms1));
    lsb.appendLink(TheApp.getContext().getString(R.string.label_login_terms2),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                startActivity(IntentFactory.createTermsIntent());
              }
            });
    lsb.appendText(TheApp.getContext().getString(R.string.label_login_terms3));
    lsb.appendLink(TheApp.getContext().getString(R.string.label_login_terms4),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                startActivity(IntentFactory.createPrivacyPolicyIntent());
              }
            });
    // The plain parts use the link color too, so the whole sentence has one base color.
    privacyText.setTextColor(
            TheApp.getContext().getResources().getColor(R.color.link_color));
    lsb.applyTo(privacyText);

    return rootView;
  }

  private void startLogin() {
    // The login result is handled in onActivityResult below.
    VKSdk.login(this, false, AuthScope.SCOPE);
  }

  private void onPermissionsGranted() {
    startLogin();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    // Only request code 1 is handled. Both branches go on to startLogin, and the denied branch
    // first shows a short toast.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // permission was granted, yay!
          onPermissionsGranted();
        } else {

          // Permission denied: tell the user, then continue anyway.
          Toast.makeText(getActivity(), R.string.error_permissions, Toast.LENGTH_SHORT).show();
          onPermissionsGranted();
        }
        return;
      }
    }
  }

  @Override
  public void onCancel2(int requestCode, Object tag) {
  }

  @Override
  public void onApiFailure(String requestTag, ExceptionWithErrorCode exception, ApiRequest<?> request) {
    super.onApiFailure(requestTag, exception, request);

    // Posted so the view change runs on the UI thread, whatever thread delivered the callback.
    loadingView.post(new Runnable() {
      @Override
      public void run() {
        loadingView.setVisibility(View.GONE);
      }
    });
  }

  @Override
  public void onApiError(String requestTag, ExceptionWithErrorCode exception, ApiRequest<?> request) {
    super.onApiError(requestTag, exception, request);

    loadingView.post(new Runnable() {
      @Override
      public void run() {
        loadingView.setVisibility(View.GONE);
      }
    });
  }

  @Override
  public void onTaggedResult(String requestTag, Object result) {
    // Only the user load started after login leads to the main screen. The null check covers a
    // fragment that is no longer attached when the result arrives.
    if (TextUtils.equals(pendingTag, requestTag)) {
      Activity activity = getActivity();
      if (activity != null) {
        startActivity(IntentFactory.createMainIntent());
        activity.finish();
      }
    }
  }

  @Override
  public void onConfirm(int requestCode, Object tag) {
    // For request code 0, tag must be an Integer count. A count above zero opens the show-all-apps
    // screen for a result, while zero or less starts login again directly.
    switch (requestCode) {
      case 0:
        int count = (Integer) tag;
        if (count > 0) {
          Intent intent = IntentFactory.createShowAllAppsIntent(true);
          startActivityForResult(intent, REQ_SHOW_ALL_APPS);
        } else {
          VKSdk.login(this, false, AuthScope.SCOPE);
        }
        break;
      default:
        // the other dialogs (the captcha of a request) get the base handling
        super.onConfirm(requestCode, tag);
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // An OK result from the show-all-apps screen ends the activity without VKSdk. Any other
    // result, including a cancelled one from that screen, falls through to VKSdk.
    if (requestCode == REQ_SHOW_ALL_APPS) {
      if (resultCode == Activity.RESULT_OK) {
        finishActivity();

        return;
      }
    }

    VKSdk.onActivityResult(requestCode, resultCode, intent, new VKCallback<VKAccessToken>() {
      @Override
      public void onResult(VKAccessToken res) {
        if (res != null) {
          loadingView.post(new Runnable() {
            @Override
            public void run() {
              loadingView.setVisibility(View.VISIBLE);
            }
          });

          // The same user id goes to ApiRequests, VKSdk and AppSettings before the load starts.
          ApiRequests.getInstance().setCurrentUserId(res.userId);

          VKSdk.setCurrentUserId(res.userId);

          AppSettings.setUserId(res.userId, false);

          Analytics.logEvent("login", "web");

          // LoginFragment2.this is needed because inside the anonymous callback "this" is the
          // VKCallback. The returned tag is matched later in onTaggedResult.
          pendingTag = ApiRequests.loadUser(res.userId, true, LoginFragment2.this.commandReceiver);
        } else {
          // A callback with a null token is reported with the generic unknown-error message.
          showNotification(TheApp.getContext().getString(R.string.title_error),
              TheApp.getContext().getString(R.string.error_message_unknown));
        }
      }

      @Override
      public void onError(VKError error) {
        // -102: login cancelled by the user
        if (error != null && error.errorCode != -102) {
          // Message order: the API error's text if present, then the SDK error's text, then the
          // generic unknown-error string.
          String message = TheApp.getContext().getString(R.string.error_message_unknown);
          if (error.apiError != null && !TextUtils.isEmpty(error.apiError.errorMessage)) {
            message = error.apiError.errorMessage;
          } else if (!TextUtils.isEmpty(error.errorMessage)) {
            message = error.errorMessage;
          }

          showNotification(TheApp.getContext().getString(R.string.title_error), message);
        }
      }
    });
  }
}
