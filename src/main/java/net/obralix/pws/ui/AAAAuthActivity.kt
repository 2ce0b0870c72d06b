/*
 * Hosts AAAAuthFragment and hands the cookie it reports back to the caller as an activity result.
 * The fragment gets this activity's intent extras as its arguments. On a cookie the activity sets
 * RESULT_OK with EXTRA_DSID_RESPONSE and finishes.
 */
package net.obralix.pws.ui

import android.content.Intent
import android.os.Bundle
import net.jalnero.junos.pulse.android.ui.BaseActivity

class AAAAuthActivity : BaseActivity(), AAAAuthFragment.DsidListener {

    companion object {
        const val EXTRA_DSID_RESPONSE = "EXTRA_DSID_RESPONSE"
        const val PREF_COOKIE = "PREF_DSID"

    }

    /** Called when the activity is first created.  */
    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.aaa_auth_layout)
        // Skipped on recreation, because the fragment manager restores the existing fragment and a
        // second add would duplicate it.
        if (icicle == null) {
            val ft = getFragmentManager().beginTransaction()
            val aaaAuthFrag = AAAAuthFragment()
            aaaAuthFrag.arguments = getIntent().extras
            ft.add(R.id.auth_fragment, aaaAuthFrag).commit()
        }
    }

    override fun onDSIDCookieReceived(cookie: String?) {
        val intent = Intent()
        intent.putExtra(EXTRA_DSID_RESPONSE, cookie)
        setResult(RESULT_OK, intent)
        finish()
    }


}
