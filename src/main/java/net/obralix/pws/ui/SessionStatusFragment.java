/*
 * Shows the active VPN session on a card list and keeps it current from a timer callback. Once the
 * cards are ready, onCardsReady stores the card manager, reads the application's stats and starts
 * an UpdateTimeTask. Each onUpdateTime tick rereads the stats on the UI thread. In the connected
 * or disconnected state the detail rows are updated in place, or built by populateSessionDetails
 * when they are absent. In any other state showSessionInfo rebuilds a short card and clears
 * durationRow, so the next connected tick rebuilds the full details; for SDP profiles a button
 * card and a click counter lead to the private resources pages.
 */
package net.obralix.pws.ui;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeCallback;
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeTask;
import net.jalnero.junos.pulse.android.vpn.SslVpnStats;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.navigation.PageRouter;
import net.obralix.psui.Card;
import net.obralix.psui.CardManager;
import net.obralix.psui.ItemAdapter;
import net.obralix.psui.ItemFactory;
import net.obralix.psui.ListItem;
import net.obralix.psui.lines.ButtonsLine;
import net.obralix.psui.lines.TitledSubtitleLine;

/**
 * Shows the status and statistics of the active VPN session.
 */
public class SessionStatusFragment extends PwsBaseFragment implements UpdateTimeCallback {

    /**
     * Card manager handed over in onCardsReady; every render clears and refills it, so it must be
     * set before any stats are shown.
     */
    private CardManager presenter;
    private UpdateTimeTask updateTimeTask;
    /**
     * Latest stats snapshot from the application, replaced on each tick and on session expiry;
     * both renderers return early while it is null.
     */
    SslVpnStats vpnStats;
    /**
     * Detail rows are kept so ticks can change their subtitles without rebuilding the card;
     * durationRow also marks that the full details are on screen, and the two byte rows are always
     * set together with it.
     */
    private TitledSubtitleLine durationRow;
    private TitledSubtitleLine bytesSentRow;
    private TitledSubtitleLine bytesReceivedRow;
    /**
     * Counts clicks on items of the card list once the SDP listener is set; it is only ever
     * incremented, never reset, while the fragment lives.
     */
    private int sdpCheckCount = 0;

    /**
     * Granted once the shared flag is set or after five clicks: with the flag false, the fifth
     * click makes the count 5 and passes.
     */
    private boolean isSdpAccessGranted() {
        return JunosApplication.SDP_GATEWAY_ACCESS_STATE || sdpCheckCount >= 5;
    }

    /**
     * A null durationRow means the last render was the short status card, so the full card is
     * built instead of updated.
     */
    private void updateSessionStats(final FragmentActivity activity) {
        if (durationRow != null) {
            durationRow.setSubtitle(vpnStats.startTime);
            bytesSentRow.setSubtitle(String.valueOf(vpnStats.Tx));
            bytesReceivedRow.setSubtitle(String.valueOf(vpnStats.Rx));
        } else {
            populateSessionDetails(activity);
        }
    }

    /**
     * Ignores the profile id; rereads the stats and falls back to the short status card. Skipped
     * when the application or the host activity is gone.
     */
    @Override
    public void onSessionExpired(long profileId) {
        IJunosApplication app = JunosApplication.getApplication();
        if (app == null) {
            return;
        }

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        vpnStats = app.getVpnStats();
        showSessionInfo(activity);
    }

    @Override
    public void onUpdateTime(String updateTime) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The tick's thread is not assumed; card changes are posted to the UI thread, where views
        // must be touched.
        activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IJunosApplication app = JunosApplication.getApplication();
                    if(app == null)
                        return;
                    vpnStats = app.getVpnStats();

