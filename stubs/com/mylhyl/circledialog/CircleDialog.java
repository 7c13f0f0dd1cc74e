/*
 * Stand-in for the CircleDialog library (not served by the reachable registries): a dialog
 * fragment with a title, a text and two buttons; a button closes it when its listener returns
 * true.
 */
package com.mylhyl.circledialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mylhyl.circledialog.view.listener.OnButtonClickListener;

public class CircleDialog extends DialogFragment {

    private Builder builder;

    public void show(FragmentManager manager) {
        show(manager, "CircleDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built as a plain platform AlertDialog, so none of the library's own custom dialog views
        // or styling appear.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(builder.title)
                .setMessage(builder.text)
                .setPositiveButton(builder.positiveText, null)
                .setNegativeButton(builder.negativeText, null)
                .create();
        dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        dialog.setOnShowListener(d -> {
            bindButton(dialog, DialogInterface.BUTTON_POSITIVE, builder.positive);
            bindButton(dialog, DialogInterface.BUTTON_NEGATIVE, builder.negative);
        });
        return dialog;
    }

    private void bindButton(AlertDialog dialog, int which, OnButtonClickListener listener) {
        dialog.getButton(which).setOnClickListener(v -> {
            if (listener == null || listener.onClick(v)) {
                dismiss();
            }
        });
    }

    public static class Builder {
        private String title;
        private String text;
        private boolean canceledOnTouchOutside = true;
        private String positiveText;
        private OnButtonClickListener positive;
        private String negativeText;
        private OnButtonClickListener negative;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            this.canceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setPositive(String text, OnButtonClickListener listener) {
            this.positiveText = text;
            this.positive = listener;
            return this;
        }

        public Builder setNegative(String text, OnButtonClickListener listener) {
            this.negativeText = text;
            this.negative = listener;
            return this;
        }

        public CircleDialog create() {
            CircleDialog dialog = new CircleDialog();
            dialog.builder = this;
            return dialog;
        }
    }
}
