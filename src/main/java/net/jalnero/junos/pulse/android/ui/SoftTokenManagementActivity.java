/*
 * Hosts the import, delete and rename actions for RSA soft tokens, with the layout's buttons
 * calling the three public click handlers. Import opens RSAImportTokenActivity directly. Delete
 * and rename go through tokenSelector, which opens SoftTokenSelectionActivity for a result with a
 * request code naming the operation. onActivityResult then looks up the chosen token through the
 * shared m_libHelper and builds confirmation, rename and failure dialogs, and the library call
 * itself runs only from a dialog's positive button. m_libHelper must be set in onCreate first, and
 * the activity closes if the library cannot be obtained.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.exception.ExceptionUtil;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.obralix.obralix.R;

/**
 * SoftTokenManagementActivity contains the options for importing, deleting and renaming
 * soft tokens in the pulse client.
 */
public class SoftTokenManagementActivity extends BaseActivity {

    /**
     * Library helper obtained once in onCreate and used to list, look up, delete and rename
     * tokens.
     */
    private RSASecurIDLibHelper m_libHelper;
    /**
     * Operation codes for tokenSelector; being final and set from literals they are constant
     * expressions, which lets them serve as case labels there.
     */
    private final int opImportToken = 0;
    private final int opDeleteToken = 1;
    private final int opRenameToken = 2;

    private void initializeUIComponents() {
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText(getString(R.string.token_mgm));
    }

