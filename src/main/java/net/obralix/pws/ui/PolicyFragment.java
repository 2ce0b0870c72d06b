/*
 * Shows the policy screen as three swipeable pages under a tab strip: restrictions, policy status
 * and configuration. The tab strip and the ViewPager are wired both ways, so swiping moves the tab
 * indicator and tapping a tab moves the pager. Pages come from the nested PagerAdapter, whose page
 * count is taken from the number of tabs added, so the tab order must match the positions handled
 * in getItem. A refresh button sends a policy request through the workspace REST protocol proxy.
 */
package net.obralix.pws.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.pws.R;

public class PolicyFragment extends Fragment {
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private IWorkspaceRestProtocol mProto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_policy, container, false);

        //Setting the tab layout for the fragment
        final TabLayout tab_layout = (TabLayout) view.findViewById((R.id.tab_layout));
        // The strip uses the dark primary color as background and white for both normal and
        // selected text, so selected tabs are not told apart by text color.
        int accentColor = getResources().getColor(R.color.ColorPrimaryDark);
        tab_layout.setBackgroundColor(accentColor);
        int textColor = getResources().getColor(R.color.ColorWhite);
        tab_layout.setTabTextColors(textColor, textColor);
        // Tab order fixes page positions: restrictions is 0, policy status 1 and configuration 2,
        // matching the cases in PagerAdapter.getItem.
        tab_layout.addTab(tab_layout.newTab().setText(getString(R.string.restrictions).toUpperCase()));
        tab_layout.addTab(tab_layout.newTab().setText(getString(R.string.policy_status).toUpperCase()));
        tab_layout.addTab(tab_layout.newTab().setText(getString(R.string.configuration).toUpperCase()));

        tab_layout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Setting the view pager
        mViewPager = view.findViewById(R.id.pager);
        //Creating the pager adapter
        mPagerAdapter = new PagerAdapter(getChildFragmentManager(), tab_layout.getTabCount());
        mViewPager.setAdapter(mPagerAdapter);

        // Swipes update the selected tab; the listener below covers the other direction, moving
        // the pager when a tab is tapped.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tab_layout));

        tab_layout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The third argument is null here, where PolicyStatusTabFragment passes its listener; this
        // proxy is used only to send the refresh request below.
        mProto = ModuleRegistry.getProxy(this, IWorkspaceRestProtocol.class, null);
        Button mRefreshPolicyButton = (Button) view.findViewById(R.id.refreshPolicyButton);
        mRefreshPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProto.requestPolicy();
            }
        });
        return view;
    }

    /**
     * Builds a new tab fragment on each getItem call; FragmentStatePagerAdapter may destroy pages
     * that leave the kept range and ask for them again.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        int mNumOfTabs;

        public PagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    PolicyRestrictionsTabFragment restrictionsTab = new PolicyRestrictionsTabFragment();
                    return restrictionsTab;
                case 1:
                    PolicyStatusTabFragment statusTab = new PolicyStatusTabFragment();
                    return statusTab;
                case 2:
                    ConfigTabFragment configTab = new ConfigTabFragment();
                    return configTab;
                default:
                    // Positions past 2 return null; getCount keeps the pager within 0 to
                    // mNumOfTabs - 1, so this is reached only if a tab is added without a matching
                    // case.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }
}
