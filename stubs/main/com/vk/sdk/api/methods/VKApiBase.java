/*
 * Stand-in for the social network SDK (com.vk.sdk): the base of the service classes that prepare the
 * requests of one group of API methods ("apps", "stats", ...).
 */
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.model.VKApiModel;

public abstract class VKApiBase {

    /** The group's name, the part of each method's name before the dot. */
    protected abstract String getMethodsGroup();

    /** A request of the group's method; its answer is handed back as it came. */
    protected VKRequest prepareRequest(String methodName, VKParameters params) {
        return prepareRequest(methodName, params, null);
    }

    /** A request of the group's method; its answer is parsed into the model class given. */
    protected VKRequest prepareRequest(String methodName, VKParameters params, Class<? extends VKApiModel> modelClass) {
        return new VKRequest(getMethodsGroup() + "." + methodName, params, modelClass);
    }
}