    /**
     * Initiate selection of a token for operations like delete and rename.
     * Not needed for import token operation.
     * @param operation An integer identifying operations like delete and rename.
     */
    private void tokenSelector(int operation) {
        // The live nickname list is checked on each call, so with zero tokens only a short toast
        // appears and no selection screen opens.
        if (m_libHelper.getTokenNicknameList().size() > 0) {
            // Some token installed, so proceed confidently.

            // Launch the soft token selection activity.
            Intent intent = new Intent(this, SoftTokenSelectionActivity.class);
            // With the import row hidden, the selection list holds only token nicknames, so every
            // tapped row returns a token name.
            intent.putExtra(SoftTokenSelectionActivity.SHOW_IMPORT_OPTION, false);

            // The request code, not an extra, tells onActivityResult which flow to run;
            // opImportToken and unknown values start nothing.
            switch (operation) {
                case opDeleteToken:
                    startActivityForResult(intent, SoftTokenSelectionActivity.REQUEST_SOFT_TOKEN_DELETE);
                    break;
                case opRenameToken:
                    startActivityForResult(intent, SoftTokenSelectionActivity.REQUEST_SOFT_TOKEN_RENAME);
                    break;
                case opImportToken:
                    // No implementation needed, since this function is not being called for import token option.
                    break;
                default:
                    // Not a valid operation.
                    break;
            }
        } else {
            // No token installed, inform to the user.
            Toast.makeText(SoftTokenManagementActivity.this, getString(R.string.noTokenInstalled), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_CANCELED means the user backed out of the selection list, which needs no message.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // Any code other than OK or CANCELED is only logged; no dialog is shown.
        if (resultCode != Activity.RESULT_OK) {
            // Unexpected result code, log and return.
            ExceptionUtil.logEvent("Soft token management activity failed with error " + resultCode + ".", 0,
                SoftTokenManagementActivity.this, (JunosApplication) getApplicationContext());
            return;
        }

        // Returning from soft token selection activity with the selected token.
        final String auth_rsa_token_name = data.getStringExtra("auth_rsa_token_name");
        // The selection screen returns the token nickname, so metadata is fetched by nickname;
        // both flows then use the serial number and nickname from this object.
        final TokenMetadata tokenMetadata = m_libHelper.getTokenMetadata(auth_rsa_token_name);

        switch (requestCode) {
            case SoftTokenSelectionActivity.REQUEST_SOFT_TOKEN_DELETE:
                // A token whose serial number equals a profile's key path is in use by that
                // profile; this check runs before any confirmation is built.
                List<VpnProfile> vpnProfiles = ((JunosApplication) getApplicationContext()).getProfiles();

                for (VpnProfile vpnconnection : vpnProfiles) {
                    String keyPath = vpnconnection.getKeyPath();
                    String tokenSerialNumber = tokenMetadata.getSerialNumber();
                    if (keyPath != null && keyPath.equals(tokenSerialNumber)) {
                        // This token is being used in some profile, hence it can't be deleted.
                        final AlertDialog alertDialog = new AlertDialog.Builder(SoftTokenManagementActivity.this).create();
                        alertDialog.setTitle(getString(R.string.softTokenCannotDeleteRefTokenTitle));
                        alertDialog.setMessage(getString(R.string.softTokenCannotDeleteRefTokenMessage)
                                + "\n\n" + vpnconnection.getName() + "\n");
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alertDialog.show();
                        // Returning stops at the first referencing profile, so the message names
                        // only that one and no delete confirmation appears. For example, with two
                        // profiles using the token only the first in getProfiles() order is
                        // listed.
                        return;
                    }
                }

                final AlertDialog deleteDialog = new AlertDialog.Builder(this).create();
                deleteDialog.setTitle(getString(R.string.softTokenDeleteConfirmationTitle));
                deleteDialog.setMessage(getString(R.string.softTokenDeleteConfirmationMessage));

                // Built before the confirmation's Yes listener because that listener captures it
                // and shows it on failure.
                final AlertDialog failureDeleteDialog = new AlertDialog.Builder(this).create();
                failureDeleteDialog.setTitle(getString(R.string.softTokenErrorDialogTitle));
                failureDeleteDialog.setMessage(getString(R.string.softTokenDeleteFailed));
                failureDeleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion is by serial number and happens only on Yes; success
                                // shows nothing further, while false is logged and reported.
                                boolean retVal = m_libHelper.deleteToken(tokenMetadata.getSerialNumber());
                                if(!retVal) {
                                    String errorMsg = "Failed to delete soft token "+tokenMetadata.getSerialNumber()+".";
                                    ExceptionUtil.logEvent(errorMsg, 0, SoftTokenManagementActivity.this,
                                        (JunosApplication) getApplicationContext());
                                    failureDeleteDialog.show();
                                }
                            }
                        });

                // No just dismisses the dialog and leaves the token in place.
                deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                deleteDialog.show();
                break;

            case SoftTokenSelectionActivity.REQUEST_SOFT_TOKEN_RENAME:
                // Rename offers an input prefilled with the current nickname; the change is
                // applied only when OK is pressed.
                final AlertDialog renameDialog = new AlertDialog.Builder(this).create();
                renameDialog.setTitle(R.string.renameDialogTitle);
                renameDialog.setMessage(getString(R.string.renameDialogMessage));

                // Now set the view for alert dialog.
                final EditText renameInput = new EditText(this);
                renameInput.setId(R.id.edittext_rename_soft_token);
                renameInput.setText(tokenMetadata.getNickname());
                // The four numbers are the left, top, right and bottom spacing around the input.
                renameDialog.setView(renameInput, 20, 0, 20, 20);

                // Shared by the three failure paths in the OK listener below.
                final AlertDialog failureDialog = new AlertDialog.Builder(this).create();
                failureDialog.setTitle(getString(R.string.softTokenErrorDialogTitle));
                failureDialog.setMessage(getString(R.string.softTokenRenameFailed));
                failureDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                 renameDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Trimmed first, so leading or trailing spaces are neither
                                // validated nor stored.
                                String tokenNewName = renameInput.getText().toString().trim();

                                // The library's nickname check runs before the empty check; a
                                // rejected name is logged and reported, and nothing is renamed.
                                if (!m_libHelper.isNicknameOK(tokenNewName, true)) {
                                    ExceptionUtil.logEvent("Invalid nickname", 0, SoftTokenManagementActivity.this,
                                        (JunosApplication)getApplicationContext());
                                    failureDialog.show();
                                    return;
                                }

                                // An empty name that passes the library check ends in the else
                                // branch, logged and shown as a rename failure.
                                if(!TextUtils.isEmpty(tokenNewName)){
                                    if(m_libHelper.renameToken(tokenMetadata.getSerialNumber(), tokenNewName)) {
                                        // The cached metadata takes the new nickname only after
                                        // the library reports success.
                                        tokenMetadata.setNickname(tokenNewName);
                                    }else{
                                        failureDialog.show();    // Token rename is failed, display error message to the user.
                                    }
                                }else {
                                    String errorMsg = "Failed to renmae soft token "+tokenMetadata.getSerialNumber()+".";
                                    ExceptionUtil.logEvent(errorMsg, 0, SoftTokenManagementActivity.this,
                                            (JunosApplication) getApplicationContext());
                                    failureDialog.show();
                                }
                            }
                        });

                renameDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                renameDialog.show();
                break;

            default:
                // Unknown operation.
                break;
        }
    }

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.soft_token_management_old);
        initializeUIComponents();

        try {
            // On SecurIDLibException the activity finishes and m_libHelper stays null; nothing
            // else in onCreate follows this call.
            m_libHelper = RSASecurIDLibHelper.getInstance(SoftTokenManagementActivity.this);
        } catch (SecurIDLibException e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Import needs no token selection, so it starts the import screen directly and expects no
     * result.
     */
    public void onImportTokenClicked (View view) {
        Intent intent = new Intent(this, RSAImportTokenActivity.class);
        startActivity(intent);
    }

    /**
     * Delete and rename both go through tokenSelector and continue in onActivityResult.
     */
    public void onDeleteTokenClicked (View view) {
        tokenSelector(opDeleteToken);
    }

    public void onRenameTokenClicked (View view) {
        tokenSelector(opRenameToken);
    }
}
