/*
 * Shows VPN status cards and keeps them current while the screen is visible. When cards become
 * available, it reads the shared stats and service connection from the application and starts an
 * UpdateTimeTask. Each tick of that task runs onStatsChanged on the UI thread. If the stats state
 * text matches a connected string, a background thread asks the connection for every gateway and
 * its status, and posts one card rebuild per gateway back to the UI thread. The timer is stopped
 * and discarded on pause, on stop and on session expiry, and the next onCardsReady creates a new
 * one.
 */
package net.obralix.pws.ui

import android.app.Activity

import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.util.Log
import net.jalnero.junos.pulse.android.util.PulseUtil
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeCallback
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeTask
import net.jalnero.junos.pulse.android.vpn.SslVpnStats
import net.jalnero.junos.pulse.android.vpn.VpnServiceConnection
import net.jalnero.junos.pulse.android.vpnservice.VpnGatewayStatus
import net.obralix.analytics.AnalyticsTracker
import net.obralix.psui.Card
import net.obralix.psui.CardManager
import net.obralix.psui.ItemFactory

class VpnStatusFragment2 : PwsBaseFragment(), UpdateTimeCallback {

    private var vpnStats: SslVpnStats? = null
    private var vpnConnection: VpnServiceConnection? = null
    private var updateTimeTask: UpdateTimeTask? = null

    // False while a gateway polling thread is running
    private var gatewayPollReady = true
    /**
     * Stays null until onCardsReady. Until then every cards?. call is skipped, so card updates do
     * nothing.
     */
    private var cards: CardManager? = null

    override fun onPause() {
        super.onPause()
        stopTimer()
    }

    override fun onStop() {
        super.onStop()
        stopTimer()
    }

    override fun onCardsReady(cards: CardManager) {
        this.cards = cards

        val app = JunosApplication.getApplication()
        vpnStats = app.getVpnStats()
        vpnConnection = app.getVpnConn()

        // The task is only created when none exists, and stopTimer sets it back to null, so each
        // resume gets a fresh task.
        if (updateTimeTask == null) {
            updateTimeTask = UpdateTimeTask(this, JunosApplication.getApplication(),
                    JunosApplication.getApplication().activeProfile.databaseId)
        }
        if (AnalyticsTracker.getInstance() != null) {
            AnalyticsTracker.getInstance().logSelectContent("VPN Connection", "Status Screen",
                    "Enabled", 1)
        }
        if (updateTimeTask != null) {
            updateTimeTask!!.starTimerTask()
        }
    }

    /**
     * Re-reads the stats so the summary card shows the expired state, then stops the timer so no
     * further gateway polls start.
     */
    override fun onSessionExpired(profileId: Long) {
        val app = JunosApplication.getApplication()
        vpnStats = app?.getVpnStats()

        updateStatusCards()
        stopTimer()

    }

    /**
     * Returns early when the fragment is detached or finishing. Otherwise the stats refresh runs
     * on the UI thread because it ends up touching the cards.
     */
    override fun onUpdateTime(timeText: String) {
        if (this.isInactive()) {
            return
        }

        val activity = activity
        activity?.runOnUiThread { this.onStatsChanged() }
    }

    override fun getScreenTitle(): String {
        return getString(R.string.policy_vpn_connections_name)
    }

    private fun isInactive(): Boolean {
        // isFinishing != false also counts a null activity as inactive.
        return (activity == null || activity?.isFinishing != false || !isAdded)
    }

    private fun stopTimer() {
        if (updateTimeTask != null) {
            updateTimeTask!!.stopTimerTask()
        }
        updateTimeTask = null
    }

    /**
     * Clears all cards, gateway cards included, and then builds one card holding only the state
     * and host from the stats.
     */
    private fun updateStatusCards() {
        val stats = vpnStats ?: return
        if (this.isInactive()) {
            return
        }

        cards?.clear()
        val card = cards?.createCard()
        card?.addLine("status", ItemFactory.titledSubtitle(R.string.pws_vpn_status_label, stats.State, "status_value", 0))
        card?.addLine("server", ItemFactory.titledSubtitle(R.string.pws_server_label, stats.Host))
    }

    /**
     * The flag skips a new poll while an earlier one is still running. For example, if a timer
     * tick arrives mid-poll, no second thread is started.
     */
    private fun startGatewayPolling() {
        if (!gatewayPollReady) {
            return
        }
        gatewayPollReady = false
        val gatewayThread = Thread { this.pollGateways() }
        gatewayThread.start()
    }

    /**
     * A null status means no data has arrived for that gateway yet, so the initializing text is
     * shown instead of an address.
     */
    private fun formatGatewayIp(status: VpnGatewayStatus?, ip: String): String {
        return if (status == null) {
            getString(R.string.vpn_initializing)
        } else {
            ip
        }
    }

