/*
 * Stand-in for the VK SDK VKRequest: no VK server is reached, so each request works out its answer
 * itself and reports it to the listener before executeWithListener returns.
 */
package com.vk.sdk.api;

public abstract class VKRequest {

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }

    /**
     * The answer's model object, or a VKError when the request fails.
     */
    protected abstract Object answer();

    public void executeWithListener(VKRequestListener listener) {
        Object result = answer();
        if( result instanceof VKError ) {
            listener.onError((VKError) result);
        }
        else {
            VKResponse response = new VKResponse();
            response.parsedModel = result;
            listener.onComplete(response);
        }
    }

    public void setModelClass(Class<?> modelClass) {
        // Each request already answers with its model class.
    }
}
