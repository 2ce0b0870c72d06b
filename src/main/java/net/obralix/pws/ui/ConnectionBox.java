/*
 * Shows one VPN profile as a card: a title with a status dot and URL subtitle, optional intranet
 * and email links, a keyed status line, a connect button and a footer with user name and session
 * counter. setProfile builds the lines once, and the event methods (onConnected, onDisconnected,
 * onReconnecting, onTimerExpired, onViewChangedPartially) later recolour the dot and button,
 * rewrite the footer and replace the status line. setIsHomeScreen and setAsDefaultConnection must
 * be called before setProfile, because setProfile reads their flags. mUsername carries the user
 * name from connection events into every later footer.
 */
package net.obralix.pws.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.sdp.ISDPController;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.psui.Lines;
import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.psui.PartiallyChangedViewData;
import net.obralix.psui.line.ButtonLine;
import net.obralix.psui.line.InfoLine;
import net.obralix.psui.line.LinkLine;
import net.obralix.psui.line.PlaceholderLine;
import net.obralix.psui.line.StraightLine;
import net.obralix.psui.line.TitleLine;
import net.obralix.pws.R;

public class ConnectionBox extends PSCard {
    /**
     * Footer text used by onTimerExpired when it is given a null timer.
     */
    public static final String ZERO_COUNTER = "00:00:00";

    /**
     * Keys carried in PartiallyChangedViewData; onViewChangedPartially treats every key except
     * DISCONNECTED as connected.
     */
    public static final int TIME_CHANGED = 0;
    public static final int USER_CHANGED = 1;
    public static final int IS_RECONNECTING = 2;
    public static final int DISCONNECTED = 3;
    /**
     * setProfile puts a placeholder under this key, and setConnectionStateText later replaces it
     * in the same place.
     */
    private static final String CONNECTION_STATUS_ID = "connection_status";
    private Context mContext;
    private VpnProfile mVpnProfile;
    private ButtonLine mButton;
    private TitleLine mTitle;
    private boolean mIsHomeScreen = false;
    private boolean mIsDefault = false;
    private boolean mIsConnected = false;
    /**
     * Read from VpnProfileManager in setProfile; when true, session-counter footers get the
     * limited burst icon.
     */
    private boolean mIsLimited = false;
    private ButtonLine mHomeButton = null;
    /**
     * Set by onConnected and cleared by disconnect and timer expiry, so footers written afterwards
     * show no user.
     */
    private String mUsername;

    private IAndroidWrapper mAndroidWrapper;

