/*
 * Stand-in for the social network SDK (com.vk.sdk): an error of a request, either the SDK's own
 * (negative codes) or, under VK_API_ERROR, the API's error with its code, message and captcha.
 */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKError extends Exception {
    /** The API answered with an error; it is in apiError. */
    public static final int VK_API_ERROR = -101;
    /** The user left the sign-in. */
    public static final int VK_CANCELED = -102;
    /** The request did not reach the API or its answer could not be read. */
    public static final int VK_REQUEST_HTTP_FAILED = -105;

    public int errorCode;
    public VKError apiError;
    public String errorMessage;
    public String errorText;
    public String captchaSid;
    public String captchaImg;
    public String redirectUri;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }

    /** Reads the API's "error" object. */
    public static VKError fromApiError(JSONObject error) {
        VKError apiError = new VKError(error.optInt("error_code"));
        apiError.errorMessage = error.optString("error_msg", null);
        apiError.errorText = error.optString("error_text", null);
        apiError.captchaSid = error.optString("captcha_sid", null);
        apiError.captchaImg = error.optString("captcha_img", null);
        apiError.redirectUri = error.optString("redirect_uri", null);

        VKError wrapper = new VKError(VK_API_ERROR);
        wrapper.apiError = apiError;
        wrapper.errorMessage = apiError.errorMessage;
        return wrapper;
    }

    @Override
    public String getMessage() {
        return errorMessage != null ? errorMessage : "error " + errorCode;
    }
}
