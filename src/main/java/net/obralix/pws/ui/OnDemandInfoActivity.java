package net.obralix.pws.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.obralix.modules.workspace.OnDemandPresenter;
import net.obralix.pws.R;

/**
 * Tells the user, once, that the VPN now starts on demand; accepting it lets OnDemandPresenter
 * start the on-demand VPN. While it is open (or after it was opened) the presenter does not show
 * it again.
 */
public class OnDemandInfoActivity extends Activity {

    /**
     * This is static, so it lasts as long as the process. Once set, nothing here resets it to
     * false.
     */
    private static boolean sInitiated = false;

    public static boolean getOnDemandInfoActivityIntiated() {
        return sInitiated;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the dialog shows, so the presenter sees it while the dialog is open.
        sInitiated = true;
        AlertDialog dialog = new ThemedAlertBuilder(this)
                .setTitle(R.string.on_demand_notification_title)
                .setMessage(R.string.on_demand_info_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        OnDemandPresenter.getInstance(OnDemandInfoActivity.this).onOnDemandInfoShown();
                        finish();
                    }
                }).create();
        dialog.show();
    }
}
