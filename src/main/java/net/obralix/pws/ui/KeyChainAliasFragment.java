/*
 * Lets the user choose a client-certificate alias from the Android KeyChain and returns it to the
 * host activity. The select button reads the typed alias as a preselection and opens the system
 * chooser, with this fragment as the callback, so alias receives the choice. A non-empty alias
 * finishes the activity with RESULT_OK and the alias in "auth_cert_alias"; an empty or null one
 * shows an error whose wording differs from Android Q upward. Cancel finishes with
 * RESULT_CANCELED.
 */
package net.obralix.pws.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import net.jalnero.junos.pulse.android.util.Log;

public class KeyChainAliasFragment extends Fragment implements KeyChainAliasCallback {
    /**
     * Static and so shared by all instances; it is passed to the chooser as the requesting host
     * and must be set before the select button is pressed.
     */
    public static String serverHost;
    private View rootView;
    private TitledEditText aliasField;
    /**
     * Holds the typed alias before the chooser opens, then the chooser's answer.
     */
    private String selectedAlias;

    private void setupViews() {
        aliasField = rootView.findViewById(R.id.hostURL);
        aliasField.setText(selectedAlias);

        rootView.findViewById(R.id.btnSelectAlias).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAlias = aliasField.getText().trim();
                // An empty field becomes null so the chooser gets no preselected alias.
                if (TextUtils.isEmpty(selectedAlias))
                    selectedAlias = null;
                // An empty key type array and null issuers put no filter on the listed keys, and
                // port -1 gives no port.
                KeyChain.choosePrivateKeyAlias(KeyChainAliasFragment.this.getActivity(), KeyChainAliasFragment.this, new String[0], null, serverHost, -1, selectedAlias);
            }
        });

        rootView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyChainAliasFragment.this.getActivity().setResult(Activity.RESULT_CANCELED);
                KeyChainAliasFragment.this.getActivity().finish();
            }
        });
    }

    @Override
    public void alias(String alias) {
        // Stored before the activity check, so the value is kept even while the fragment is
        // detached.
        this.selectedAlias = alias;
        Activity a = getActivity();
        // the KeyChain callback does not arrive on the UI thread
        if (a != null)
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null alias, as the chooser returns when the user backs out, lands in the
                    // else branch.
                    if (!TextUtils.isEmpty(selectedAlias)) {
                        Activity a = getActivity();
                        Log.d("User selected alias from keystore: [{}]", selectedAlias);
                        Intent resIntent = new Intent();
                        resIntent.putExtra("auth_cert_alias", selectedAlias);
                        a.setResult(Activity.RESULT_OK, resIntent);
                        a.finish();
                    } else {
                        // From Q upward a separate string is used for the empty-alias error.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            SnackbarHelper.showSnackbar(KeyChainAliasFragment.this.getActivity(), getString(R.string.keychain_auth_key_alias_empty), Snackbar.LENGTH_LONG);
                            aliasField.showError(getString(R.string.keychain_auth_key_alias_empty), null);
                        } else {
                            SnackbarHelper.showSnackbar(KeyChainAliasFragment.this.getActivity(), getString(R.string.keychain_auth_alias_empty), Snackbar.LENGTH_LONG);
                            aliasField.showError(getString(R.string.keychain_auth_alias_empty), null);
                        }
                    }
                }
            });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getContext();
        rootView = inflater.inflate(R.layout.fragment_keychain_alias, container, false);
        setupViews();
        return rootView;
    }
}
