/*
 * Stand-in for the social network SDK's web sign-in page (a sign-in service, not rebuilt): it
 * opens the validation address the server gave and, when the page redirects with
 * "#access_token=...&user_id=...", returns that token as the sign-in screen does.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class VKOpenAuthActivity extends Activity {
    public static Intent createIntent(Context context) {
        return new Intent(context, VKOpenAuthActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri answer = Uri.parse(url.replace('#', '?'));
                String token = answer.getQueryParameter("access_token");
                if (token == null) {
                    return false;
                }
                setResult(RESULT_OK, new Intent()
                        .putExtra(VKServiceActivity.EXTRA_TOKEN, token)
                        .putExtra(VKServiceActivity.EXTRA_USER_ID, answer.getQueryParameter("user_id")));
                finish();
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("extra-validation-url"));
    }
}
