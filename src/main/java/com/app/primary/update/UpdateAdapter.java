/*
 * Shows an array of strings as a vertical list, one text row per element, bound into the `tv_item`
 * view of the `layout_update_item` layout. `UpdateDialog` fills it with the update description
 * split into lines.
 */
package com.app.primary.update;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zr.zhikao.R;

public class UpdateAdapter extends RecyclerView.Adapter<UpdateAdapter.UpdateViewHolder> {
    /**
     * A null array is allowed and yields an empty list, because `getItemCount` reports zero for
     * it.
     */
    private String[] mUpdateDesc;
    Context context;

    public UpdateAdapter(String[] updateDesc, Context context) {
        mUpdateDesc = updateDesc;
        this.context = context;
    }

    @NonNull
    @Override
    public UpdateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with `false` lets the row take its layout params from the
        // `RecyclerView` without attaching it; the `RecyclerView` attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_update_item, parent, false);
        UpdateViewHolder viewHolder = new UpdateViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull UpdateViewHolder holder, int position) {
        // The position always lies between 0 and length − 1, since `getItemCount` bounds it.
        holder.tv_item.setText(mUpdateDesc[position]);
    }

    @Override
    public int getItemCount() {
        return mUpdateDesc == null ? 0 : mUpdateDesc.length;
    }


    class UpdateViewHolder extends RecyclerView.ViewHolder {
        TextView tv_item;

        public UpdateViewHolder(@NonNull View itemView) {
            super(itemView);
            // The lookup runs once per holder, and the cached view is reused on every later bind.
            tv_item = itemView.findViewById(R.id.tv_item);
        }
    }
}
