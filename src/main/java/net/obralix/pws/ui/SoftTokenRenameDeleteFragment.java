/*
 * Lists the installed token nicknames so the user can rename or delete one. The action comes from
 * an int extra on the host activity's intent. ACTION_RENAME picks rename, and any other value,
 * including the default 0, is treated as delete for the title, the analytics screen and the tap
 * handling. Tapping a nickname stores it in mSelectedToken and builds the matching dialog. The
 * dialog's buttons call renameToken or deleteToken on this fragment and then refreshViews, which
 * rebuilds the card or finishes the activity once no nicknames remain.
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
import net.obralix.analytics.AnalyticsManager;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.psui.line.ClickableTextLine;
import net.obralix.psui.line.StraightLine;
import net.obralix.pws.R;

public class SoftTokenRenameDeleteFragment extends BaseFragment {

    VpnProfileManager mVpnManager;
    private RSASecurIDLibHelper m_libHelper;
    View mView;
    private PSCard mTokensCard;
    private PSCardList mTokenCardList;

    /**
     * The nicknames returned by the helper at the latest rebuild. Each one becomes one clickable
     * line followed by a divider.
     */
    private ArrayList<String> mTokenNameList;

    public static String ACTION_ON_SOFT_TOKEN = "ACTION_ON_SOFT_TOKEN";
    /**
     * These are Integer objects. Comparing them with the int mAction unboxes them, so the check
     * compares values.
     */
    public static Integer ACTION_DELETE = 1;
    public static Integer ACTION_RENAME = 2;

    /**
     * Holds 0 when the extra is missing, and 0 falls into the delete branches.
     */
    private int mAction ;

    /**
     * The nickname of the last line tapped. It is set just before a dialog opens, and deleteToken
     * and renameToken read it.
     */
    private String mSelectedToken;
    ViewGroup viewGroup;

    private static final String SCREEN_RENAMEVIEW = "Rename Soft Token";
    private static final String SCREEN_DELETETOKEN = "Delete Soft Token";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_soft_token_rename, container, false);

        // The card list and card are created before the helper check, so the fields are set even
        // on the path that finishes the activity.
        mTokenCardList = PSCardList.attach(mView, R.id.tokens_cardlist);
        mTokensCard = mTokenCardList.addCard();

        this.viewGroup = container;
        mVpnManager = new VpnProfileManager(getActivity().getApplicationContext());
        m_libHelper = mVpnManager.getRSASecureIdLibraryHelper();

        if(m_libHelper == null) {
            getActivity().finish();
            return mView;
        }

        mAction = getActivity().getIntent().getIntExtra(ACTION_ON_SOFT_TOKEN, 0);

        refreshViews();

        if (mAction == ACTION_RENAME) {
            if (AnalyticsManager.getInstance() != null) {
                AnalyticsManager.getInstance().setScreenName(this, SCREEN_RENAMEVIEW);
            }
        } else {
            if (AnalyticsManager.getInstance() != null) {
                AnalyticsManager.getInstance().setScreenName(this, SCREEN_DELETETOKEN);
            }
        }
        return mView;
    }
    /**
     * Rebuilds the list of installed tokens.
     */
    private void refreshViews() {

        showTokensCard();

    }

    public void showTokensCard() {

        mTokenNameList = m_libHelper.getTokenNicknameList();
        // A null or empty list closes the activity. Because the dialogs call refreshViews after a
        // change, removing the last token ends the screen this way.
        if (mTokenNameList == null || mTokenNameList.isEmpty()){
            getActivity().finish();
        }
        else {
            if (mTokensCard != null) {
                // Clearing first stops repeated rebuilds from stacking duplicate lines.
                mTokensCard.clearLines();
            }
            for (final String tokenName : mTokenNameList) {

                // Each Runnable captures its own final tokenName. For a list ["A","B"], tapping
                // the second line sets mSelectedToken to "B".
                mTokensCard.addLine(new ClickableTextLine(tokenName, new Runnable() {

                    @Override
                    public void run() {
                        Log.d("selected token " + tokenName);
                        mSelectedToken = tokenName;
                        if (mAction == ACTION_RENAME) {
                            // The dialog constructors build and show the dialog themselves, so the
                            // local reference is not needed afterwards.
                            RenameTokenDialogue renameTokenDialogue = new RenameTokenDialogue();
                        } else {
                            DeleteTokenDialogue deleteTokenDialogue = new DeleteTokenDialogue();
                        }
                    }
                }));
                mTokensCard.addLine(new StraightLine());
            }
        }
    }

    /**
     * First maps the selected nickname to a serial number and deletes by that, returning true at
     * once on success. If there is no mapping or that delete fails, it passes mSelectedToken
     * itself to the helper. It does this only when the helper reports a nickname for that value,
     * and otherwise returns false.
     */
    public boolean deleteToken(){
        String serialNo = null;
        if(mSelectedToken == null)
            return false;
        serialNo = m_libHelper.getTokenNumberFromNickname(mSelectedToken);
        if(serialNo != null){
            if(m_libHelper.deleteToken(serialNo))
                return true;
        }
        if(mSelectedToken == null || m_libHelper.getTokenNickname(mSelectedToken) == null)
            return false;
        else
        {
            return m_libHelper.deleteToken(mSelectedToken);
        }
    }

    /**
     * Same two-step lookup as deleteToken. It renames by the serial mapped from the nickname
     * first, and if that gives no result it returns the helper's answer for mSelectedToken used
     * directly.
     */
    public boolean renameToken(String newNickName){
        String serialNo = m_libHelper.getTokenNumberFromNickname(mSelectedToken);
        if(serialNo != null){
            if(m_libHelper.renameToken(serialNo, newNickName))
                return true;
        }
        return m_libHelper.renameToken(mSelectedToken, newNickName);
    }

    @Override
    protected String getTitle() {
        // The titles reuse the analytics screen names, so the header and the tracking stay in
        // step.
        if(mAction == ACTION_RENAME)
            return SCREEN_RENAMEVIEW;
        else
            return SCREEN_DELETETOKEN;
    }

    /**
     * A fresh dialog, made for each tap, with a text field and Cancel and Rename buttons. It works
     * on the outer fragment's mSelectedToken.
     */
    public class RenameTokenDialogue {

        Dialog dialog;

        EditText editText;
        Button btCancel;
        Button btRename;

        public RenameTokenDialogue() {

            dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.layout_rename_token);

            editText = (EditText) dialog.findViewById(R.id.edRenameToken);
            btCancel = (Button) dialog.findViewById(R.id.btCancel);
            btRename = (Button) dialog.findViewById(R.id.btRename);
            setAction();
            dialog.show();

        }

        public void setAction() {

            btRename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String newName = editText.getText().toString();
                    // The helper checks the name before any rename is tried. A rejected name shows
                    // a toast and keeps the dialog open.
                    if(!m_libHelper.isNicknameOK(newName, true)){
                        Toast.makeText(getContext(), "Enter a Valid Token Name", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(renameToken(newName)){
                        // On success the list is rebuilt before the dismiss so the new nickname
                        // shows at once. On failure the dialog stays open for another try.
                        refreshViews();
                        dialog.dismiss();
                    }
                    else{
                        Toast.makeText(getContext(), "Cannot rename Token", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * The layout holds a confirmation container and an in-use container. showTokenInUseMessage
     * switches the display from the first to the second.
     */
    public class DeleteTokenDialogue {

        Dialog dialog;

        LinearLayout deleteTokenConfirmationContainer;
        LinearLayout deleteTokenInUseContainer;
        TextView softTokenCannotDeleteMessage;
        Button btDelete;
        Button btCancel;
        Button btOkay;

        public DeleteTokenDialogue() {

            dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.layout_delete_token);

            btDelete = (Button) dialog.findViewById(R.id.btDelete);
            btCancel = (Button) dialog.findViewById(R.id.btCancel);
            btOkay = (Button) dialog.findViewById(R.id.btOkay);
            deleteTokenConfirmationContainer = (LinearLayout) dialog.findViewById(R.id.deleteTokenConfirmationContainer);
            deleteTokenInUseContainer = (LinearLayout) dialog.findViewById(R.id.deleteTokenInUseContainer);
            softTokenCannotDeleteMessage = (TextView) dialog.findViewById(R.id.softTokenCannotDeleteMessage);

            setAction();
            dialog.show();
        }

        public void setAction() {

            btDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A successful delete rebuilds the list, or finishes the activity, and then
                    // dismisses. A failed delete leaves the dialog open and turns it into the
                    // in-use message, whose OK button only dismisses it.
                    if(deleteToken()){
                        refreshViews();
                        dialog.dismiss();
                    }
                    showTokenInUseMessage();
                }
            });

            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            btOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }

        public void showTokenInUseMessage() {
            // Hides the Delete and Cancel area and fills the explanation from a string resource.
            deleteTokenConfirmationContainer.setVisibility(View.GONE);
            deleteTokenInUseContainer.setVisibility(View.VISIBLE);
            String cannotDeleteMessage = getString(R.string.softTokenCannotDeleteRefTokenMessage);
            softTokenCannotDeleteMessage.setText(cannotDeleteMessage);
        }
    }

}
