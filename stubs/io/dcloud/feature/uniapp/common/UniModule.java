/*
 * Stand-in for the uni-app runtime's module base class (the runtime is not served): the runtime
 * sets the page instance and forwards activity results to the module.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
