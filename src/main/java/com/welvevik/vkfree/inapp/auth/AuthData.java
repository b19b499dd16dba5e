package com.welvevik.vkfree.inapp.auth;

import org.json.JSONObject;

/**
 * The answer of the direct sign-in: a token for the user, or the error the server gave with what
 * it needs next (a captcha, or a validation page).
 */
public class AuthData {
    public String accessToken;
    public String userId;
    public String error;
    public String captchaSid;
    public String captchaImg;
    public String validationUrl;

    public static AuthData parse(JSONObject answer) {
        AuthData data = new AuthData();
        data.accessToken = answer.optString("access_token", null);
        if (answer.has("user_id")) {
            data.userId = String.valueOf(answer.optLong("user_id"));
        }
        data.error = answer.optString("error", null);
        data.captchaSid = answer.optString("captcha_sid", null);
        data.captchaImg = answer.optString("captcha_img", null);
        data.validationUrl = answer.optString("redirect_uri", null);
        return data;
    }
}
