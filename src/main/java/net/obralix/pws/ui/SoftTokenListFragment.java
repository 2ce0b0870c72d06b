/*
 * Entry screen for managing RSA soft tokens, whose add, rename and delete lines all go through
 * onTokenActionSelected. Add asks the attached FragmentListener for RsaTokenImportFragment. Rename
 * and delete first check the helper's nickname list; when it has entries they put the mode into
 * the activity intent under SoftTokenEditFragment's extra name and ask for SoftTokenEditFragment,
 * and otherwise they show a no-tokens toast. The activity finishes if the helper is unavailable,
 * and setupActions runs again on each activity result.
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
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.modules.vpn.VpnProfileManager;

public class SoftTokenListFragment extends TitledFragment {
    private RSASecurIDLibHelper tokenHelper;
    VpnProfileManager profileManager;
    View rootView;
    Button tokenButton;
    private FragmentListener fragmentListener;

    private void setupActions() {

        // tList holds serial numbers; when any exist the hideAdd button is set to GONE, and
        // nothing here makes it visible again.
        ArrayList<String> tList = tokenHelper.getTokenSNList();

        if (tList != null && !tList.isEmpty())
        {
            tokenButton.setVisibility(View.GONE);
        }

        ((LinkedLine) rootView.findViewById(R.id.addBtn)).setAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTokenActionSelected(R.id.addBtn);
            }
        });

        ((LinkedLine) rootView.findViewById(R.id.rename_btn)).setAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTokenActionSelected(R.id.rename_btn);
            }
        });

        ((LinkedLine) rootView.findViewById(R.id.delete_btn)).setAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTokenActionSelected(R.id.delete_btn);
            }
        });

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_soft_token_list, container, false);

        tokenButton = (Button) rootView.findViewById(R.id.hideAdd);

        profileManager = new VpnProfileManager(getActivity().getApplicationContext());
        tokenHelper = profileManager.getRSASecureIdLibraryHelper();
        if (tokenHelper == null){
            getActivity().finish();
            return rootView;
        }

        setupActions();

        if (AnalyticsTracker.getInstance() != null)
            AnalyticsTracker.getInstance().logFragmentScreen(this, "Manage Soft Tokens");

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentListener = null;
    }

    /**
     * id is one of the three layout ids, and any other id does nothing.
     */
    public void onTokenActionSelected(int id) {
        if (id == R.id.addBtn) {
            if (fragmentListener != null)
                fragmentListener.onFragmentSelected(new RsaTokenImportFragment());
        } else if (id == R.id.rename_btn) {

            // Both the null check and the empty check call getTokenNicknameList, so the helper is
            // queried twice.
            if (tokenHelper.getTokenNicknameList() != null && !tokenHelper.getTokenNicknameList().isEmpty())
            {
                // With no attached listener nothing happens and no toast is shown.
                if (fragmentListener != null) {
                    // The mode goes into the host activity's intent because SoftTokenEditFragment
                    // reads it from getActivity().getIntent().
                    getActivity().getIntent().putExtra(SoftTokenEditFragment.actionExtraName, SoftTokenEditFragment.actionRename);
                    fragmentListener.onFragmentSelected(new SoftTokenEditFragment());
                }
            }
            else
            {
                Toast.makeText(getActivity(), getString(R.string.no_tokens), Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.delete_btn) {

            if (tokenHelper.getTokenNicknameList() != null && !tokenHelper.getTokenNicknameList().isEmpty())
            {

                if (fragmentListener != null) {
                    getActivity().getIntent().putExtra(SoftTokenEditFragment.actionExtraName, SoftTokenEditFragment.actionDelete);
                    fragmentListener.onFragmentSelected(new SoftTokenEditFragment());
                }
            }
            else
            {
                Toast.makeText(getActivity(), getString(R.string.no_tokens), Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.token_list_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reads the serial list again and sets the three actions again after any activity result.
        setupActions();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set only when the context implements FragmentListener.
        if (context instanceof FragmentListener)
            fragmentListener = (FragmentListener) context;
    }
}