    public ConnectionBox(@NonNull Context context) {
        super();
        this.mContext = context;
        // setProfile asks this proxy for the SDP version.
        mAndroidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);

    }

    /**
     * Builds the card's lines in order: title, optional divider with intranet and email links,
     * status placeholder, then connect button and, when onDone is given, its button (titled
     * vpnProfile_Size). A null profile yields only an add-connection link and returns early. The
     * connected flag is applied before the title and button exist, so the title icon is chosen
     * here from mIsConnected.
     */
    public ConnectionBox setProfile(VpnProfile profile,
                                    boolean connected,
                                    Runnable onConnect,
                                    Runnable onDetails,
                                    Runnable onEdit,
                                    Runnable onIntranet,
                                    Runnable onEmail,
                                    @StringRes int buttonStringId,
                                    Runnable onDone, int vpnProfile_Size) {

        setIsConnected(connected);
        mVpnProfile = profile;
        boolean isModeSDP = (mAndroidWrapper.getSdpVersion() == net.obralix.modules.sdp.SDPEnrollmentController.SDPVersion.VERSION_3);

        if (isModeSDP && mVpnProfile != null) {
            mVpnProfile.isSDPProfile();
        }

        String name = "";
        String sub = "";
        if (profile != null) {
            name = profile.getName();
            // Depends on the connected flag set just above: a connected smart connection set shows
            // the active VPN URL, and a disconnected one shows its connection set.
            sub = getUrlAsPerConnectionStatus();
        	VpnProfileManager mgr = new VpnProfileManager(mContext);
            mIsLimited = mgr.isConnectionLimited();
        }

        // Without a profile the card only offers to add a new connection.
        if (profile == null) {
            setHeader(R.string.home_connection);
            LinkLine tmpButton = new LinkLine(mContext.getString(R.string.please_add_connection), null, onEdit);
            tmpButton.setShowDivider(false);
            addLine(tmpButton);
            return this;
        }

        if (mIsHomeScreen) {
            setHeader(R.string.home_connection);
        }

        int iconId = R.drawable.gray_circle;

        // Only titles with a details action get the green dot when connected; without one, the dot
        // starts gray whatever the state.
        if (onDetails != null) {
            mTitle = Lines.title(name, sub, mIsConnected ?
                    R.drawable.green_circle : iconId,
                    onEdit, onDetails);

            addLine(mTitle);
        } else {
            mTitle = Lines.title(name, sub, R.drawable.gray_circle, onEdit);
            addLine(mTitle);
        }

        // The divider is added only when at least one link line follows it.
        if ((onIntranet != null) || (onEmail != null)) {
            addDeviderLine();
        }

        if (onIntranet != null) {
            addLine(new InfoLine(R.string.intranet, onIntranet));
        }

        if (onEmail != null) {
            addLine(new InfoLine(R.string.email, onEmail));
        }

        setLine(CONNECTION_STATUS_ID, new PlaceholderLine());

        // mVpnProfile is non-null here because the null case returned earlier; non-SDP on-demand
        // profiles get no connect button.
        if ((onConnect != null)
            && (mVpnProfile.isSDPProfile() || !mVpnProfile.isOnDemandProfile())) {

            mButton = Lines.button(buttonStringId, mIsConnected, onConnect);
            addLine(mButton);
        }

        if (onDone != null) {
            mHomeButton = Lines.button(vpnProfile_Size, onDone);
            addLine(mHomeButton);
        }

        // Uses mIsDefault, so setAsDefaultConnection has to run before this method for the
        // highlight to show.
        highlight(mIsDefault);
        return this;
    }

    /**
     * Subtitle for the title line: empty with no profile, the profile URL for ordinary profiles,
     * and for smart connection sets the active VPN URL when connected or the connection set when
     * not.
     */
    private String getUrlAsPerConnectionStatus() {
        if (mVpnProfile == null){
            return "";
        }
        String url = mVpnProfile.getUrl();
        if (mVpnProfile instanceof SmartConnectionSetVpnProfile){
            SmartConnectionSetVpnProfile smartConnectionSetVpnProfile =
                    (SmartConnectionSetVpnProfile)mVpnProfile;
            if (mIsConnected) {
                url = JunosApplication.getApplication().getActiveVpnUrl();
            } else {
                url = smartConnectionSetVpnProfile.getConnectionSet();
            }
        }
        return url;
    }

    /**
     * The name is stored before the counter is written, so the footer shows the user next to the
     * counter.
     */
    public void onConnected(String name, String sessionCounter) {
        setIsConnected(true);
        mUsername = name;
        setSessionCounter(sessionCounter);
    }

    /**
     * Stores the counter colour in the inherited mTextColor before the footer is redrawn.
     */
    public void onDisconnected(String footer, @ColorInt int counterColor) {
        mUsername = null;
        mTextColor = counterColor;
        onDisconnected(footer);
    }

    /**
     * A null footer leaves the footer as it was; only the dot and button turn gray.
     */
    public void onDisconnected(@Nullable String footer) {
        setIsConnected(false);
        if (footer != null) {
            setConnectionFooter(mUsername, footer == null ?
                    "" : footer, 0);
        }
    }

    /**
     * Writes the footer, then shows the reconnecting text on the status line; the connected flag
     * is left unchanged.
     */
    public void onReconnecting(String name, String text) {
        setConnectionFooter(name, text, 0);
        setIsReconnecting();
    }

    public ConnectionBox setSessionCounter(String text) {
        // The burst icon appears only for limited connections; otherwise 0 means no icon.
        setConnectionFooter(mUsername, text,
                mIsLimited ? R.drawable.limited_active_burst : 0);
        return this;
    }

    public ConnectionBox setAsDefaultConnection(boolean isDefault) {
        mIsDefault = isDefault;
        return this;
    }

    /**
     * Turns only the dot gray; mIsConnected and the button colour stay as they were. With a null
     * timer the footer reads ZERO_COUNTER.
     */
    public void onTimerExpired(String timer, @ColorInt int counterColor) {
        if (mTitle != null) {
            mTitle.setIcon(R.drawable.gray_circle);
        }
        mUsername = null;
        mTextColor = counterColor;
        String footerText = timer == null ? ZERO_COUNTER : timer;
        setConnectionFooter(mUsername, footerText, 0);
    }

    public ConnectionBox setIsHomeScreen(boolean isHomeScreen) {
        this.mIsHomeScreen = isHomeScreen;
        return this;
    }

    /**
     * Before setProfile has created the lines, this only records the flag. Connecting also
     * refreshes the subtitle, because a smart connection set shows a different URL when connected;
     * disconnecting leaves the subtitle alone.
     */
    public ConnectionBox setIsConnected(boolean isConnected) {
        mIsConnected = isConnected;
        if (mIsConnected) {
            if (mButton != null) {
                mButton.setBackround(R.drawable.button_green);
            }
            if (mTitle != null) {
                mTitle.setIcon(R.drawable.green_circle);
                mTitle.setSubTitle(getUrlAsPerConnectionStatus());
            }
        } else {
            if (mButton != null) {
                mButton.setBackround(R.drawable.button_gray);
            }
            if (mTitle != null) {
                mTitle.setIcon(R.drawable.gray_circle);
            }
        }
        return this;
    }

    public ConnectionBox setConnectionFooter(String title, String footer, @DrawableRes int resId) {
        setFooter(title, footer, resId);
        return this;
    }

    public ConnectionBox setConnectionStateText(String text) {
        setLine(CONNECTION_STATUS_ID, Lines.centeredText(text));
        return this;
    }

    @Override
    public void onViewChangedPartially(PartiallyChangedViewData data) {
        // DISCONNECTED has no case below, so it only clears the connected state; any other key,
        // including unknown ones, marks the card connected first.
        setIsConnected(data.getKey() != DISCONNECTED);
        switch (data.getKey()) {
            case TIME_CHANGED: super.setSessionTime(data.getData()); break;
            case USER_CHANGED: super.setUserName(data.getData()); break;
            case IS_RECONNECTING:
                setIsReconnecting();
                break;
        }
    }

    private void setIsReconnecting() {
        // Wraps the upper-cased reconnecting string in dots, so a string "Reconnecting" is shown
        // as "...RECONNECTING...".
        setConnectionStateText("..." + mContext.getString(R.string.vpnreconnecting).toUpperCase() + "...");
    }

    private void addDeviderLine() {
        addLine(new StraightLine());
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    /**
     * With a null profile, the intent carries no editConnectionId extra.
     */
    public static void editConnection(Context context, VpnProfile profile) {
        Intent intent = new Intent(context, ActivityEditConnection.class);
        if (profile != null){
            intent.putExtra("editConnectionId", profile.getDatabaseId());
        }
        context.startActivity(intent);
    }

    /**
     * Returns null when there is no activity; otherwise builds a profile-less card whose only link
     * opens editConnection with no profile, and stores it under the "active" key.
     */
    public static ConnectionBox addAddConnectionCard(Activity context, PSCardList list) {
        if (context == null) return null;
        final ConnectionBox connectionBox = new ConnectionBox(context);
        connectionBox.setProfile(null, false, null, null,
                new Runnable() {
                    @Override
                    public void run() {
                        editConnection(context, null);
                    }
                },
                null, null,
                0, null,
                0);
        list.setCard("active", connectionBox);
        return connectionBox;
    }
}
