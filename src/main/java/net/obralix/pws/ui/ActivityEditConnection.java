package net.obralix.pws.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.pws.R;

/**
 * Adds a VPN connection, or edits the one whose id is in the "editConnectionId" extra: name,
 * server URL and user name, saved through VpnProfileManager. A "URL" extra fills the server
 * field of a new connection.
 */
public class ActivityEditConnection extends Activity {

    private VpnProfileManager mProfileManager;
    private VpnProfile mProfile;
    private EditText mName;
    private EditText mUrl;
    private EditText mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_connection);
        mProfileManager = new VpnProfileManager(this);
        mName = findViewById(R.id.edit_connection_name);
        mUrl = findViewById(R.id.edit_connection_url);
        mUser = findViewById(R.id.edit_connection_user);

        // An id of -1 means no id was given. That, or an id with no stored profile, makes this
        // screen add a new connection.
        long id = getIntent().getLongExtra("editConnectionId", -1L);
        mProfile = id == -1L ? null : mProfileManager.getProfile(id);
        if (mProfile != null) {
            mName.setText(mProfile.getName());
            mUrl.setText(mProfile.getUrl());
            mUser.setText(mProfile.getUsername());
        } else if (getIntent().getStringExtra("URL") != null) {
            mUrl.setText(getIntent().getStringExtra("URL"));
        }
        findViewById(R.id.edit_connection_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Refuses an empty name or a server that is not a web address; otherwise saves and closes.
     * Returns the saved connection's id, or -1 when refused.
     */
    long save() {
        String name = mName.getText().toString().trim();
        String url = mUrl.getText().toString().trim();
        // Every field is checked before returning, so each wrong field shows its own error at
        // once.
        boolean ok = true;
        if (TextUtils.isEmpty(name)) {
            mName.setError(getString(R.string.profile_create_required_field));
            ok = false;
        }
        if (TextUtils.isEmpty(url)) {
            mUrl.setError(getString(R.string.profile_create_required_field));
            ok = false;
        } else if (!Patterns.WEB_URL.matcher(url).matches()) {
            mUrl.setError(getString(R.string.enter_valid_server_url));
            ok = false;
        }
        if (!ok) {
            return -1L;
        }
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        // The user name is optional and may be saved empty.
        String user = mUser.getText().toString().trim();
        long id;
        if (mProfile == null) {
            // A new connection is saved with database id -1, flags 0, a manual trigger and an idle
            // timeout of 0.
            id = mProfileManager.saveConnection(-1L, name, url, user, 0, null, null, null, null, null,
                    true, null, VpnProfile.Trigger.Manual.ordinal(), 0, null);
            // a new row is not in the application's profile list until it is read again
            JunosApplication.getApplication().refreshProfiles();
        } else {
            // Editing keeps the stored flags, realm, role, certificate fields, trigger and idle
            // timeout. Only the name, URL and user change.
            id = mProfileManager.saveConnection(mProfile.getDatabaseId(), name, url, user, mProfile.getFlags(),
                    mProfile.getRealm(), mProfile.getRole(), mProfile.getCertPath(), mProfile.getKeyPath(),
                    mProfile.getCertAlias(), true, null, mProfile.getTrigger().ordinal(),
                    mProfile.getIdleTimeout(), null);
        }
        // The screen closes on both paths, and only after the save.
        finish();
        return id;
    }
}
