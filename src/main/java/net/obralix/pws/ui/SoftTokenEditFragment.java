/*
 * Lets the user rename or delete one RSA soft token. The mode comes from the host activity's
 * intent extra ACTION_ON_SOFT_TOKEN and decides the title, the analytics screen name and which
 * dialog a tapped token opens. loadTokens fills the card with nicknames and finishes the activity
 * when none remain. Both dialogs act on selectedToken, which the tapped line sets, and reload the
 * list after a successful change. Rename and delete first try the serial number found from the
 * nickname, then fall back to using selectedToken itself as the identifier.
 */
package net.obralix.pws.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.jalnero.junos.pulse.android.ui.RSASecurIDLibHelper;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.psui.Card;
import net.obralix.psui.CardManager;
import net.obralix.psui.lines.ClickableTextLine;
import net.obralix.psui.lines.StraightLine;

public class SoftTokenEditFragment extends TitledFragment {
    private RSASecurIDLibHelper tokenHelper;
    VpnProfileManager profileManager;
    View rootView;
    private CardManager dialogBuilder;
    /**
     * Shared with SoftTokenListFragment, which puts one of the two action values into the activity
     * intent under this name.
     */
    public static String actionExtraName = "ACTION_ON_SOFT_TOKEN";
    public static Integer actionDelete = 1;
    public static Integer actionRename = 2;
    /**
     * Any value other than actionRename, including the default 0 when the extra is missing, is
     * handled as delete.
     */
    private int action;
    private ArrayList<String> tokenNicknames;
    private Card tokenList;
    /**
     * Nickname of the last tapped token, read by both dialogs.
     */
    private String selectedToken;

    private void reloadTokens() {
        loadTokens();
    }

    @Override
    protected String getTitle() {
        // action is an int, so the Integer constant is unboxed and compared by value.
        if (action == actionRename)
            return "Rename Soft Token";
        else
            return "Delete Soft Token";
    }

    /**
     * Returns true on the first successful delete. First the nickname is mapped to a serial and
     * deleted by serial. If that fails and getTokenNickname(selectedToken) is non-null,
     * selectedToken is passed straight to deleteToken. A null selectedToken gives false.
     */
    public boolean deleteSelectedToken() {
        if (selectedToken != null) {
            String tokenSN = tokenHelper.getTokenNumberFromNickname(selectedToken);
            if (tokenSN != null && tokenHelper.deleteToken(tokenSN))
                return true;
        }
        if (selectedToken != null && tokenHelper.getTokenNickname(selectedToken) != null)
            return tokenHelper.deleteToken(selectedToken);
        return false;
    }

    public void loadTokens() {
        tokenNicknames = tokenHelper.getTokenNicknameList();
        // A null or empty list finishes the activity, which also covers deleting the last token.
        if(tokenNicknames == null || tokenNicknames.isEmpty()) {
            getActivity().finish();
            return;
        }
            // Lines are cleared before refilling, so a reload after rename or delete does not
            // duplicate entries.
            if (tokenList != null)
                tokenList.clearLines();
            for (final String nickname : tokenNicknames) {
                tokenList.addLine(new ClickableTextLine(nickname, new Runnable() {
                    public void run() {
                        Log.d("selected token " + nickname);
                        selectedToken = nickname;
                        // Each tap builds a new dialog, and the dialog shows itself from its
                        // constructor.
                        if (action == actionRename)
                            new RenameTokenDialog();
                        else
                            new DeleteTokenDialog();
                    }
                }));
                tokenList.addLine(new StraightLine());
            }

    }

    /**
     * Same two-step lookup as deleteSelectedToken: rename by the serial found from the nickname,
     * else pass selectedToken to renameToken and return that call's result.
     */
    public boolean renameSelectedToken(String name) {
        String tokenSN = tokenHelper.getTokenNumberFromNickname(selectedToken);
        if (tokenSN != null && tokenHelper.renameToken(tokenSN, name))
            return true;
        return tokenHelper.renameToken(selectedToken, name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_soft_token_edit, container, false);
        dialogBuilder = CardManager.forView(rootView, R.id.token_items);
        tokenList = dialogBuilder.createCard();
        profileManager = new VpnProfileManager(this.getActivity().getApplicationContext());


        tokenHelper = profileManager.getRSASecureIdLibraryHelper();
        // Without the helper the activity closes and no tokens are loaded.
        if (tokenHelper == null){
            getActivity().finish();
            return rootView;
        }


        // The mode must be read before reloadTokens so the tap handlers pick the right dialog.
        action = this.getActivity().getIntent().getIntExtra(actionExtraName, 0);
        reloadTokens();

        if (action == actionRename) {
            if (AnalyticsTracker.getInstance() != null)
                AnalyticsTracker.getInstance().logFragmentScreen(this, "Rename Soft Token");
        } else {
            if (AnalyticsTracker.getInstance() != null)
                AnalyticsTracker.getInstance().logFragmentScreen(this, "Delete Soft Token");
        }
        return rootView;
    }

