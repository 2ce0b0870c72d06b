package net.obralix.pws.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts SAMLAuthenticationFragment on the identity provider's page (the "url" extra) and returns
 * the SAML assertion it reads to the caller: the form's post URL and the SAML response.
 */
public class SAMLAuthenticationActivity extends Activity implements SAMLAuthenticationFragment.SamlListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            SAMLAuthenticationFragment fragment = new SAMLAuthenticationFragment();
            // The intent's extras, including "url", become the fragment's arguments.
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onSamlAssertionReceived(String samlUrl, String samlResponse) {
        Intent result = new Intent();
        result.putExtra("PostUrl", samlUrl);
        result.putExtra("SamlResponse", samlResponse);
        // The caller gets both values under the keys PostUrl and SamlResponse.
        setResult(RESULT_OK, result);
        finish();
    }
}
