/*
 * Shows a list of RestrictionData as RecyclerView rows, each inflated from restrictions_list_item
 * with a name and a detail text view. The adapter keeps the caller's list itself, not a copy, so
 * changes to that list appear only after the caller notifies the adapter. Rows have no click
 * handling.
 */
package net.obralix.modules.workspace;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.slf4j.Logger;

import java.util.List;

import net.obralix.infra.CommonUtils;

public class RestrictionsListAdapter extends RecyclerView.Adapter<RestrictionsListAdapter.RestrictionsViewHolder> {

    public List<RestrictionData> mRestrictionsDataSet;
    /**
     * Static, so each new adapter overwrites the context stored by the previous one.
     */
    static Context sContext;

    static Logger sLogger = CommonUtils.getCallerLogger();

    public static class RestrictionsViewHolder extends RecyclerView.ViewHolder {

        public TextView restrictionName;
        public TextView restrictionDetail;
        public RestrictionsViewHolder(View v) {
            super(v);

            restrictionName = (TextView) v.findViewById(R.id.restrictionName);
            restrictionDetail = (TextView) v.findViewById(R.id.restrictionDetail);
        }
    }


    public RestrictionsListAdapter(Context context, List<RestrictionData> data) {
        mRestrictionsDataSet = data;
        sContext = context;
    }

    @Override
    public int getItemCount() {
        // The list must be non-null; its size is the row count.
        return mRestrictionsDataSet.size();
    }

    @Override
    public void onBindViewHolder(RestrictionsViewHolder holder, int position) {
        // RecyclerView supplies a position from 0 to size minus 1; the name and detail strings go
        // to setText unchanged.
        RestrictionData restrictionData = mRestrictionsDataSet.get(position);
        holder.restrictionName.setText(restrictionData.getmRestrictionName());
        holder.restrictionDetail.setText(restrictionData.getmRestrictionDetail());

    }

    @Override
    public RestrictionsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View restrictionsView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.restrictions_list_item, viewGroup, false);
        RestrictionsViewHolder restrictionsViewHolder = new RestrictionsViewHolder(restrictionsView);
        return restrictionsViewHolder;
    }

}
