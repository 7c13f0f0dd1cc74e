/*
 * Stand-in for the CircleDialog library (not served by the reachable registries).
 */
package com.mylhyl.circledialog.view.listener;

import android.view.View;

public interface OnButtonClickListener {

    /** @return true to close the dialog after the click */
    boolean onClick(View v);
}
