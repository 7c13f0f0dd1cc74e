/*
 * Stand-in for the uni-app runtime's page instance (the runtime is not served): the context that
 * hosts the JS page, and the way a module fires events to the listeners on the JS side.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {

    /** What listens on the JS side. */
    public interface EventListener {
        void onEvent(String ref, String type, Map<String, Object> data);
    }

    private final Context context;
    private final EventListener listener;

    public UniSDKInstance(Context context, EventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public void fireEvent(String ref, String type, Map<String, Object> data) {
        listener.onEvent(ref, type, data);
    }
}