    public class RenameTokenDialog {
        /**
         * Built when the dialog object is created, from the fragment's context, so the fragment
         * must be attached then.
         */
        Dialog dialog = new Dialog(SoftTokenEditFragment.this.getContext());
        EditText nameInput;
        Button cancelButton;
        Button saveButton;

        class SaveClickListener implements android.view.View.OnClickListener {
            SaveClickListener() {
            }

            public void onClick(View v) {
                String newNickname = nameInput.getText().toString();

                // The helper validates the name before any rename, and an invalid name keeps the
                // dialog open.
                if(tokenHelper.isNicknameOK(newNickname, true) == false ) {
                    Toast.makeText(getContext(), "Enter a Valid Token Name", Toast.LENGTH_SHORT).show();
                    return;
                }
                // On failure the dialog stays open so the user can try another name.
                if (renameSelectedToken(newNickname)) {
                    reloadTokens();
                    dialog.dismiss();
                } else
                    Toast.makeText(getContext(), "Cannot rename Token", Toast.LENGTH_SHORT).show();
            }
        }

        class CancelRenameClickListener implements android.view.View.OnClickListener {
            CancelRenameClickListener() {
            }

            public void onClick(View arg0) {
                dialog.dismiss();
            }
        }

        /**
         * Inflates the layout, binds the buttons and shows the dialog at once; the caller keeps no
         * reference.
         */
        public RenameTokenDialog() {
            dialog.setContentView(R.layout.dialog_rename_soft_token);

            nameInput = (EditText) dialog.findViewById(R.id.renameTokenInput);
            cancelButton = (Button) dialog.findViewById(R.id.cancelBtn);
            saveButton = (Button) dialog.findViewById(R.id.saveBtn);

            bindListeners();
            dialog.show();
        }

        public void bindListeners() {
            saveButton.setOnClickListener(new SaveClickListener());
            cancelButton.setOnClickListener(new CancelRenameClickListener());
        }
    }

    public class DeleteTokenDialog {
        Dialog dialog = new Dialog(SoftTokenEditFragment.this.getContext());
        Button confirmButton;
        Button cancelButton;
        Button closeButton;
        LinearLayout buttonRow;
        LinearLayout confirmRow;
        TextView messageView;

        class ConfirmClickListener implements android.view.View.OnClickListener {
            ConfirmClickListener() {
            }

            public void onClick(View v) {
                // A failed delete shows an error and keeps the dialog open; a successful one
                // dismisses first and then updates the dismissed dialog.
                if (deleteSelectedToken()) {
                    reloadTokens();
                    dialog.dismiss();
                    showConfirmation();
                } else
                    Toast.makeText(getContext(), "Cannot delete Token", Toast.LENGTH_SHORT).show();
            }
        }

        class CancelDeleteClickListener implements android.view.View.OnClickListener {
            CancelDeleteClickListener() {
            }

            public void onClick(View v) {
                dialog.dismiss();
            }
        }

        class CloseClickListener implements android.view.View.OnClickListener {
            CloseClickListener() {
            }

            public void onClick(View v) {
                dialog.dismiss();
            }
        }

        public DeleteTokenDialog() {
            dialog.setContentView(R.layout.dialog_delete_soft_token);

            confirmButton = (Button) dialog.findViewById(R.id.confirmBtn);
            cancelButton = (Button) dialog.findViewById(R.id.cancelBtn);
            closeButton = (Button) dialog.findViewById(R.id.closeBtn);
            // buttonRow is the confirm-button row and confirmRow the close-button row;
            // showConfirmation swaps which one is visible.
            buttonRow = (LinearLayout) dialog.findViewById(R.id.confirmButtonRow);
            confirmRow = (LinearLayout) dialog.findViewById(R.id.closeButtonRow);
            messageView = (TextView) dialog.findViewById(R.id.deleteTokenMessage);
            bindListeners();
            dialog.show();
        }

        public void bindListeners() {
            confirmButton.setOnClickListener(new ConfirmClickListener());
            cancelButton.setOnClickListener(new CancelDeleteClickListener());
            closeButton.setOnClickListener(new CloseClickListener());
        }

        /**
         * Hides the confirm/cancel row, shows the close row and replaces the message with the
         * deleted text.
         */
        public void showConfirmation() {
            buttonRow.setVisibility(View.GONE);
            confirmRow.setVisibility(View.VISIBLE);
            String messageString =SoftTokenEditFragment.this.getString(R.string.token_deleted_message);
            messageView.setText(messageString);
        }
    }
}
