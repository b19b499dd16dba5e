/*
 * Hosts a WebView that opens a URL passed in the fragment arguments, optionally after clearing
 * cookies and putting back saved ones. newInstance packs the options into a Bundle;
 * onActivityCreated reads them, builds and configures the WebView and starts the load.
 * AuthWebViewClient saves session cookies as pages start, sorts load errors into types and sends
 * some URL schemes to outside apps. The options menu can reload the page or open the same URL in a
 * browser.
 */
package app.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;


import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import api.IntentFactory;
import graphics.IconLoader;
import settings.AppSettings;
import util.Logger;

public class WebAuthFragment extends BaseFragment {

	private WebView webView;

	private ViewGroup contentContainer;
	private ProgressBar progressBar;

	private String url;
	private boolean showOpenInBrowser;
	private boolean clearCookies;
	private boolean noLogin;

	/**
	 * Every key written here is read back in onActivityCreated under the same name. A rename must change both
	 * places.
	 */
	public static WebAuthFragment newInstance(String url, boolean hasRefresh, boolean hasOverview,
			boolean hasOpenAction, boolean clearCookie, boolean noLogin) {
		WebAuthFragment fragment = new WebAuthFragment();
		Bundle args = new Bundle();
		args.putString("arg.EXTRA_URL", url);
		args.putBoolean("arg.EXTRA_HAS_REFRESH", hasRefresh);
		args.putBoolean("arg.EXTRA_HAS_OVERVIEW", hasOverview);
		args.putBoolean("arg.EXTRA_HAS_OPEN_ACTION", hasOpenAction);
		args.putBoolean("arg.EXTRA_CLEAR_COOKIE", clearCookie);
		args.putBoolean("arg.EXTRA_NO_LOGIN", noLogin);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.refresh, menu);
		MenuItem iconRefresh = menu.findItem(R.id.action_refresh);
		iconRefresh.setIcon(IconLoader.getDrawable(TheApp.getAppContext(),
				R.drawable.ic_bar_refresh_svg));

		MenuItem openInBrowser = menu.findItem(R.id.action_open_in_browser);
		if (showOpenInBrowser) {
			// When the browser action is shown, refresh moves to the overflow menu; otherwise the
			// browser item keeps the visibility set in the menu resource.
			iconRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			openInBrowser.setVisible(true);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.trace(32);
		View view = inflater.inflate(R.layout.fragment_web_auth, container, false);
		contentContainer = view.findViewById(R.id.auth_root);
		progressBar = view.findViewById(R.id.progress);

		return view;
	}

	@Override
	public void onDestroy() {
		Logger.trace(32);

		if (webView != null) {
			webView.destroy();
			// Nulling the field makes the async cookie callback skip loading into a destroyed
			// view.
			webView = null;
		}

		super.onDestroy();
	}

	public boolean goBack() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	protected void setWebViewVisible(boolean visible) {
		if (webView != null) {
			webView.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (visible) {
				// Focus lets the page receive keyboard input in its fields.
				webView.requestFocus();
			}
		}
	}

