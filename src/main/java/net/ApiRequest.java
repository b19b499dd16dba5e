package net;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.model.VKApiModel;
import com.vk.sdk.api.model.VKList;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.commands.ApiCommand;
import com.welvevik.vkfree.network.NetworkUtils;
import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One call of an API method with its parameters, run by the command service. The answer is
 * parsed into the result class (a model, or a list of models), or given as it came when there is
 * none. A captcha answer set on the request goes with its next run.
 */
public class ApiRequest<T> extends ApiCommand<T> {
    public final String method;
    private final HashMap<String, String> params = new HashMap<>();
    private final Class<? extends VKApiModel> resultClass;
    public String captchaSid;
    public String captchaKey;

    public ApiRequest(String method, Map<String, ?> params, Class<? extends VKApiModel> resultClass) {
        super(method);
        this.method = method;
        this.resultClass = resultClass;
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    this.params.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
    }

    @Override
    public T call() throws ExceptionWithErrorCode {
        if (NetworkUtils.getNetworkStatus(TheApp.getContext()) == NetworkUtils.NetworkStatus.NO_NETWORK) {
            throw noConnection();
        }
        VKParameters parameters = new VKParameters();
        parameters.putAll(params);
        if (captchaSid != null) {
            parameters.put("captcha_sid", captchaSid);
            parameters.put("captcha_key", captchaKey);
        }
        Object response;
        try {
            response = new VKRequest(method, parameters).executeSync();
        } catch (VKError e) {
            if (e.errorCode == VKError.VK_REQUEST_HTTP_FAILED) {
                throw noConnection();
            }
            ExceptionWithErrorCode error = new ExceptionWithErrorCode(e);
            error.setRequestMethod(method);
            throw error;
        }
        try {
            return parse(response);
        } catch (Exception e) {
            throw new ExceptionWithErrorCode(e).setErrorType(12).setErrorMessage("bad answer of " + method);
        }
    }

    /** Type 1, code 1: the server could not be reached. */
    private static ExceptionWithErrorCode noConnection() {
        return new ExceptionWithErrorCode().setErrorType(1).setApiErrorCode(1);
    }

    @SuppressWarnings("unchecked")
    protected T parse(Object response) throws Exception {
        if (resultClass == null) {
            return (T) response;
        }
        VKApiModel model = resultClass.newInstance();
        if (model instanceof VKList) {
            if (response instanceof JSONArray) {
                ((VKList) model).fill((JSONArray) response, itemClass());
            } else {
                ((VKList) model).fill((JSONObject) response, itemClass());
            }
            return (T) model;
        }
        if (response instanceof JSONObject && isPage((JSONObject) response)) {
            // a bare page {count, items} asked for one model: its first item
            response = ((JSONObject) response).getJSONArray("items");
        }
        if (response instanceof JSONArray) {
            // a method that answers with a list, asked for one item
            JSONArray array = (JSONArray) response;
            if (array.length() == 0) {
                return null;
            }
            response = array.getJSONObject(0);
        }
        return (T) model.parse((JSONObject) response);
    }

    private static boolean isPage(JSONObject response) {
        return response.length() == 2 && response.has("count") && response.has("items");
    }

    /** The item class of a list result, from the list class's type argument. */
    @SuppressWarnings("unchecked")
    private Class<? extends VKApiModel> itemClass() {
        java.lang.reflect.Type type = resultClass.getGenericSuperclass();
        return (Class<? extends VKApiModel>) ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments()[0];
    }
}
