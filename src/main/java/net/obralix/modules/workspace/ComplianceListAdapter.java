/*
 * Shows a list of ComplianceData as RecyclerView rows with a name, a status text and an alert icon
 * for non-compliant entries. A row's click handler reads the row's own text views back to choose
 * where to go: a detail screen, the developer settings or the wrapper's password settings. It
 * first shows a snackbar on the current activity. That activity sits in a static weak reference,
 * which each new adapter replaces.
 */
package net.obralix.modules.workspace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import org.slf4j.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.obralix.R;
import net.obralix.pws.ui.DeviceRootDetectionComplianceActivity;
import net.obralix.pws.ui.DeviceUSBDebuggingComplianceActivity;
import net.obralix.pws.ui.SnackbarHelper;

public class ComplianceListAdapter extends RecyclerView.Adapter<ComplianceListAdapter.ComplianceViewHolder> {

    /**
     * Static, so the most recently built adapter's activity is used by every view holder's
     * snackbar. Held weakly, so a destroyed activity can be collected.
     */
    private static WeakReference<Activity> sParent;

    static Logger sLogger = CommonUtils.getCallerLogger();
    /**
     * Held by reference, not copied, so changes the caller makes show up only after the adapter is
     * notified.
     */
    public List<ComplianceData> mComplianceDataSet;

    public static class ComplianceViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public static final String DEVICE_ROOT_DETECTION = "Device Root Detection";
        public static final String USB_DEBUGGING = "Disable USB Debugging";

        public TextView complianceName;
        public TextView complianceStatus;
        public ImageView alertView;

        public ComplianceViewHolder(View itemView) {
            super(itemView);

            complianceName = (TextView) itemView.findViewById(R.id.complianceName);
            complianceStatus = (TextView) itemView.findViewById(R.id.complianceStatus);
            alertView = (ImageView) itemView.findViewById(R.id.alert_icon);

            itemView.setOnClickListener(this);
        }

        public boolean isCompliant(){
            // Only a status text equal to "Non-Compliant" counts as failing; any other text,
            // including an empty status, counts as compliant.
            return !complianceStatus.getText().equals("Non-Compliant");
        }

        @Override
        public void onClick(View v) {

            Context context = v.getContext();

            Intent intent = null;

            // sParent is set by the adapter constructor, which runs before any holder exists; the
            // snackbar is skipped once the activity has been collected.
            Activity parent = sParent.get();
            if (parent != null) {
                SnackbarHelper.showSnackbar(parent,
                        "Clicked " + complianceName.getText(), Snackbar.LENGTH_SHORT);
            }

            // Rows are routed by their displayed name. For USB debugging, a compliant row opens
            // its detail screen and a failing one opens the developer settings. Any other name
            // leaves intent null.
            switch (complianceName.getText().toString()) {
                case DEVICE_ROOT_DETECTION:
                    intent = new Intent(context, DeviceRootDetectionComplianceActivity.class);
                    break;
                case USB_DEBUGGING:
                    if(isCompliant()) {
                        intent =
                                new Intent(context, DeviceUSBDebuggingComplianceActivity.class);
                    } else {
                        intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                    }
                    break;
            }

            // If the compliance name mentions a password, show the password prompt
            if (null == intent && complianceName.getText().toString().toLowerCase().contains("password")) {
                // Reached only when no case matched. The match ignores case, so a name such as
                // "Minimum Password Length" lands here and returns without starting an intent.
                IAndroidWrapper wrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
                wrapper.openPasswordSettings(null, 0);
                return;
            }

            if(null != intent) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The status text travels as an extra keyed by a string resource value, so the
                // target screen must read it with the same resource.
                intent.putExtra(context.getString(R.string.compliance_status), complianceStatus.getText());
                context.startActivity(intent);
            }
        }
    }

    public ComplianceListAdapter(Activity parent, List<ComplianceData> dataSet) {
        mComplianceDataSet = dataSet;
        // Replaces the shared reference, so holders made by earlier adapters also show their
        // snackbars on this activity.
        sParent = new WeakReference<>(parent);

    }

    @Override
    public int getItemCount() {
        return mComplianceDataSet.size();
    }

    @Override
    public void onBindViewHolder(ComplianceViewHolder holder, int position) {
        ComplianceData data = mComplianceDataSet.get(position);

        holder.complianceName.setText(data.getComplianceName());
        holder.complianceStatus.setText(data.getComplianceStatus());

        // Both branches set visibility because holders are recycled and may still carry the
        // previous row's icon state.
        if (!holder.isCompliant()) {
            holder.alertView.setVisibility(View.VISIBLE);
        } else {
            holder.alertView.setVisibility(View.GONE);
        }

    }

    @Override
    public ComplianceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent is passed
        // only for its layout parameters.
        View compaianceLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.compliance_item_layout, parent, false);

        ComplianceViewHolder compliaceViewHolder = new ComplianceViewHolder(compaianceLayoutView);
        return compliaceViewHolder;
    }
}
