/*
 * Shows live statistics for the active VPN session as a card list. initCardsView reads the stats
 * and starts an UpdateTimeTask, and onDestroyView stops it. On each tick, onUpdateTime re-reads
 * the stats on the UI thread: a connected state updates the duration and byte lines in place or
 * builds the full card, and any other state rebuilds a short status and server card.
 * onSessionExpired also rebuilds the short card. For SDP profiles, taps on the list count toward
 * opening the gateway access pages.
 */
package net.obralix.pws.ui;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeCallback;
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeTask;
import net.jalnero.junos.pulse.android.vpn.SslVpnStats;
import net.obralix.analytics.AnalyticsManager;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.psui.Lines;
import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.psui.PSItem;
import net.obralix.psui.PSRecyclerAdapter;
import net.obralix.psui.line.BaseTitleLine;
import net.obralix.pws.R;
import net.obralix.ui.PSPage;

public class ConnectionStatusFragment extends PSBaseFragment implements UpdateTimeCallback {

    /**
     * Number of taps after which an SDP status list opens the gateway access pages.
     */
    private static final int ENABLE_SDP_ACCESS_CLICK_THRESHOLD = 5;
    private String mCardId;
    SslVpnStats mStats;

    private PSCardList cards;
    private UpdateTimeTask mUpdateTime;
    /**
     * Counts taps for the life of the fragment, across rebuilds of the card.
     */
    private int mSdpGatewayAccessClickCounter = 0;

    /**
     * Kept so that ticks can update values in place; a non-null lineDuration marks that the
     * connected card exists.
     */
    private BaseTitleLine lineDuration;
    private BaseTitleLine lineSent;
    private BaseTitleLine lineReceived;

    @Override
    protected void initCardsView(PSCardList cards) {
        this.cards = cards;

        mStats = JunosApplication.getApplication().getVpnStats();

        // The task is created once and reused on later calls; it gets -1 as the profile id when
        // there is no active profile.
        if(mUpdateTime == null) {
            mUpdateTime = new UpdateTimeTask(this, JunosApplication.getApplication(),
                    JunosApplication.getApplication().getActiveProfile() != null ?
                            JunosApplication.getApplication().getActiveProfile().getDatabaseId() : -1L);
        }

        if (AnalyticsManager.getInstance() != null) {
            AnalyticsManager.getInstance().sendEvent("VPN Connection", "Status Screen", "Enabled", 1L);
        }

        // Runs until onDestroyView stops it.
        mUpdateTime.starTimerTask();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mUpdateTime.stopTimerTask();
    }

    public void fillConnectedStatusFields(FragmentActivity activity){
        if (mStats == null || activity == null){
            return;
        }
        VpnProfile activeProfile = new VpnProfileManager(activity).getActiveSession();
        // Each fill starts from an empty list; mCardId tracks the newly added card.
        cards.clearAll();
        PSCard card = cards.addCard();
        mCardId = card.getId();
        lineDuration = Lines.basicTitle(R.string.duration, mStats.startTime, "duration_value");
        lineSent = Lines.basicTitle(R.string.bytes_sent, String.valueOf(mStats.Tx), "bytesent_value");
        lineReceived = Lines.basicTitle(R.string.bytes_received, String.valueOf(mStats.Rx),"byterecieved_value");
        card
                .setLine("status", Lines.basicTitle(R.string.status, mStats.State,"status_value", 0))
                .setLine("server", Lines.basicTitle(R.string.server, mStats.Host, "server_value"))
                .setLine("duration", lineDuration)
                .setLine("bytes_sent", lineSent)
                .setLine("bytes_received", lineReceived)
                ;

        // SDP sessions show no IPv4 or IPv6 address lines.
        if(!activeProfile.isSDPProfile()){
            card.setLine("address", Lines.basicTitle(R.string.address, mStats.Ipaddr, "address_value"));
            setIPv6(card);
        }

        // Shows "enabled" only when the state text equals the connected-FIPS string; a plain
        // connected state shows "disabled".
        card.setLine("fips", Lines.basicTitle(R.string.fips, getString(mStats.State.equals(getString(R.string.vpnconnected_fips))
                ?R.string.enabled:R.string.disabled), "fips_value"));
        addOnItemClickListener(activeProfile);
    }

