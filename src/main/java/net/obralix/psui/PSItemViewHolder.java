/*
 * Holds one bound PSItem next to its inflated row view and forwards binding and partial-change
 * events to that item.
 */
package net.obralix.psui;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

//
// Container of a view in the recycle-view.
//
public class PSItemViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "PSItemViewHolder";

    public PSItemViewHolder(View itemView) {
        super(itemView);
    }

    public PSItem item;

    void fillView() {
        // The item must be set first. The view is attached before fillView because item code looks
        // up its children through getView.
        item.setView(itemView);
        if (itemView == null) {
            Log.d(TAG, "fillView: null itemView for " + item);
        } else {
            item.fillView();
        }
    }

    public void onViewChangedPartially(PartiallyChangedViewData data) {
        if (item != null) {
            item.onViewChangedPartially(data);
        }
    }
}
