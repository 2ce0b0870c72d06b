/*
 * Lists RSA soft-token nicknames from the SecurID helper and returns the tapped one to the host
 * activity in "auth_rsa_token_name" with RESULT_OK. onCreateView builds the card, gets the helper
 * from VpnProfileManager and finishes the activity at once if there is none; otherwise it loads
 * the nicknames and fills the list. An add line asks the attached FragmentListener to show
 * RsaTokenImportFragment.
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
import net.obralix.psui.Card;
import net.obralix.psui.CardManager;
import net.obralix.psui.lines.ClickableTextLine;
import net.obralix.psui.lines.StraightLine;

public class RsaTokenSelectFragment extends TitledFragment {
    private RSASecurIDLibHelper tokenHelper;
    VpnProfileManager profileManager;

    View rootView;
    /**
     * Set in onAttach only when the context implements FragmentListener and cleared in onDetach,
     * so navigation requests are dropped while detached.
     */
    private FragmentListener fragmentListener;
    LinkedLine tokenLine;
    private CardManager builder;
    private ArrayList<String> tokenNicknames;
    private Card tokenList;

    private void setupTokenLine() {
        // Must run after tokenNicknames is loaded in onCreateView.
        populateTokenList();
        tokenLine.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragmentListener != null) {
                    fragmentListener.onFragmentSelected(new RsaTokenImportFragment());
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentListener = null;
    }

    @Override
    protected String getTitle() {
        return this.getString(R.string.select_softtoken);
    }

    public void populateTokenList() {
        // Each nickname adds a clickable line followed by a divider, so n tokens give 2n lines.
        for (final String nickname : tokenNicknames) {
            tokenList.addLine(new ClickableTextLine(nickname, new Runnable() {
                public void run() {
                    Log.d("selected token " + nickname);
                    Intent resIntent = new Intent();
                    resIntent.putExtra("auth_rsa_token_name", nickname);
                    getActivity().setResult(Activity.RESULT_OK, resIntent);
                    getActivity().finish();
                }
            }));
            tokenList.addLine(new StraightLine());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_rsa_token_select, container, false);
        builder = CardManager.forView(rootView, R.id.token_items);
        tokenList = builder.createCard();
        profileManager = new VpnProfileManager(this.getActivity().getApplicationContext());
        tokenHelper = profileManager.getRSASecureIdLibraryHelper();
        // Without the helper no list or add action is set up, and the bare root view is returned
        // while the activity closes.
        if (tokenHelper == null){
            getActivity().finish();
            return rootView;
        }


        tokenNicknames = tokenHelper.getTokenNicknameList();
        tokenLine = (LinkedLine) rootView.findViewById(R.id.addBtn);
        setupTokenLine();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener)
            fragmentListener = (FragmentListener) context;
    }
}
