/*
 * Builds a card for one VPN connection, with a title row for the profile, optional extra info
 * rows, a keyed status slot and a start/stop button. Callers call configure once, then drive the
 * card with beginConnecting, showInfo, showTimer, updateMessage or connection events through
 * onBind. The secure flag is shared state: setSecure swaps the title icon and button background,
 * and resolveUrl reads it to pick the subtitle. Flags such as showBusy and cancelable must be set
 * before configure, because configure reads them only once.
 */
package net.obralix.pws.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.vpn.Profile;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.sdp.SDPEnrollmentController;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.psui.Card;
import net.obralix.psui.CardManager;
import net.obralix.psui.ConnectionEvent;
import net.obralix.psui.ItemFactory;
import net.obralix.psui.lines.ButtonsLine;
import net.obralix.psui.lines.InfoLine;
import net.obralix.psui.lines.LinkLine;
import net.obralix.psui.lines.PlaceholderLine;
import net.obralix.psui.lines.StraightLine;
import net.obralix.psui.lines.TitleLine;

public class ConnectionDialog extends Card {
    /**
     * Read only in configure: when true and a profile is given, the title becomes the connecting
     * string.
     */
    private boolean showBusy = false;

    private boolean cancelable = false;
    /**
     * Stays null until configure adds the button row, and only when a spinner action is given;
     * setSecure checks for null before restyling it.
     */
    private ButtonsLine progressIcon = null;

    /**
     * Footer heading kept by beginConnecting so later showInfo and updateMessage calls reuse it.
     */
    private String heading;
    private int timerValue;
    private boolean secure = false;
    private TitleLine statusItem;
    private VpnProfile vpnProfile;
    private Context context;
    private IAndroidWrapper wrapper;
    /**
     * Set only in configure when a profile exists; showInfo then shows the maximum-connections
     * icon.
     */
    private boolean connectionLimited=false;

    public ConnectionDialog(Context context) {
        super();
        this.context = context;
        // The wrapper is resolved here because configure asks it for the SDP version.
        wrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
    }

    private void addDividerLine(){
        this.addLine(new StraightLine());
    }

    /**
     * Returns "" without a profile. For a connection set profile the result depends on secure:
     * when true it gives the application's active VPN URL, otherwise the connection set value. For
     * any other profile it gives the profile URL.
     */
    private String resolveUrl() {
        Profile vp = this.vpnProfile;
        if (vp == null) {
            return "";
        }

        String url = vp.getUrl();
        VpnProfile profile = this.vpnProfile;
        if (profile instanceof SmartConnectionSetVpnProfile) {
            SmartConnectionSetVpnProfile connectionSetVpnProfile = (SmartConnectionSetVpnProfile) profile;
            url = (this.secure ? JunosApplication.getApplication().getActiveVpnUrl() : connectionSetVpnProfile.getConnectionSet());
        }
        return url;
    }

    private void showConnectingText() {
        setStatusText("..." + context.getString(R.string.footer_connecting).toUpperCase() + "...");
    }

    public ConnectionDialog configure(VpnProfile vpnProfile, boolean hasBackground, Runnable spinnerButtonAction, Runnable openConnection, Runnable titleAction, Runnable topproxyaction, Runnable bottomproxyaction, final int spinnerImg, final Runnable restartConnection, final int spinnerImgRes) {
        // secure is set first so that resolveUrl and the button row built below already see it.
        setSecure(hasBackground);
        this.vpnProfile = vpnProfile;
        if (this.wrapper.getSdpVersion() == SDPEnrollmentController.SDPVersion.VERSION_3) {
            if (this.vpnProfile != null) {
                this.vpnProfile.isSDPProfile();
            }
        }
        String resolvedUrl = "";
        // profileName holds the profile name and becomes the title, while resolvedUrl holds the
        // resolved URL and becomes the subtitle.
        String profileName = vpnProfile != null ? vpnProfile.getName() : resolvedUrl;
        if (vpnProfile != null) {
            resolvedUrl = resolveUrl();
            connectionLimited =new VpnProfileManager(context).isConnectionLimited();
        }
        // Without a profile the card shows only the connecting title and an add link, and returns
        // early, so no status slot, button or halo is set up.
        if (vpnProfile == null) {
            setTitleResource(R.string.connecting);
            LinkLine linkLine = new LinkLine(this.context.getString(R.string.footer_add), null, titleAction);
            linkLine.setDividerVisible(false);
            addLine(linkLine);
            return this;
        } else if (vpnProfile != null) {
            if (this.showBusy) {
                setTitleResource(R.string.connecting);
            }

            if(openConnection!= null) {
                // When openConnection is given, the icon follows hasBackground; otherwise the
                // plain trusted icon is always used.
                statusItem = ItemFactory.title(profileName, resolvedUrl, (hasBackground  ? R.drawable.ic_connection_trusted_secure : R.drawable.ic_connection_trusted), titleAction, openConnection);
                addLine(statusItem);
            } else {
                statusItem = ItemFactory.title(profileName, resolvedUrl, (R.drawable.ic_connection_trusted), titleAction);
                addLine(statusItem);
            }

            // A single divider comes before either or both info rows.
            if (topproxyaction != null || bottomproxyaction != null){
                addDividerLine();
            }

            if(topproxyaction != null){
                addLine(new InfoLine(R.string.deactivate, topproxyaction));
            }

            if(bottomproxyaction != null){
                addLine(new InfoLine(R.string.support_email_title, bottomproxyaction));
            }



        }
        // Reserves the "connection_status" key that setStatusText and showConnectingText later
        // write under.
        addLine("connection_status", new PlaceholderLine());
        if (spinnerButtonAction != null) {
            // The button is left off for on-demand profiles unless they are SDP profiles.
            if (this.vpnProfile.isSDPProfile() || !this.vpnProfile.isOnDemandProfile()) {
                this.progressIcon = ItemFactory.buttons(spinnerImg, this.secure, spinnerButtonAction);
                addLine(this.progressIcon);
            }
        }
        // The halo follows cancelable as it is at this point, so setCancelable must come before
        // configure.
        setHalo(this.cancelable);
        return this;
    }




