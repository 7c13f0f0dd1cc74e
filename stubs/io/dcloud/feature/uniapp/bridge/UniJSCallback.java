/*
 * Stand-in for the uni-app runtime's callback (the runtime is not served): what a module hands
 * back to the JS function that called it.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
