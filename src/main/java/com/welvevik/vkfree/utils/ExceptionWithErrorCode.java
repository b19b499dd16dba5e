/*
 * Carries a failure as an error type plus an API error code, with an optional message, text,
 * captcha details and an underlying throwable, so callers can branch on those values. It is built
 * either from a VK SDK VKError, which sets type 16 and copies the code, message, text and captcha
 * fields, or from a Throwable. Chained setters let callers fill in the type, code and message by
 * hand. isApiError and isAuthorizationRequired read the stored type and code.
 */
package com.welvevik.vkfree.utils;

import com.vk.sdk.api.VKError;

import java.io.Serializable;

public class ExceptionWithErrorCode extends Exception {
    /**
     * Both start at -1 as unset; only the VKError constructor and the setters change them.
     */
    private int apiErrorCode = -1;
    private int errorType = -1;
    private String errorMessage;
    private String errorText;
    private transient Throwable cause;
    private Object captcha;
    private String requestMethod;
    private String url;

    public ExceptionWithErrorCode() {
        super();
    }

    public ExceptionWithErrorCode(final VKError vkError) {
        int code = -1;
        errorType = 16;

        VKError errorOrApiError = vkError;
        // A -101 code means the details sit in the nested apiError, which may be null; then the
        // code stays -1 and no captcha is made.
        if (vkError.errorCode == -101) {
            errorOrApiError = vkError.apiError;
        } else if (vkError.errorCode == -99999) {
            // A -99999 code becomes type 3 with code 110002 and returns before any message, text
            // or captcha is copied.
            errorType = 3;
            apiErrorCode = 110002;
            return;
        }

        if (errorOrApiError != null) {
            code = errorOrApiError.errorCode;
            errorMessage = errorOrApiError.errorMessage;
            errorText = errorOrApiError.errorText;
        }

        apiErrorCode = code;

        if (errorOrApiError != null) {
            // Captcha fields come from whichever error supplied the code, even when they are null.
            captcha = new CaptchaInfo(errorOrApiError);
        }
    }

    public ExceptionWithErrorCode(final Throwable throwable) {
        super();
        // The throwable is kept in this transient field rather than passed to super, so it is read
        // through getThrowable and is dropped when the exception is serialized.
        cause = throwable;
    }

    public int getApiErrorCode() {
        return apiErrorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorType() {
        return errorType;
    }

    public String getErrorText() {
        return errorText;
    }

    public Throwable getThrowable() {
        return cause;
    }

    public ExceptionWithErrorCode setApiErrorCode(final int apiErrorCode) {
        this.apiErrorCode = apiErrorCode;
        return this;
    }

    public ExceptionWithErrorCode setErrorMessage(final String message) {
        this.errorMessage = message;
        return this;
    }

    public ExceptionWithErrorCode setErrorType(final int errorType) {
        this.errorType = errorType;
        return this;
    }

    public void setRequestMethod(final String requestMethod) {
        this.requestMethod = requestMethod;
    }

    /** The address whose load failed, for a web page's error. */
    public ExceptionWithErrorCode setUrl(final String url) {
        this.url = url;
        return this;
    }

    public CaptchaInfo getCaptcha() {
        return (CaptchaInfo) captcha;
    }

    /** Type 16: the API answered with an error. */
    public boolean isApiError() {
        return errorType == 16;
    }

    /**
     * For example, a VKError of -101 whose apiError code is 5 gives type 16 and code 5, so this
     * returns true; type 7 returns true for any code.
     */
    public boolean isAuthorizationRequired() {
        if (errorType == 7) {
            return true;
        }

        if (errorType == 16) {
            if (apiErrorCode == 5
                    || apiErrorCode == 17) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public static class CaptchaInfo implements Serializable {
        public String captchaSid;
        public String captchaImg;
        public String redirectUri;

        public CaptchaInfo(final VKError vkError) {
            captchaImg = vkError.captchaImg;
            captchaSid = vkError.captchaSid;
            redirectUri = vkError.redirectUri;
        }
    }
}
