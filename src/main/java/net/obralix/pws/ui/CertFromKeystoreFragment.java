/*
 * Lets the user pick a client certificate from the system key store and returns its alias to the
 * hosting activity. The verify button reads the typed alias, turning blank into null, and opens
 * the system chooser through KeyChain.choosePrivateKeyAlias with this fragment as the callback.
 * alias() then receives the choice. On the UI thread it either returns the alias as the
 * "auth_cert_alias" extra with RESULT_OK and finishes the activity, or shows a required-field
 * error. Cancel finishes with RESULT_CANCELED. The alias field is shared by the click handler, the
 * callback and view re-creation.
 */
package net.obralix.pws.ui;

import android.app.Activity;
import android.content.Context;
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

import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.pws.R;

public class CertFromKeystoreFragment extends Fragment implements KeyChainAliasCallback {

    private Context m_context;
    private View view;

    /**
     * Holds the last typed or chosen alias; it is written back into the text field whenever the
     * view is rebuilt, so it outlives a recreated view while the fragment lives.
     */
    private String alias;
    /**
     * Static, so one value is shared by every instance; it is passed to the chooser as the
     * requesting host.
     */
    public static String url;
    private TitledEditText aliasName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        m_context = getContext();

        view = inflater.inflate(R.layout.fragment_cert_from_keystore, container, false);
        initializeUIComponents();
        return view;
    }

        private void initializeUIComponents() {
            aliasName = (TitledEditText)view.findViewById(R.id.aliasText);
            aliasName.setText(alias);

        view.findViewById(R.id.verify)
                .setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        alias = aliasName.getText().trim();

                        // A blank field becomes null, so the chooser opens with no preselected
                        // entry rather than an empty alias.
                        if (TextUtils.isEmpty(alias)) {
                            alias = null;
                        }
                        // url goes in as the requesting host and -1 as the port; alias, when
                        // non-null, is the entry the chooser suggests first.
                        KeyChain.choosePrivateKeyAlias(getActivity(),
                                CertFromKeystoreFragment.this,
                                new String[0],
                                null,
                                url,
                                -1,
                                alias);
                    }
                });
        view.findViewById(R.id.cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                    }
                });

    }

    @Override
    public void alias(String al) {
        // The result is stored before posting, so the UI-thread runnable reads it from the field;
        // null or empty means nothing was chosen.
        alias = al;
        Activity act = getActivity();
        if (act != null) {
            // The UI work is posted to the main thread because the callback may arrive on another
            // thread; with no attached activity the result is dropped.
            act.runOnUiThread(new Runnable() {
                public void run() {
                    if (!TextUtils.isEmpty(alias)) {
                        Activity act = getActivity();

                        Log.d("User selected alias from keystore: [{}]", alias);

                        Intent output = new Intent();
                        output.putExtra("auth_cert_alias", alias);
                        act.setResult(Activity.RESULT_OK, output);
                        act.finish();
                    } else {
                        // Android 10 (Q) and later use a different message string; both branches
                        // show it as a snackbar and as an error on the alias field.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        {
                            PSSnackBar.show(getActivity(),getString(R.string.cert_alias_is_required_qplus),PSSnackBar.LENGTH_LONG);
                            aliasName.showError(getString(R.string.cert_alias_is_required_qplus),null);
                        }
                        else
                        {
                            PSSnackBar.show(getActivity(),getString(R.string.cert_alias_is_required),PSSnackBar.LENGTH_LONG);
                            aliasName.showError(getString(R.string.cert_alias_is_required),null);
                        }
                    }
                }
            });
        }
    }
}
