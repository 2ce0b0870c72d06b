/*
 * Shows device policy status as two rows: whether the device is compliant and when the policy was
 * last refreshed. onCreate registers a listener with the policy module through the registry proxy,
 * and onDestroy unregisters it. The listener's callbacks store the latest refresh time or
 * compliance action and rebuild the rows, and each onResume asks the policy module for current
 * compliance issues. Rebuilt rows are posted to the UI thread, where they replace the adapter's
 * data set and the list is redrawn.
 */
package net.obralix.pws.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.PSUtils;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.proto.PolicyMsg;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.workspace.StatusData;
import net.obralix.modules.workspace.StatusListAdapter;
import net.obralix.pws.R;

import org.slf4j.Logger;

public class PolicyStatusTabFragment extends Fragment {
    static Logger sLogger = PSUtils.getClassLogger();
    IPolicy mPolicy;
    IAndroidWrapper mAndroidWrapper;
    /**
     * Refresh time from the last policy message; null until one arrives, which setStatusDataSet
     * treats as not yet refreshed.
     */
    Date policy_refresh_time;
    /**
     * Compliance action from the last compliance message; any value other than allow, including
     * null before the first message, shows as noncompliant.
     */
    PolicyProperties.ComplianceActionType violationAction;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private StatusListAdapter mAdapter;
    private IPolicy.PolicyListener policyClient;
    private ArrayList<StatusData> mStatusData = new ArrayList<StatusData>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAndroidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        // Both policy callbacks record the refresh time and a compliance callback records the
        // action; each then rebuilds from both stored fields, so the rows combine the latest of
        // each message kind.
        policyClient = new IPolicy.PolicyListenerAdapter() {
            @Override
            public void onPolicyReceived(PolicyMsg m) {
                policy_refresh_time = m.refresh_time;
                setStatusDataSet();
            }

            @Override
            public void onRequestedPolicy(PolicyMsg m) {
                policy_refresh_time = m.refresh_time;
                setStatusDataSet();
            }

            @Override
            public void onComplianceIssues(IPolicy.ComplianceFailureMsg m) {
                PolicyStatusTabFragment.this.violationAction = m.action;
                setStatusDataSet();
            }
        };
        // Passing policyClient registers it for callbacks; onDestroy hands this same instance to
        // unregisterClient.
        mPolicy = ModuleRegistry.getProxy(this, IPolicy.class, policyClient);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ModuleRegistry.unregisterClient(policyClient);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Requests compliance issues each time the fragment resumes; an answer delivered to
        // onComplianceIssues rebuilds the rows.
        mPolicy.requestComplianceIssues();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reuses the restrictions tab layout and its recycler view ID; only the adapter differs.
        View view = inflater.inflate(R.layout.fragment_policy_restrictions_tab, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.restrictions_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new StatusListAdapter(getActivity().getApplicationContext(), mStatusData);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        return view;
    }

    public void setStatusDataSet() {
        sLogger.debug("setting status data set");
        // Callbacks can fire at any time, and getString needs an attached fragment, so nothing is
        // built while the fragment is not added.
        if (!isAdded())
            return ;
        ArrayList<StatusData> statusList = new ArrayList<StatusData>();

        StatusData statusData = new StatusData();
        statusData.setStatusName(getString(R.string.device_policy_compliance));
        if (violationAction == PolicyProperties.ComplianceActionType.allow)
            statusData.setStatusValue(getString(R.string.compliant));
        else
            statusData.setStatusValue(getString(R.string.noncompliant));

        statusList.add(statusData);
        statusData = new StatusData();
        statusData.setStatusName(getString(R.string.last_policy_refresh_time));
        if (policy_refresh_time == null) {
            // With no refresh time yet, the row is still added but with no value, and the policy
            // module is asked to check whether a compliance action is required.
            mPolicy.checkComplianceActionRequired();
        } else {
            Date cur_time = new Date();
            String time_diff = getTimeDiff(cur_time, policy_refresh_time);
            // Reads as the Date's toString, then " updated", the diff string, which starts with
            // its own space, then " ago".
            statusData.setStatusValue(policy_refresh_time + " updated " + time_diff.toString() + " ago");
        }
        statusList.add(statusData);
        // getActivity can still be null if the fragment detached after the isAdded check; the new
        // list is then dropped.
        Activity activity = getActivity();
        if (activity == null)
            return;
        mStatusData = statusList;
        // runOnUiThread moves the adapter update onto the UI thread, as RecyclerView requires,
        // whichever thread called this method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.mStatusDataSet = mStatusData;
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Picks one unit from the millisecond gap: under 60,000 ms, including a negative gap, gives "
     * less than 1 minutes"; otherwise days if more than 1, else hours if more than 1, else
     * minutes. Units are truncated, so 90 minutes (5,400,000 ms) gives 0 days and 1 hour, neither
     * above 1, and returns " 90 minutes"; 30 hours gives 1 day and returns " 30 hours"; 50 hours
     * returns " 2 days".
     */
    private String getTimeDiff(Date cur_time, Date policy_refresh_time) {

        StringBuffer tmsb = new StringBuffer();
        long diffInMs = cur_time.getTime() - policy_refresh_time.getTime();
        if (diffInMs < 1 * 60 * 1000) {
            tmsb.append(" less than 1 minutes");
            return tmsb.toString();
        }
        long diffInDays = TimeUnit.MILLISECONDS.toDays(diffInMs);
        // The test is strictly greater than 1, so a gap of 24 to 47 hours falls through and is
        // shown in hours.
        if (diffInDays > 1) {
            tmsb.append(" " + diffInDays + " days");
            return tmsb.toString();
        }

        long diffInHrs = TimeUnit.MILLISECONDS.toHours(diffInMs);
        if (diffInHrs > 1) {
            tmsb.append(" " + diffInHrs + " hours");
            return tmsb.toString();
        }

        // The gap is at least 60,000 ms here, so the minute count is at least 1 and this branch
        // always appends.
        long diffInMins = TimeUnit.MILLISECONDS.toMinutes(diffInMs);
        if (diffInMins > 0) {
            tmsb.append(" " + diffInMins + " minutes");
        }
        return tmsb.toString();
    }
}