    private PSCard setIPv6(PSCard card) {
        // The IPv6 line appears only when that address is non-empty, and it reuses the
        // "address_value" tag of the IPv4 line.
        if(!TextUtils.isEmpty(mStats.Ipaddr6)){
            card.setLine("address6", Lines.basicTitle(R.string.address6, mStats.Ipaddr6, "address_value"));
        }

        return card;
    }

    /**
     * Updates only the changing values in place once the lines exist; the first connected tick
     * builds the full card. The disconnected fill clears the line fields, so a reconnect after
     * it rebuilds the full card.
     */
    private void updateConnectedStatusFields(FragmentActivity activity){
        if(lineDuration != null) {
            lineDuration.setSubtitle(mStats.startTime);
            lineSent.setSubtitle(String.valueOf(mStats.Tx));
            lineReceived.setSubtitle(String.valueOf(mStats.Rx));
        }
        else
            fillConnectedStatusFields(activity);

    }

    public void fillDisconectedStatusFields(FragmentActivity activity){
        if (mStats == null || activity == null){
            return;
        }
        new VpnProfileManager(activity).getActiveSession();
        // Only lineDuration is reset; the stale lineSent and lineReceived are touched only while
        // lineDuration is set.
        lineDuration = null;
        cards.clearAll();
        PSCard card = cards.addCard();
        mCardId = card.getId();
        card.setLine("status", Lines.basicTitle(R.string.status, mStats.State, "status_value", 0))
                .setLine("server", Lines.basicTitle(R.string.server, mStats.Host));
    }

    // For SDP profiles, repeated taps on the status card open the gateway access pages.
    private void addOnItemClickListener(final VpnProfile vpnProfile) {
        // Non-SDP profiles get no tap listener.
        if(!vpnProfile.isSDPProfile()){
            return;
        }
        cards.getPSRecyclerAdapter().setOnItemClickListener(new PSRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(@Nullable PSItem item) {
                // For example, the fifth tap reaches the threshold of 5 and opens the pages. After
                // that the static flag is set, so every later tap opens them at once.
                mSdpGatewayAccessClickCounter++;
                if (isSdpGatewayAccessStateEnabled()) {
                    JunosApplication.SDP_GATEWAY_ACCESS_STATE = true;
                    PSPage.switchTo(getActivity(), PSActivity.WEB_APPS, 100);
                }
            }
        });
    }

    private boolean isSdpGatewayAccessStateEnabled() {
        return JunosApplication.SDP_GATEWAY_ACCESS_STATE ||
                mSdpGatewayAccessClickCounter >= ENABLE_SDP_ACCESS_CLICK_THRESHOLD;
    }

    @Override
    public void onUpdateTime(String timeStr) {

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Card changes are posted to the UI thread, whichever thread delivers the tick.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IJunosApplication application = JunosApplication.getApplication();
                if (application == null){
                    return;
                }
                mStats = application.getVpnStats();
                // Both the plain and the FIPS connected strings count as connected; any other
                // state text produces the disconnected card.
                if (mStats.State.contentEquals(getString(R.string.vpnconnected))
                        ||mStats.State.contentEquals(getString(R.string.vpnconnected_fips))) {
                    updateConnectedStatusFields(activity);
                } else {
                    fillDisconectedStatusFields(activity);
                }
            }
        });
    }

    @Override
    public void onSessionExpired(long profileId) {

        IJunosApplication application = JunosApplication.getApplication();
        if (application == null){
            return;
        }
        final FragmentActivity activity = getActivity();
        if (activity == null){
            return;
        }
        mStats = application.getVpnStats();
        fillDisconectedStatusFields(activity);
    }

    @Override
    public String getTitle() {
        return getString(R.string.connection_status);
    }
}
