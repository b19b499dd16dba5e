package app.ui.fragment;

import com.welvevik.vkfree.utils.ExceptionWithErrorCode;

import net.ApiRequest;

/**
 * A fragment that takes its request outcomes by tag: results in onTaggedResult, API errors in
 * onApiError and failures in onApiFailure. What a subclass leaves to these gets BaseFragment's
 * handling.
 */
public class ApiBaseFragment extends BaseFragment {

    @Override
    public void showResult(String command, Object result) {
        onTaggedResult(command, result);
    }

    @Override
    public void onRequestError(String command, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        onApiError(command, ex, request);
    }

    @Override
    public void onRequestFailed(String command, ExceptionWithErrorCode ex, ApiRequest<?> request) {
        onApiFailure(command, ex, request);
    }

    public void onTaggedResult(String requestTag, Object result) {
        super.showResult(requestTag, result);
    }

    public void onApiError(String requestTag, ExceptionWithErrorCode exception, ApiRequest<?> request) {
        super.onRequestError(requestTag, exception, request);
    }

    public void onApiFailure(String requestTag, ExceptionWithErrorCode exception, ApiRequest<?> request) {
        super.onRequestFailed(requestTag, exception, request);
    }
}
