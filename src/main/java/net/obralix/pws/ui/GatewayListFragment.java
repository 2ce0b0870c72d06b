/*
 * Lists the VPN gateways known to the VPN service connection, each paired with its current status,
 * in a RecyclerView. onCreate fetches the connection, and onCreateView then builds the list once,
 * so the view is a snapshot taken at view creation and is not refreshed afterwards.
 */
package net.obralix.pws.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.vpn.VpnServiceConnection;
import net.jalnero.junos.pulse.android.vpnservice.VpnGatewayStatus;
import net.obralix.modules.sdp.GatewayListData;

public class GatewayListFragment extends TitledFragment {
    private List<GatewayListData> gateways;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private GatewayListAdapter adapter;
    private VpnServiceConnection vpnConnection;

    private void loadGateways() {
        gateways = new ArrayList<GatewayListData>();
        // The LinkedHashSet drops repeated host names but keeps the order in which they first
        // appear: ["a", "b", "a"] becomes a, b.
        Set<String> gateways_result = new java.util.LinkedHashSet<>(java.util.Arrays.asList(vpnConnection.getGateways()));

        Iterator<String> itr = gateways_result.iterator();
        GatewayListData gw_list;

        while (itr.hasNext()) {
            String gw_host = itr.next();
            // Status is queried once per distinct host, at load time.
            VpnGatewayStatus gw_st = vpnConnection.getGatewayStatus(gw_host);
            gw_list = new GatewayListData(gw_host, gw_st.getStatus());

            this.gateways.add(gw_list);
        }

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter holds the list built above; nothing in this class updates that list later.
        adapter = new GatewayListAdapter(gateways, getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gw_list_view, parent, false);
        // recyclerView must be assigned before loadGateways, because loadGateways attaches the
        // layout manager and the adapter to it.
        recyclerView = v.findViewById(R.id.gw_list);

        loadGateways();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android calls onCreate before onCreateView, so vpnConnection is already set when
        // loadGateways uses it.
        vpnConnection = JunosApplication.getApplication().getVpnConn();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.gateway_list_title);
    }
}