    private fun updateGatewayCard(gateway: String, status: VpnGatewayStatus?) {
        if (this.isInactive()) {
            return
        }

        // Cards are keyed by the gateway string. An existing card has its lines cleared and
        // refilled, so repeated polls replace the lines instead of adding to them.
        var card = cards?.findCard(gateway)
        if (card == null) {
            card = Card()
            cards?.addCard(gateway, card)
        } else {
            card.clearLines()
        }

        card.setTitle(PulseUtil.getGatewayFriendlyName(gateway))

        card.addLine("connection_status", ItemFactory.titledSubtitle(R.string.pws_vpn_status_label,
                getStateText(status?.status), "status_value", 0))
        val gatewayIp = PulseUtil.toIPAddress(status?.gatewayIp)
        card.addLine("ip_address", ItemFactory.titledSubtitle(R.string.pws_gateway_ip_label,
                formatGatewayIp(status, gatewayIp), "ip_address_value"))
        val clientIp = PulseUtil.toIPAddress(status?.clinetIP)
        card.addLine("tunnel_ip", ItemFactory.titledSubtitle(R.string.pws_tunnel_ip_address_label,
                formatTunnelIp(status, clientIp), "tunnel_ip_value"))
        card.addLine("dns_server", ItemFactory.titledSubtitle(R.string.pws_dns_server_label,
                formatDnsServers(status?.dnsServers), "dns_server_value"))
        card.addLine("bytes_sent", ItemFactory.titledSubtitle(R.string.pws_bytes_sent_label,
                formatByteCount(status, 0.coerceAtLeast(status?.sentByte ?: 0).toString()), "bytes_sent_value"))
        card.addLine("bytes_received", ItemFactory.titledSubtitle(R.string.pws_bytes_received_label,
                formatByteCount(status, 0.coerceAtLeast(status?.recvByte ?: 0).toString()), "bytes_received_value"))
    }

    /**
     * Holds the fragment's lock only while posting; the card rebuild itself runs later on the UI
     * thread.
     */
    @Synchronized private fun updateGateway(gateway: String, status: VpnGatewayStatus?) {
        val activity: Activity? = getActivity()
        activity?.runOnUiThread { updateGatewayCard(gateway, status) }
    }

    /**
     * Runs on the polling thread. A null gateway list leaves the cards untouched, while an empty
     * list clears them on the UI thread. The ready flag is reset at the end so the next tick can
     * poll again.
     */
    private fun pollGateways() {
        val gateways = vpnConnection?.getGateways()
        Log.d("sdpGatewayData{}", gateways?.size.toString())

        if (gateways != null) {
            for (gateway in gateways) {
                val status = vpnConnection?.getGatewayStatus(gateway)
                updateGateway(gateway, status)
            }
        }
        if (gateways?.isEmpty() == true) {
            activity?.runOnUiThread { refreshCards() }
        }
        gatewayPollReady = true
    }

    private fun refreshCards() {
        cards?.clear()
    }

    private fun formatByteCount(status: VpnGatewayStatus?, count: String): String {
        // Byte counts are shown only for a connected gateway. Every other state, or no status,
        // shows "0".
        if (status == null || !isConnected(status)) {
            return "0"
        }
        return count
    }

    // Status code 3 is the connected state
    private fun isConnected(status: VpnGatewayStatus): Boolean {
        return status.status == 3
    }

    private fun formatTunnelIp(status: VpnGatewayStatus?, ip: String): String {
        return if (status != null) {
            if (isConnected(status)) ip else "0.0.0.0"
        } else {
            getString(R.string.vpn_initializing)
        }
    }

    /**
     * Maps codes to text: 0–2 connecting, 3 connected, 4 reconnecting, 5–7 disconnected. Null or
     * any other value keeps the initializing text; for example, 6 gives disconnected and 9 gives
     * initializing.
     */
    private fun getStateText(state: Int?): String {
        var stateText = getString(R.string.vpn_initializing)

        if (state in 0..2) {
            stateText = getString(R.string.vpnconnecting)
        } else if (state == 3) {
            stateText = getString(R.string.vpnconnected)
        } else if (state == 4) {
            stateText = getString(R.string.vpnreconnecting)
        } else if (state in 5..7) {
            stateText = getString(R.string.vpndisconnected)
        }

        return stateText
    }

    private fun formatDnsServers(servers: IntArray?): String {
        // Each integer is converted with toIPAddress and the results are joined with <br/>. A null
        // array falls back to the initializing text, and an empty array gives an empty string.
        var s: String? = servers?.joinToString("<br/>") { dnsServer -> PulseUtil.toIPAddress(dnsServer) }
        if (s == null) s = getString(R.string.vpn_initializing)
        return s
    }

    private fun onStatsChanged() {
        val app = JunosApplication.getApplication()
        vpnStats = app?.getVpnStats()
        val stats = vpnStats ?: return
        // Polling starts only when the state string equals the normal or the FIPS connected text.
        // In every other state the gateway cards keep whatever they last showed.
        if (stats.State != null &&
                (stats.State.contentEquals(getString(net.obralix.R.string.vpnconnected)) ||
                stats.State.contentEquals(getString(net.obralix.R.string.vpnconnected_fips)))) {
            startGatewayPolling()
        }
    }

}