                    // The state text is compared with the localized status strings, so only an
                    // exact match of the connected or disconnected text takes the in-place path;
                    // any other state text rebuilds the short card.
                    if (vpnStats.State.contentEquals(getString(R.string.ssl_vpn_status_disconnected))
                            || vpnStats.State.contentEquals(getString(R.string.ssl_vpn_status_connected))) {
                        // Instead of re-creating the views, just update the information
                        updateSessionStats(activity);
                    } else {
                        showSessionInfo(activity);
                    }
                }
            });
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.sessions_card_title);
    }

    /**
     * Rebuilds a card with only status and server; durationRow is cleared, so the next tick
     * rebuilds the detail rows.
     */
    public void showSessionInfo(FragmentActivity activity) {
        if (vpnStats == null) {
            return;
        }

        if(activity == null) {
            return;
        }

        // Fetch any session stats currently available
        VpnProfileManager vpnProfileMgr = new VpnProfileManager(activity);
        VpnProfile vpnProfile = vpnProfileMgr.getActiveSession();

        presenter.clear();
        durationRow = null;
        Card card = presenter.createCard();
        card.getCardId();
        card.addLine(
                "status",
                ItemFactory.titledSubtitle(
                        R.string.ssl_vpn_status,
                        vpnStats.State,
                        "status_value",
                        0
                )
        );
        card.addLine("server", ItemFactory.titledSubtitle(R.string.ssl_vpn_host, vpnStats.Host));
    }

    @Override
    protected void onCardsReady(CardManager cards) {
        presenter = cards;
        vpnStats = JunosApplication.getApplication().getVpnStats();
        // Created only once, so a recreated view reuses the same task; the profile id is the
        // active profile's database id, or -1 when no profile is active.
        if (updateTimeTask == null) {
            updateTimeTask = new UpdateTimeTask(
                    this,
                    JunosApplication.getApplication(),
                    (JunosApplication.getApplication().getActiveProfile() != null)
                            ? JunosApplication.getApplication().getActiveProfile().getDatabaseId()
                            : -1
            );
        }

        // The analytics event is logged only when a tracker instance exists.
        if (AnalyticsTracker.getInstance() != null) {
            AnalyticsTracker.getInstance().logSelectContent("VPN Connection", "Status Screen", "Enabled", 1L);
        }

        // Started on every cards-ready call and stopped in onDestroyView, tying the timer to the
        // view's life.
        updateTimeTask.starTimerTask();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        updateTimeTask.stopTimerTask();
    }

    private void addSdpGatewayListener(VpnProfile vpnProfile) {
        // Only SDP profiles get the click listener from here.
        if (!vpnProfile.isSDPProfile()) {
            return;
        }

        // The listener fires for a click on any item of the card list, and each click counts
        // toward the SDP access check.
        presenter.getCards().setListener(new ItemAdapter.ItemClickListener() {
                @Override
                public void onItemClick(ListItem item) {
                    sdpCheckCount++;
                    if (isSdpAccessGranted()) {
                        // Setting the shared flag makes later checks pass at once, without
                        // counting clicks again.
                        JunosApplication.SDP_GATEWAY_ACCESS_STATE = true;
                        PageRouter.navigateTo(
                                getContext(),
                                PSActivity.WEB_APPS,
                                "title",
                                R.string.sdp_resources_title
                        );
                    }
                }
            });
    }

    /**
     * Builds the full details card: status, server, duration and byte counts, then addresses for
     * non-SDP profiles and the FIPS line, plus a separate compact button card for SDP profiles.
     * The three detail rows are kept in fields so later ticks can update them in place.
     */
    public void populateSessionDetails(FragmentActivity activity) {
        if (vpnStats == null) {
            return;
        }

        if(activity == null) {
            return;
        }

        // Fetch any session stats currently available
        VpnProfileManager vpnProfileMgr = new VpnProfileManager(activity);
        VpnProfile vpnProfile = vpnProfileMgr.getActiveSession();

        presenter.clear();
        Card card = presenter.createCard();
        card.getCardId();
        durationRow = ItemFactory.titledSubtitle(
                R.string.session_duration,
                (CharSequence) vpnStats.startTime,
                (CharSequence) "duration_value"
        );

        bytesSentRow = ItemFactory.titledSubtitle(
                R.string.session_bytes_sent,
                (CharSequence) String.valueOf(vpnStats.Tx),
                (CharSequence) "bytesent_value"
        );

        bytesReceivedRow = ItemFactory.titledSubtitle(
                R.string.session_bytes_received,
                (CharSequence) String.valueOf(vpnStats.Rx),
                (CharSequence) "byterecieved_value"
        );

        card.addLine(
                "status",
                ItemFactory.titledSubtitle(
                        R.string.ssl_vpn_status,
                        vpnStats.State,
                        "status_value",
                        0
                )
        );
        card.addLine(
                "server",
                ItemFactory.titledSubtitle(
                        R.string.ssl_vpn_host,
                        (CharSequence) vpnStats.Host,
                        (CharSequence) "server_value"
                )
        );
        card.addLine("duration", durationRow);
        card.addLine("bytes_sent", bytesSentRow);
        card.addLine("bytes_received", bytesReceivedRow);

        if (!vpnProfile.isSDPProfile()) {
            // If is not SDP profile, add ipv4/ipv6 addresses
            card.addLine(
                    "address",
                    ItemFactory.titledSubtitle(
                            R.string.ip_address,
                            (CharSequence) vpnStats.Ipaddr,
                            (CharSequence) "address_value"
                    )
            );
            addIpv6Address(card);
        }

        // The FIPS text reads enabled only when the state equals the connected string; any other
        // state, disconnected included, shows disabled.
        card.addLine(
                "fips",
                ItemFactory.titledSubtitle(
                        R.string.fips_mode,
                        (CharSequence) getString(
                                vpnStats.State.equals(getString(R.string.ssl_vpn_status_connected)) ? R.string.fips_mode_enable : R.string.fips_mode_disable
                        ),
                        (CharSequence) "fips_value"
                )
        );

        if (vpnProfile.isSDPProfile()) {
            // Start navigation button to switch to the SDP Resources list slide
            Card sdpCard = presenter.createCard();
            ButtonsLine line = ItemFactory.buttons(
                    R.string.access_private_resources,
                    new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Launches the forms page for a result with request code 100
                                // through the current activity.
                                PageRouter.startActivityForResult(
                                        getActivity(),
                                        PSActivity.FORMS,
                                        100
                                );
                            }
                        })
            );

            sdpCard.setCompact(true);
            sdpCard.addLine(line);
        }

        // Registered last, after both cards exist.
        addSdpGatewayListener(vpnProfile);
    }

    /**
     * Adds the IPv6 row only when the address is neither null nor empty, and returns the same card
     * it was given.
     */
    private Card addIpv6Address(Card card) {
        if (!TextUtils.isEmpty(vpnStats.Ipaddr6)) {
            card.addLine(
                    "address6",
                    ItemFactory.titledSubtitle(
                            R.string.ip6_address,
                            (CharSequence) vpnStats.Ipaddr6,
                            (CharSequence) "address_value"
                    )
            );
        }
        return card;
    }
}
