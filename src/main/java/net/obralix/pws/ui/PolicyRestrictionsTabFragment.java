/*
 * Lists the restrictions set by the current policy as rows in a RecyclerView. onCreate obtains the
 * current-policy proxy and builds the row list from its properties; onCreateView then hands that
 * list to a RestrictionsListAdapter. Because the list is built before the view exists, the adapter
 * starts with whatever the policy held when the fragment was created.
 */
package net.obralix.pws.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.PSUtils;
import net.obralix.modules.policy.ICurrentPolicy;
import net.obralix.modules.workspace.RestrictionData;
import net.obralix.modules.workspace.RestrictionsListAdapter;
import net.obralix.pws.R;

import org.slf4j.Logger;

public class PolicyRestrictionsTabFragment extends Fragment {
    static Logger sLogger = PSUtils.getClassLogger();

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RestrictionsListAdapter mAdapter;
    private ICurrentPolicy mPolicy;

    private ArrayList<RestrictionData> mRestrictionsData = new ArrayList<RestrictionData>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The proxy must be set before setRestrictionsDataSet, which reads the policy properties
        // through it.
        mPolicy = ModuleRegistry.getProxy(this, ICurrentPolicy.class, null);
        // onCreate runs before onCreateView, so mRestrictionsData already holds the built list
        // when it is given to the adapter.
        setRestrictionsDataSet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_policy_restrictions_tab, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.restrictions_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new RestrictionsListAdapter(getActivity().getApplicationContext(), mRestrictionsData);
        mRecyclerView.setAdapter(mAdapter);

        // Tells RecyclerView that item changes do not alter the view's own size, so it can skip
        // relayout of the view itself.
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        return view;
    }

    /**
     * Each enabled policy flag adds one row with a name and a detail string; getString needs the
     * fragment attached to a context. When the cross-profile copy/paste flag is false, the list is
     * empty and no rows are shown.
     */
    public void setRestrictionsDataSet() {
        ArrayList<RestrictionData> rsList = new ArrayList<RestrictionData>();

        if (mPolicy.getProperties().disallow_cross_profile_copy_paste) {
            RestrictionData rsData = new RestrictionData();
            rsData.setmRestrictionName(getString(R.string.restriction_disable_cross_profile_clipboard));
            rsData.setmRestrictionDetail(getString(R.string.restriction_disable_cross_profile_clipboard_info));
            rsList.add(rsData);
        }

        // Reassigns the field and notifies no adapter, unlike the status tab, which pushes its new
        // list into the adapter and calls notifyDataSetChanged.
        mRestrictionsData = rsList;
    }
}
