/*
 * Stand-in for the social network SDK (com.vk.sdk): one call of an API method. It posts the
 * method's parameters with the access token to <base URL>/method/<name> over OkHttp and returns
 * the answer's "response", or throws the API's error.
 */
package com.vk.sdk.api;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiModel;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VKRequest {
    private static final OkHttpClient client = new OkHttpClient();

    public final String methodName;
    public final VKParameters methodParameters;
    /** The model the answer is parsed into, or null for the answer as it came. */
    private final Class<? extends VKApiModel> modelClass;

    public VKRequest(String methodName, VKParameters parameters) {
        this(methodName, parameters, null);
    }

    public VKRequest(String methodName, VKParameters parameters, Class<? extends VKApiModel> modelClass) {
        this.methodName = methodName;
        this.methodParameters = parameters != null ? parameters : new VKParameters();
        this.modelClass = modelClass;
    }

    /**
     * Runs the call on this thread; the result is the answer's "response" value, parsed into the
     * request's model class when it has one.
     */
    public Object executeSync() throws VKError {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : methodParameters.entrySet()) {
            if (entry.getValue() != null) {
                form.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        VKAccessToken token = VKAccessToken.currentToken();
        if (token != null && !methodParameters.containsKey("access_token")) {
            form.add("access_token", token.accessToken);
        }
        form.add("v", VKSdk.API_VERSION);

        Request request = new Request.Builder()
                .url(VKSdk.getApiBaseUrl() + "/method/" + methodName)
                .post(form.build())
                .build();
        JSONObject answer;
        try (Response response = client.newCall(request).execute()) {
            answer = new JSONObject(response.body().string());
        } catch (IOException | org.json.JSONException e) {
            VKError error = new VKError(VKError.VK_REQUEST_HTTP_FAILED);
            error.errorMessage = e.getMessage();
            throw error;
        }
        JSONObject apiError = answer.optJSONObject("error");
        if (apiError != null) {
            throw VKError.fromApiError(apiError);
        }
        Object response = answer.opt("response");
        if (modelClass == null || !(response instanceof JSONObject)) {
            return response;
        }
        try {
            return modelClass.getDeclaredConstructor().newInstance().parse((JSONObject) response);
        } catch (ReflectiveOperationException | org.json.JSONException e) {
            VKError error = new VKError(VKError.VK_REQUEST_HTTP_FAILED);
            error.errorMessage = e.getMessage();
            throw error;
        }
    }
}
