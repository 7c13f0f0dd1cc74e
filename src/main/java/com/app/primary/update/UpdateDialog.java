/*
 * Builds the update prompt: the version goes into the title, a "&&"-separated description becomes
 * list rows, and the update button hands off to an `UpdatePresenter`. The presenter must be
 * attached with `setPresenter` before taps do anything. During a download the presenter calls
 * `nowProgress`, `downloadErr` and `downloadSuccess`, and each of these posts its view changes to
 * the title view's queue. Forced mode hides the close button and blocks back-press dismissal.
 */
package com.app.primary.update;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zr.zhikao.R;
import com.zr.zhikao.databinding.UpgradeDialogBinding;

public class UpdateDialog extends AppCompatDialog {

    /**
     * This stays null until `setPresenter` is called, and both button handlers do nothing while it
     * is null.
     */
    private UpdatePresenter presenter;
    private Activity activity;
    private boolean needForceUpdate;//是否强制更新
    private String newVersionNo;
    private String updateDesc;
    private UpgradeDialogBinding bind;
    /**
     * The listener is kept so that `downloadErr` can attach the same handler again after a
     * failure.
     */
    private View.OnClickListener onClickListener;

    public UpdateDialog(Activity activity, boolean needForceUpdate, String newVersionNo, String updateDesc) {
        super(activity, R.style.BaseDialogStyle);
        this.activity = activity;
        this.needForceUpdate = needForceUpdate;
        this.newVersionNo = newVersionNo;
        this.updateDesc = updateDesc;
        // The transparent window background leaves only the inflated layout's own background
        // visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        init(activity);
    }

    private void init(Context context) {
        // The view is inflated with no parent because `setContentView` gives it its place in the
        // dialog window.
        View view = LayoutInflater.from(context).inflate(R.layout.upgrade_dialog, null);
        bind = UpgradeDialogBinding.bind(view);
        setContentView(view);
        // In a forced update there is no close button and the back key cannot dismiss, so the user
        // cannot leave the dialog.
        if (needForceUpdate) {
            bind.tvClose.setVisibility(View.GONE);
            setCancelable(false);
        } else {
            //取消
            bind.tvClose.setVisibility(View.VISIBLE);
            bind.tvClose.setOnClickListener(v -> {
                dismiss();
            });
            setCancelable(true);
        }

        // For example, "修复问题&&优化性能" gives two rows, while a null or empty description gives an
        // empty array and no rows.
        String[] tempUpdateDesc = TextUtils.isEmpty(updateDesc) ? new String[]{} : updateDesc.split("&&");
        // Even an optional update ignores taps outside the dialog; only the close button or the
        // back key dismisses it.
        setCanceledOnTouchOutside(false);
        bind.title.setText("发现新版本(v" + newVersionNo + ")");
        UpdateAdapter updateAdapter = new UpdateAdapter(tempUpdateDesc, context);
        bind.rvUpdateContent.setAdapter(updateAdapter);
        bind.rvUpdateContent.setLayoutManager(new LinearLayoutManager(context));
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    if (!presenter.checkPermissions(activity)) {
                        presenter.requestPermissions(activity, true);
                    } else {
                        bind.tvUpdate.setEnabled(false);
                        presenter.download();
                    }
                }
            }
        };
        bind.tvUpdate.setOnClickListener(onClickListener);
    }


    /*
     * 设置升级Presenter
     * */
    public void setPresenter(UpdatePresenter presenter) {
        this.presenter = presenter;
    }

    /*
     * 获取升级Presenter
     * */
    public UpdatePresenter getPresenter() {
        return presenter;
    }

    /*
     * 当前下载进度于总长度
     */
    public void nowProgress(int progress, long currentSize, long totalSize) {
        bind.title.post(new Runnable() {
            @Override
            public void run() {
                // The close button is only relabeled here; in optional mode its listener still
                // just dismisses the dialog.
                bind.title.setText("正在下载");
                bind.tvUpdate.setText("已下载" + progress + "%");
                bind.tvClose.setText("后台下载");
            }
        });
    }

    /*
     * 失败重试。
     * */
    public void downloadErr() {
        bind.title.post(new Runnable() {
            @Override
            public void run() {
                bind.title.setText("下载暂停");
                // The button is re-enabled and given the original handler, so a tap goes through
                // the permission check and `download()` again.
                bind.tvUpdate.setEnabled(true);
                bind.tvUpdate.setText("点击继续");
                bind.tvUpdate.setOnClickListener(onClickListener);
            }
        });
    }

    /*
     * 下载成功
     * */
    public void downloadSuccess() {
        bind.title.post(new Runnable() {
            @Override
            public void run() {
                // Once the file is complete the close button is hidden, leaving installation as
                // the only action.
                bind.tvClose.setVisibility(View.GONE);
                bind.title.setText("下载完成");
                bind.tvUpdate.setText("立即安装");
                bind.tvUpdate.setEnabled(true);
                bind.tvUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // `enabledInstall` may open the settings screen and return false instead;
                        // the install then waits for `checkToInstall`.
                        if (presenter != null && presenter.enabledInstall()) {
                            presenter.installApp();
                        }
                    }
                });
            }
        });
    }

}
