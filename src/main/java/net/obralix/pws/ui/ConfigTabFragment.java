/*
 * Shows which configuration the current policy has applied, as a RecyclerView list of name and
 * value rows. onCreate obtains the Android wrapper and current-policy proxies under the
 * "config.tab" key and registers a client whose onPolicyChanged calls setConfigDataSet. The
 * adapter builds its rows lazily in getConfigItems and caches them. setConfigDataSet drops that
 * cache on the UI thread, so later binding rebuilds it from the policy and from app restrictions
 * read through IAndroidWrapper. Rows can appear for the policy's Wi-Fi SSID and for the two
 * packages named by the constants, in that order.
 */
package net.obralix.pws.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.PSUtils;
import net.obralix.modules.policy.ICurrentPolicy;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.wifi.WifiConfigurationManager;
import net.obralix.pws.R;

import org.slf4j.Logger;

/**
 * Display the settings from policy of all the applied restrictions
 */
public class ConfigTabFragment extends Fragment {

    /**
     * Package names whose app data and restrictions supply the second and third possible rows.
     */
    public static final String DIVIDE_PACKAGE = "com.google.android.apps.work.pim";
    public static final String NET_OBRALIX_OBRALIX = "net.obralix.obralix";
    static Logger sLogger = PSUtils.getClassLogger();
    private ConfigListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ICurrentPolicy mPolicy;
    private ICurrentPolicy.Client mPolicyClient;
    private IAndroidWrapper mAndroidWrapper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both proxies use the same owner key; the policy client is unregistered again in
        // onDestroy.
        mAndroidWrapper = ModuleRegistry.getProxy("config.tab", IAndroidWrapper.class, null);
        mPolicyClient = new ICurrentPolicy.Client() {
            @Override
            public void onPolicyChanged() {
                setConfigDataSet();
            }
        };
        mPolicy = ModuleRegistry.getProxy("config.tab", ICurrentPolicy.class, mPolicyClient);

        // This runs before onCreateView, while mAdapter is still null, so the posted runnable does
        // nothing here; the list is built once the adapter asks for its items.
        setConfigDataSet();
    }

    public void onDestroy() {
        super.onDestroy();
        ModuleRegistry.unregisterClient(mPolicyClient);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_policy_restrictions_tab, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.restrictions_recycler_view);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter keeps the application context and uses it for the row labels.
        mAdapter = new ConfigListAdapter(getActivity().getApplicationContext());

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        return view;
    }

    public void setConfigDataSet() {
        // Calls made while the fragment is not added are ignored, since getActivity() could then
        // be null.
        if (!isAdded())
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Emptying the cached rows makes the next getConfigItems call rebuild them from
                // the current policy and restrictions.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                    mAdapter.invalidateItems();
                }
            }
        });
    }

    /**
     * Returns the toString() of the value for key in the package's restrictions, or null when
     * there are no restrictions or the key is absent or null; callers substitute the
     * not_configured string for null.
     */
    private String getAppRestrcition(String appName, String key) {
        Map<String, Object> restrictions = mAndroidWrapper.getApplicationRestrictions(appName);
        if (restrictions != null && restrictions.get(key) != null)
            return restrictions.get(key).toString();
        return null;
    }

    private String getDivideEmail() {
        String email = getAppRestrcition(DIVIDE_PACKAGE, "EmailAddress");
        if (email != null)
            return email;
        return getActivity().getString(R.string.not_configured);
    }

    private String getVpnProfileName() {
        String profile = getAppRestrcition(NET_OBRALIX_OBRALIX, "profile_name");
        if (profile != null)
            return profile;
        return getActivity().getString(R.string.not_configured);
    }

    /**
     * One row: its label, the shown value and the action for the reconfigure button.
     */
    private static class ConfigItem {
        String name;
        String value;
        View.OnClickListener click;
    }

    private class ConfigListAdapter extends RecyclerView.Adapter<ConfigViewHolder> {
        private Context mContext;
        private List<ConfigItem> items;

        public ConfigListAdapter(Context context) {
            mContext = context;
        }

        private void invalidateItems() {
            items = null;
        }

        /**
         * The list is built only when the cache is null, and later calls reuse it until
         * invalidateItems. With no policy proxy an empty list is cached. Example: an empty SSID
         * with only the VPN package having app data gives one row, the VPN profile name, at
         * position 0.
         */
        private List<ConfigItem> getConfigItems() {
            if (items == null) {
                items = new Vector<>();
                if (mPolicy == null)
                    return items;

                // The Wi-Fi row's click re-applies the policy's Wi-Fi settings through
                // WifiConfigurationManager with the wrapper's prefs.
                if (!TextUtils.isEmpty(mPolicy.getProperties().wifi_ssid)) {
                    ConfigItem item = new ConfigItem();
                    item.name = mContext.getString(R.string.wifi);
                    item.value = mPolicy.getProperties().wifi_ssid;
                    item.click = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            WifiConfigurationManager.getInstance(mContext, mAndroidWrapper.getPrefs())
                                    .applyWifiPolicy(mPolicy.getProperties(), null);
                        }
                    };
                    items.add(item);
                }

                // Each package row appears only when getAppData returns non-null for that package;
                // its click writes the package's current restrictions back unchanged.
                if (mAndroidWrapper.getAppData(DIVIDE_PACKAGE) != null) {
                    ConfigItem item = new ConfigItem();
                    item.name = mContext.getString(R.string.divide);
                    item.value = getDivideEmail();
                    item.click = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Map<String, Object> properties = mAndroidWrapper.getApplicationRestrictions(DIVIDE_PACKAGE);
                            mAndroidWrapper.setApplicationRestrictions(DIVIDE_PACKAGE, properties);
                        }
                    };
                    items.add(item);
                }

                if (mAndroidWrapper.getAppData(NET_OBRALIX_OBRALIX) != null) {
                    ConfigItem item = new ConfigItem();
                    item.name = mContext.getString(R.string.pulse_vpn);
                    item.value = getVpnProfileName();
                    item.click = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Map<String, Object> properties = mAndroidWrapper.getApplicationRestrictions(NET_OBRALIX_OBRALIX);
                            mAndroidWrapper.setApplicationRestrictions(NET_OBRALIX_OBRALIX, properties);
                        }
                    };
                    items.add(item);
                }
            }
            return items;
        }

        @Override
        public ConfigViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.config_list_view, parent, false);
            ConfigViewHolder vh = new ConfigViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ConfigViewHolder holder, int position) {
            if (mPolicy == null)
                return;
            // Rows are read from the cached list by position, so positions follow the order in
            // which getConfigItems added them.
            List<ConfigItem> items = getConfigItems();
            holder.name.setText(items.get(position).name);
            holder.value.setText(items.get(position).value);
            holder.reconfigure.setOnClickListener(items.get(position).click);
        }

        @Override
        public int getItemCount() {
            List<ConfigItem> items = getConfigItems();
            return items.size();
        }
    }

    private class ConfigViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView value;
        Button reconfigure;

        ConfigViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.config_name);
            value = (TextView) itemView.findViewById(R.id.config_value);
            reconfigure = (Button) itemView.findViewById(R.id.reconfigure_button);
            // The reconfigure button starts hidden; onBindViewHolder still attaches each row's
            // click listener to it.
            reconfigure.setVisibility(View.GONE);
        }
    }
}
