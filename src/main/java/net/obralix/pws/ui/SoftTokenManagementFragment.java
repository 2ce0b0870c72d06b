/*
 * Shows the soft-token management screen and sends the user on to import, rename or delete.
 * onCreateView builds the view, gets the token library helper from a VpnProfileManager and calls
 * refreshViews, which sets the no-token button and binds the three action lines to onItemClicked.
 * onItemClicked moves to other fragments through the listener that onAttach sets. For rename and
 * delete it first writes the chosen action into the host activity's intent, where
 * SoftTokenRenameDeleteFragment reads it.
 */
package net.obralix.pws.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;

import net.jalnero.junos.pulse.android.ui.RSASecurIDLibHelper;
import net.obralix.analytics.AnalyticsManager;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.pws.R;

public class SoftTokenManagementFragment extends BaseFragment {

    /**
     * The host activity, only when it implements IBaseFragmentListener. onAttach sets it and
     * onDetach clears it, so every navigation call checks it for null first.
     */
    private IBaseFragmentListener mListener;

    VpnProfileManager mVpnManager;
    private RSASecurIDLibHelper m_libHelper;
    View mView;

    Button btNoTokenInstalled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_soft_token_management, container, false);
        btNoTokenInstalled = mView.findViewById(R.id.bt_NoTokenInstalled);

        mVpnManager = new VpnProfileManager(getActivity().getApplicationContext());
        m_libHelper = mVpnManager.getRSASecureIdLibraryHelper();

        // No token operations can work without the helper, so the host activity is closed. A view
        // is still returned because onCreateView must return one, and refreshViews is skipped, so
        // no click listeners get bound.
        if(m_libHelper == null) {
            getActivity().finish();
            return mView;
        }

        refreshViews();
        // The analytics singleton may be absent, and the screen name is reported only when it
        // exists.
        if (AnalyticsManager.getInstance() != null) {
            AnalyticsManager.getInstance().setScreenName(this, "Manage Soft Tokens");
        }
        return mView;
    }

    public void onItemClicked(int id) {
        int clickedResourceId = id;

        // These ids are the same ones the click listeners in refreshViews pass in, so all routing
        // happens here.
        if( clickedResourceId == R.id.importSoftToken){
            if (mListener != null) {
                mListener.showFragment(new ImportTokenFragment());
            }
        }else if(clickedResourceId == R.id.renameSoftToken ){
            // Rename needs at least one token nickname. A null or empty list shows a short toast
            // and opens no fragment.
            if(m_libHelper.getTokenNicknameList() == null || m_libHelper.getTokenNicknameList().isEmpty()) {
                Toast.makeText(getActivity(), getString(R.string.noTokenInstalled), Toast.LENGTH_SHORT).show();
            }
            else{
                if (mListener != null) {
                    // The action goes on the activity's intent, not into fragment arguments.
                    // SoftTokenRenameDeleteFragment reads it in onCreateView with a default of 0,
                    // so it must be written before showFragment. A later choice overwrites the
                    // earlier value.
                    getActivity().getIntent().putExtra(SoftTokenRenameDeleteFragment.ACTION_ON_SOFT_TOKEN, SoftTokenRenameDeleteFragment.ACTION_RENAME);
                    mListener.showFragment(new SoftTokenRenameDeleteFragment());
                }

            }
        }else if(clickedResourceId == R.id.deleteSoftToken ){
            if(m_libHelper.getTokenNicknameList() == null || m_libHelper.getTokenNicknameList().isEmpty()) {
                Toast.makeText(getActivity(), getString(R.string.noTokenInstalled), Toast.LENGTH_SHORT).show();
            }
            else{
                if (mListener != null) {
                    // Same path as rename, but it stores ACTION_DELETE so the next fragment
                    // deletes the token it is given.
                    getActivity().getIntent().putExtra(SoftTokenRenameDeleteFragment.ACTION_ON_SOFT_TOKEN, SoftTokenRenameDeleteFragment.ACTION_DELETE);
                    mListener.showFragment(new SoftTokenRenameDeleteFragment());
                }

            }
        }

    }

    /**
     * Updates the token views and binds the click actions of the
     * import, rename and delete lines.
     */
    private void refreshViews() {

        // Get the list of token serial numbers.
        ArrayList<String> tokenList = null;
        tokenList = m_libHelper.getTokenSNList();
        // The button is only ever hidden here, when at least one serial number exists. With a null
        // or empty list it keeps the visibility the layout gives it.
        if (tokenList != null && !tokenList.isEmpty()) {
            btNoTokenInstalled.setVisibility(View.GONE);
        }

        // Each line forwards its own resource id to onItemClicked. Calling refreshViews again
        // replaces the listeners, so no duplicates build up.
        LinkedLine importSoftToken = mView.findViewById(R.id.importSoftToken);
        importSoftToken.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClicked(R.id.importSoftToken);
            }
        });

        LinkedLine renameSoftToken = mView.findViewById(R.id.renameSoftToken);
        renameSoftToken.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClicked(R.id.renameSoftToken);
            }
        });

        LinkedLine deleteSoftToken = mView.findViewById(R.id.deleteSoftToken);
        deleteSoftToken.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClicked(R.id.deleteSoftToken);
            }
        });


    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-runs the token check and rebinding after any activity result, whatever the request or
        // result code.
        refreshViews();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.soft_tokens_mng);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement the listener leaves mListener null, and then the
        // import, rename and delete actions do nothing.
        if (context instanceof IBaseFragmentListener) {
            mListener = (IBaseFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