    public void showMessage(String heading, String message) {
        showMessageWithIcon(heading, message, 0);
        // After the footer is set, the status slot reads "...CONNECTING..." in upper case.
        showConnectingText();
    }

    public ConnectionDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public void updateMessage(String message) {
        // Any update drops the secure state first, which switches to the restart button and plain
        // icon; with a null message only that switch happens.
        setSecure(false);
        if (message != null) {
            showMessageWithIcon(heading, message, 0);
        }
    }

    public ConnectionDialog setShowBusy(boolean showBusy) {
        this.showBusy = showBusy;
        return this;
    }

    public ConnectionDialog showInfo(String message) {
        showMessageWithIcon(this.heading, message, (connectionLimited ? R.drawable.ic_connection_maximum : 0));
        return this;
    }

    public boolean isCancelable() {
        return this.cancelable;
    }

    public ConnectionDialog setStatusText(String message) {
        addLine("connection_status", ItemFactory.centeredText(message));
        return this;
    }

    public ConnectionDialog showMessageWithIcon(String heading, String message, int iconResource) {
        setFooter(heading, message, iconResource);
        return this;
    }

    /**
     * Only the secure branch refreshes the subtitle, and because resolveUrl reads secure, a
     * connection set profile then shows the active VPN URL. The non-secure branch leaves the
     * subtitle as it was.
     */
    public ConnectionDialog setSecure(boolean secure) {
        this.secure = secure;
        if (this.secure) {
            if (this.progressIcon != null) {
                this.progressIcon.setButtonBackground(R.drawable.button_stop);
            }
            if (this.statusItem != null) {
                this.statusItem.setImageRes(R.drawable.ic_connection_trusted_secure);
                this.statusItem.setSubtitle(resolveUrl());
            }
        } else {
            if (this.progressIcon != null) {
                this.progressIcon.setButtonBackground(R.drawable.button_restart);
            }
            if (statusItem != null) {
                statusItem.setImageRes(R.drawable.ic_connection_trusted);
            }
        }
        return this;
    }

    public void beginConnecting(String heading, String message) {
        // Secure is set before showInfo so the stop button and secure icon are in place when the
        // footer appears.
        setSecure(true);
        this.heading = heading;
        this.showInfo(message);
    }

    /**
     * The heading is cleared, so later showInfo or updateMessage calls have no heading until
     * beginConnecting sets one again. A null time shows as 00:00:00.
     */
    /**
     * Shows a status text in the given colour in the right footer (the one label a custom colour
     * applies to).
     */
    public void showStatusLabel(String label, int color) {
        this.textColor = color;
        setFooterRight(label);
    }

    public void showTimer(String timerText, int timerValue) {
        if (this.statusItem != null) {
            this.statusItem.setImageRes(R.drawable.ic_connection_trusted);
        }
        this.heading = null;
        this.timerValue = timerValue;
        // Because heading was just nulled, the timer footer always shows without a heading.
        this.showMessageWithIcon(this.heading, (timerText == null ? "00:00:00" : timerText), 0);
    }

    @Override
    public void onBind(ConnectionEvent event) {
        // Only type 3 clears secure. For example, type 0 sets secure and puts the text in the
        // right footer, type 1 puts it in the left footer, type 2 shows the connecting text, and
        // type 3 changes only the styling.
        setSecure(event.getType() != 3);
        int eventType = event.getType();
        if (eventType == 0) {
            setFooterRight(event.getText());
        } else if (eventType == 1) {
            setFooterLeft(event.getText());
        } else if (eventType == 2) {
            showConnectingText();
        }
    }

    public static void openEditConnection(Context context, VpnProfile vpnProfile) {
        Intent intent = new Intent(context, ActivityEditConnection.class);
        // With no profile the editor starts with no "editConnectionId" extra.
        if (vpnProfile != null) {
            intent.putExtra("editConnectionId", vpnProfile.getDatabaseId());
        }
        context.startActivity(intent);
    }

    /**
     * Returns null without adding a card when there is no activity. Otherwise the card is
     * configured without a profile, so its add link opens the editor with no id, and it is
     * registered under "active".
     */
    public static ConnectionDialog showIn(final Activity cxt, CardManager cardManager){
        if(cxt == null){
            return null;
        }
        ConnectionDialog connectionDialog = new ConnectionDialog(cxt);
        connectionDialog.configure(null, false, null, null, new Runnable() {
            public void run() {
                ConnectionDialog.openEditConnection(cxt, null);
            }
        }, null, null, 0, null,0);
        cardManager.addCard("active", connectionDialog);
        return connectionDialog;
    }


}
