/*
 * Lets the user type or pick a client certificate alias through the system KeyChain chooser, then
 * hands the chosen alias back to the caller as an activity result. onCreate reads the "url" and
 * "alias" extras and wires the buttons. The select button opens the chooser with this activity as
 * the callback, and alias() receives the reply. It either finishes with RESULT_OK or marks the
 * field as required, while the alias field holds the prefilled, then typed, then chosen value.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.obralix.R;

/**
 * This activity is created to handle KeyChain API calls.
 * The user enters or picks a certificate alias through the system KeyChain chooser,
 * and the selected alias is returned to the caller.
 */
public class SelectCertificateActivity extends BaseActivity implements KeyChainAliasCallback{
    private Button cancelButton;
    private Button selectButton;
    private EditText aliasName;
    private String alias;
    private String url;
    Button pickCertAlias;
    private Context m_context;

    private void initializeUIComponents() {
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText(getString(R.string.chooseCertificate));
        aliasName = (EditText) findViewById(R.id.alias_name);
        aliasName.setText(alias);
        selectButton = (Button)findViewById(R.id.select_alias);
        selectButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // An entry of only spaces trims to empty and becomes null, so the chooser opens
                // with no alias preselected rather than an empty one.
                alias = aliasName.getText().toString().trim();
                if(TextUtils.isEmpty(alias)) alias = null;
                // url is given as the host hint and -1 as the port, meaning none, with the typed
                // alias preselected; the answer arrives later through alias().
                KeyChain.choosePrivateKeyAlias(SelectCertificateActivity.this,SelectCertificateActivity.this,
                        new String[] { }, null, url,-1,alias);
            }
        });

        cancelButton=(Button)findViewById(R.id.cancel_alias);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                finish();
            }
        });

    }

    @Override
    public void alias(final String alias) {
        // KeyChain may call this off the main thread, so only the field is set here and all view
        // and result work is posted with runOnUiThread. A null alias, as when the chooser is
        // dismissed, takes the else branch.
        this.alias = alias;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!TextUtils.isEmpty(SelectCertificateActivity.this.alias)){
                    Log.d("SelectCert", "User selected alias from keystore: [" + SelectCertificateActivity.this.alias + "]");
                    Intent intent = new Intent();
                    intent.putExtra("auth_cert_alias", SelectCertificateActivity.this.alias);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }else{
                    // Android 10 (API 29) and later get their own required-alias message; in both
                    // branches the activity stays open so the user can try again.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        Toast.makeText(SelectCertificateActivity.this.m_context,getResources().
                                getString(R.string.cert_alias_is_required_qplus), Toast.LENGTH_LONG).show();
                        aliasName.setError(getString(R.string.cert_alias_is_required_qplus));
                    }else{
                        Toast.makeText(SelectCertificateActivity.this.m_context,getResources().
                                getString(R.string.cert_alias_is_required), Toast.LENGTH_LONG).show();
                        aliasName.setError(getString(R.string.cert_alias_is_required));
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Used as the toast context in alias().
        m_context = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_certificate_layout);

        url = getIntent().getStringExtra("url");
        alias = getIntent().getStringExtra("alias");

        initializeUIComponents();
    }

}
