/*
 * Holds the upgrade dialog's title, close and update text views and its list of update notes, each
 * looked up once by id from the root passed to bind; a field is null if that root lacks the id.
 */
package com.zr.zhikao.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zr.zhikao.R;

/**
 * View binding of layout/upgrade_dialog.xml.
 */
public final class UpgradeDialogBinding {

    public final TextView title;

    public final TextView tvClose;

    public final TextView tvUpdate;

    public final RecyclerView rvUpdateContent;

    private UpgradeDialogBinding(View root) {
        title = root.findViewById(R.id.title);
        tvClose = root.findViewById(R.id.tv_close);
        tvUpdate = root.findViewById(R.id.tv_update);
        rvUpdateContent = root.findViewById(R.id.rv_update_content);
    }

    public static UpgradeDialogBinding bind(View root) {
        return new UpgradeDialogBinding(root);
    }
}
