/*
 * Lets the user pick one installed token by nickname for the activity that opened this screen.
 * Tapping a line puts the nickname into a result intent under "auth_rsa_token_name", sets
 * RESULT_OK and finishes the activity. The import line opens ImportTokenFragment through the
 * listener that onAttach sets. The nickname list is read only once, in onCreateView, and
 * refreshViews uses that stored list.
 */
package net.obralix.pws.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.jalnero.junos.pulse.android.ui.RSASecurIDLibHelper;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.psui.line.ClickableTextLine;
import net.obralix.psui.line.StraightLine;
import net.obralix.pws.R;

public class SoftTokenSelectionFragment extends BaseFragment {

    private PSCard mTokensCard;
    private PSCardList mTokenCardList;

    /**
     * Filled once in onCreateView and never re-read, so the lines show the tokens that existed
     * when the view was created.
     */
    private ArrayList<String> mTokenNameList;

    VpnProfileManager mVpnManager;
    LinkedLine importSoftToken;
    private RSASecurIDLibHelper m_libHelper;
    View mView;

    private IBaseFragmentListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_soft_token_selection, container, false);

        mTokenCardList = PSCardList.attach(mView, R.id.tokens_cardlist);
        mTokensCard = mTokenCardList.addCard();

        mVpnManager = new VpnProfileManager(getActivity().getApplicationContext());
        m_libHelper = mVpnManager.getRSASecureIdLibraryHelper();

        // No helper means no token list, so the activity closes and the view is returned without
        // any lines or bindings.
        if(m_libHelper == null) {
            getActivity().finish();
            return mView;
        }

        mTokenNameList = m_libHelper.getTokenNicknameList();

        // Looked up before refreshViews because refreshViews attaches the import listener to it.
        importSoftToken = mView.findViewById(R.id.importSoftToken);
        refreshViews();

        return mView;
    }

    /**
     * Shows the installed tokens and binds the import action.
     */
    private void refreshViews() {

        showTokensCard();
        // Import only moves on when a listener is attached. Otherwise the tap does nothing.
        importSoftToken.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.showFragment(new ImportTokenFragment());
                }
            }
        });

    }

    public void showTokensCard() {
        // Lines are appended in list order, each followed by a divider.
        for (final String tokenName : mTokenNameList) {
            mTokensCard.addLine(new ClickableTextLine(tokenName, new Runnable() {

                @Override
                public void run() {
                    Log.d("selected token " + tokenName);
                    // The nickname goes back under this key with RESULT_OK. Finishing the activity
                    // hands the result to whatever started it for a result.
                    Intent tokenNameIntent = new Intent();
                    tokenNameIntent.putExtra("auth_rsa_token_name", tokenName);
                    getActivity().setResult(Activity.RESULT_OK, tokenNameIntent);
                    getActivity().finish();
                }
            }));
            mTokensCard.addLine(new StraightLine());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the listener only when it implements IBaseFragmentListener. onDetach
        // clears it so a detached fragment cannot navigate.
        if (context instanceof IBaseFragmentListener) {
            mListener = (IBaseFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.select_soft_token);
    }
}