	private void reloadPage() {
		if (webView != null) {
			webView.reload();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_refresh) {
			reloadPage();
			return true;
		} else if (itemId == R.id.action_open_in_browser) {
			Intent intent = IntentFactory.createBrowserIntent(url);
			if (intent != null) {
				startActivity(intent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.trace(32);
		super.onActivityCreated(savedInstanceState);
		// The menu appears only when the refresh flag is set, so the browser action depends on
		// that flag too.
		setHasOptionsMenu(getArguments().getBoolean("arg.EXTRA_HAS_REFRESH"));
		showOpenInBrowser = getArguments().getBoolean("arg.EXTRA_HAS_OPEN_ACTION");
		clearCookies = getArguments().getBoolean("arg.EXTRA_CLEAR_COOKIE");
		noLogin = getArguments().getBoolean("arg.EXTRA_NO_LOGIN");

		if (webView != null) {
			// A WebView left from an earlier call is destroyed before being replaced.
			webView.destroy();
		}
		webView = new WebView(getActivity());
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new AuthWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		boolean hasOverview = getArguments().getBoolean("arg.EXTRA_HAS_OVERVIEW");
		webView.getSettings().setLoadWithOverviewMode(hasOverview);
		webView.getSettings().setUseWideViewPort(hasOverview);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		contentContainer.addView(webView);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Progress callbacks can arrive while getActivity() returns null. The progress bar is not
				// touched in that case.
				if (getActivity() != null) {
					// Hidden once progress reaches 100.
					progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
					progressBar.setProgress(progress);
				}
			}
		});

		try {
			if (clearCookies) {
				// The callback runs asynchronously after every cookie is gone, and only then are
				// saved cookies put back and the page loaded.
				CookieSyncManager.createInstance(webView.getContext());
				CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
					@Override
					public void onReceiveValue(Boolean value) {
						if (webView != null) {
							setCookiesAndLoad();
						}
					}
				});

			} else {
				// The url field is set only inside this argument. Java evaluates it even if
				// nothing is logged, and the browser menu action reads the field, so removing the
				// log call would leave it null.
				Logger.debug(32, url = getArguments().getString("arg.EXTRA_URL"));
				webView.loadUrl(url);
			}
		}
		catch (Exception ignore) {
		}

		setWebViewVisible(true);
	}

	private void setCookiesAndLoad() {
		String cookieString;
		// With noLogin, the cookies stay cleared and the page loads without a session.
		if (noLogin) {
			cookieString = null;
		} else {
			cookieString = AppSettings.getCookies();
		}
		String[] cookies;
		if (cookieString != null && !cookieString.isEmpty()) {
			// For example, "a=1; b=2" splits into "a=1" and " b=2", and each part is set on the
			// four hosts below.
			cookies = cookieString.split(";");
		} else {
			cookies = null;
		}
		if (cookies != null) {
			for (String cookie : cookies) {
				CookieManager.getInstance().setCookie("https://vk.ru", cookie);
				CookieManager.getInstance().setCookie("https://m.vk.ru", cookie);
				CookieManager.getInstance().setCookie("https://login.vk.ru", cookie);
				CookieManager.getInstance().setCookie("https://queuev4.vk.ru", cookie);
			}
			// Flush writes the cookies to storage before the load begins.
			CookieManager.getInstance().flush();
		}
		Logger.debug(32, url = getArguments().getString("arg.EXTRA_URL"));
		webView.loadUrl(url);
	}

	private class AuthWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.debug(32, url);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.debug(32, url);

			String cookieStr = CookieManager.getInstance().getCookie(url);
			// Only cookie strings containing this name are stored, so pages without a session
			// leave the saved cookies unchanged.
			if (cookieStr != null && cookieStr.contains("remixsid")) {
				AppSettings.setCookies(cookieStr, false);
			}

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.error(32, errorCode, description, failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
			final ExceptionWithErrorCode exception = new ExceptionWithErrorCode();
			// Codes are grouped into three types: request, URL and authentication failures;
			// connectivity failures such as timeouts and host lookups; and everything else.
			switch (errorCode) {
			case WebViewClient.ERROR_TOO_MANY_REQUESTS:
			case WebViewClient.ERROR_FILE_NOT_FOUND:
			case WebViewClient.ERROR_FILE:
			case WebViewClient.ERROR_BAD_URL:
			case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
			case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
			case WebViewClient.ERROR_REDIRECT_LOOP:
			case WebViewClient.ERROR_PROXY_AUTHENTICATION:
			case WebViewClient.ERROR_AUTHENTICATION:
			case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
				exception.setErrorType(2);
				break;
			case WebViewClient.ERROR_TIMEOUT:
			case WebViewClient.ERROR_IO:
			case WebViewClient.ERROR_CONNECT:
			case WebViewClient.ERROR_HOST_LOOKUP:
				exception.setErrorType(1);
				break;
			default:
				exception.setErrorType(13);
				break;
			}
			exception.setErrorMessage(description);
			exception.setApiErrorCode(errorCode);
			exception.setUrl(failingUrl);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			Logger.debug(32, host, realm);
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			Logger.error(32, error);
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// These schemes go to an outside app through ACTION_VIEW; returning true keeps the
			// WebView from loading them.
			if (url.startsWith("tg:") || url.startsWith("tel:") || url.startsWith("geo:") || url.startsWith("maps:")
					|| url.startsWith("sms:")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					getActivity().startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					// With no app to handle the scheme, the WebView's default handling decides
					// instead.
					return super.shouldOverrideUrlLoading(view, url);
				}

				return true;
			} else if (url.startsWith("mailto:")) {
				Activity activity = getActivity();
				// Without an activity, the mailto link falls through to default handling.
				if (activity != null) {
					MailTo mt = MailTo.parse(url);
					Intent intent = createEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
					try {
						activity.startActivity(intent);
					}
					catch (ActivityNotFoundException ignore) {
					}
					return true;
				}
			}

			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	private Intent createEmailIntent(String address, String subject, String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The CC extra is added only when the link has a CC address; otherwise it is null.
		intent.putExtra(Intent.EXTRA_CC, cc != null ? new String[] { cc } : null);
		// This MIME type limits the app chooser to email clients.
		intent.setType("message/rfc822");
		return intent;
	}

}
