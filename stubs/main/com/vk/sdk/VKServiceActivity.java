/*
 * Stand-in for the social network SDK's sign-in screen (a sign-in service, not rebuilt): a plain
 * form that exchanges a user name and password for an access token at the API server's direct
 * sign-in (<base URL>/token, grant_type=password) and returns it to VKSdk.onActivityResult.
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
import android.widget.TextView;

import org.json.JSONObject;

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
    private TextView message;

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
        message = new TextView(this);
        message.setId(android.R.id.message);
        root.addView(login);
        root.addView(password);
        root.addView(signIn);
        root.addView(message);
        setContentView(root);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TokenTask().execute(login.getText().toString(), password.getText().toString());
            }
        });
    }

    private class TokenTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... credentials) {
            Request request = new Request.Builder()
                    .url(VKSdk.getApiBaseUrl() + "/token")
                    .post(new FormBody.Builder()
                            .add("grant_type", "password")
                            .add("username", credentials[0])
                            .add("password", credentials[1])
                            .build())
                    .build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                return new JSONObject(response.body().string());
            } catch (Exception e) {
                JSONObject error = new JSONObject();
                try {
                    error.put("error_description", String.valueOf(e.getMessage()));
                } catch (Exception ignore) {
                }
                return error;
            }
        }

        @Override
        protected void onPostExecute(JSONObject answer) {
            String token = answer.optString("access_token", null);
            if (token == null) {
                // a wrong password stays on the form with the server's message
                message.setText(answer.optString("error_description", "Sign-in failed"));
                return;
            }
            Intent result = new Intent();
            result.putExtra(EXTRA_TOKEN, token);
            result.putExtra(EXTRA_USER_ID, String.valueOf(answer.optLong("user_id")));
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
