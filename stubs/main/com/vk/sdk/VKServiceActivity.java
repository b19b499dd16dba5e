/*
 * Stand-in for the social network SDK's sign-in screen (a sign-in service, not rebuilt): a plain
 * form that exchanges a user name and password for an access token at the API server's direct
 * sign-in (<base URL>/token, grant_type=password) and returns it, or the server's refusal, to
 * VKSdk.onActivityResult.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VKServiceActivity extends Activity {
    public static final String EXTRA_SCOPE = "vk.scope";
    public static final String EXTRA_REVOKE = "vk.revoke";
    public static final String EXTRA_TOKEN = "vk.access_token";
    public static final String EXTRA_USER_ID = "vk.user_id";
    public static final String EXTRA_ERROR = "vk.error";

    private EditText login;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        login = new EditText(this);
        login.setId(android.R.id.text1);
        login.setHint("Phone or email");
        password = new EditText(this);
        password.setId(android.R.id.text2);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Sign in");
        root.addView(login);
        root.addView(password);
        root.addView(signIn);
        setContentView(root);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TokenTask().execute(login.getText().toString(), password.getText().toString());
            }
        });
    }

    /** The kinds of screen the SDK opens for a result, each under its request code. */
    public enum VKServiceType {
        Authorization(VKSdk.LOGIN_REQUEST_CODE), Validation(0xAD0D);

        private final int outerCode;

        VKServiceType(int outerCode) {
            this.outerCode = outerCode;
        }

        public int getOuterCode() {
            return outerCode;
        }
    }

    /**
     * The server's direct sign-in: {access_token, user_id} for a right name and password,
     * otherwise {error, error_description} (with captcha_sid and captcha_img when it asks for one).
     */
    public static JSONObject requestToken(String username, String password, String captchaSid, String captchaKey)
            throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", username)
                .add("password", password);
        if (captchaSid != null) {
            form.add("captcha_sid", captchaSid).add("captcha_key", captchaKey);
        }
        Request request = new Request.Builder().url(VKSdk.getApiBaseUrl() + "/token").post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    private class TokenTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... credentials) {
            try {
                return requestToken(credentials[0], credentials[1], null, null);
            } catch (Exception e) {
                JSONObject error = new JSONObject();
                try {
                    error.put("error_description", String.valueOf(e.getMessage()));
                } catch (JSONException ignore) {
                }
                return error;
            }
        }

        @Override
        protected void onPostExecute(JSONObject answer) {
            Intent result = new Intent();
            String token = answer.optString("access_token", null);
            if (token == null) {
                // the server's refusal goes back as the sign-in's error
                result.putExtra(EXTRA_ERROR, answer.optString("error_description", "Sign-in failed"));
                setResult(RESULT_CANCELED, result);
            } else {
                result.putExtra(EXTRA_TOKEN, token);
                result.putExtra(EXTRA_USER_ID, String.valueOf(answer.optLong("user_id")));
                setResult(RESULT_OK, result);
            }
            finish();
        }
    }
}
