/*
 * Binds StatusData items into rows inflated from status_list_item, each showing a name and a
 * value. Clicks go through a context held in a static field set by the most recently built
 * adapter. Only the row whose name equals the device_policy_compliance string opens
 * DevicePolicyComplianceActivity, in a new task; other rows ignore clicks.
 */
package net.obralix.modules.workspace;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.slf4j.Logger;

import java.util.List;

import net.obralix.infra.CommonUtils;
import net.obralix.pws.ui.DevicePolicyComplianceActivity;

public class StatusListAdapter extends RecyclerView.Adapter<StatusListAdapter.StatusViewHolder> {

    public List<StatusData> mStatusDataSet;
    /**
     * Static, so the latest constructor call replaces it, and clicks in any status list use that
     * context.
     */
    static Context sContext;

    static Logger sLogger = CommonUtils.getCallerLogger();

    public static class StatusViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView statusName;
        public TextView statusValue;

        public StatusViewHolder(View v) {
            super(v);
            statusName = (TextView) v.findViewById(R.id.statusName);
            statusValue = (TextView) v.findViewById(R.id.statusValue);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The name is read back from the clicked row, so the match is against the text bound
            // in onBindViewHolder and depends on the current locale's string.
            TextView textView = (TextView) view.findViewById(R.id.statusName);

            if (textView.getText().equals(sContext.getString(R.string.device_policy_compliance))) {
                Intent intent = new Intent();
                intent = new Intent(sContext, DevicePolicyComplianceActivity.class);
                // NEW_TASK lets startActivity work when sContext is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sContext.startActivity(intent);
            }
        }
    }

    public StatusListAdapter(Context context, List<StatusData> data){
        mStatusDataSet = data;
        sContext = context;
    }

    @Override
    public int getItemCount() {
        // The list must be non-null; the adapter keeps it by reference, not as a copy.
        return mStatusDataSet.size();
    }

    @Override
    public void onBindViewHolder(StatusViewHolder holder, int position) {
        StatusData sd = mStatusDataSet.get(position);
        holder.statusName.setText(sd.getStatusName());
        holder.statusValue.setText(sd.getStatusValue());
    }

    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.status_list_item,viewGroup,false);
        StatusViewHolder vh = new StatusViewHolder(v);
        return vh;
    }

}
