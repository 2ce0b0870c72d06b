/*
 * Shows one status card per gateway, refreshed on each tick of an UpdateTimeTask that
 * initCardsView creates and starts. On each tick, onUpdateTime re-reads the VPN stats. If the
 * state text matches a connected string, fillConnectedStatusFields starts a worker thread that
 * reads every gateway and its status. It then posts each card rebuild through updateGateWays to
 * the UI thread. When the session expires, all cards are replaced by a single status/server card
 * and the timer is stopped, as it is on destroy.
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
import net.obralix.analytics.AnalyticsManager
import net.obralix.psui.Lines
import net.obralix.psui.PSCard
import net.obralix.psui.PSCardList
import net.obralix.pws.R

/**
 * Shows the status for all the available SDP gateways.
 */
open class SDPAvailableGateWayFragment : PSBaseFragment(),
    UpdateTimeCallback {
    /**
     * Snapshot of VPN stats, refreshed in onUpdateTime and onSessionExpired; its State text
     * decides whether gateway cards are refreshed.
     */
    private var mStats: SslVpnStats? = null
    /**
     * Cleared when a worker thread starts and set back when it ends, so timer ticks that arrive
     * meanwhile start no second worker.
     */
    var mCanGateWaysUpdate = true
    var mVpnConnection: VpnServiceConnection? = null
    /**
     * Set only by initCardsView; until then every card operation goes through ?. and does nothing.
     */
    var mCards: PSCardList? = null

    /**
     * Created at most once while non-null; stopSessionUpdateTimer nulls it, so a later
     * initCardsView builds a new task.
     */
    private var mUpdateTime: UpdateTimeTask? = null

    /**
     * One way to detect before making UI changes that the Activity has been detached
     * from the Fragment. Also ensure Fragment is added and activity is not finishing.
     */
    private val isDetachedFromParent: Boolean
        get() = (this.activity == null
                || (this.activity?.isFinishing != false)) || !isAdded

    /**
     * Cards and connection are stored before the timer starts, so the first tick already finds
     * them. A repeated call reuses an existing task and calls starTimerTask on it again.
     */
    override fun initCardsView(cards: PSCardList) {
        mCards = cards
        mStats = JunosApplication.getApplication().getVpnStats()
        mVpnConnection = JunosApplication.getApplication().getVpnConn()
        if (mUpdateTime == null) mUpdateTime = UpdateTimeTask(
            this,
            JunosApplication.getApplication(),
            JunosApplication.getApplication().getActiveProfile().getDatabaseId()
        )
        // The analytics event is sent only when a manager instance exists.
        if (AnalyticsManager.getInstance() != null)
            AnalyticsManager.getInstance().sendEvent("VPN Connection", "Status Screen", "Enabled", 1)

        mUpdateTime?.starTimerTask()
    }

    private fun fillConnectedStatusFields() {
        // Check-and-clear of the flag keeps at most one worker reading gateways at a time, as long
        // as calls come from the UI thread via onUpdateTime.
        if (mCanGateWaysUpdate) {
            mCanGateWaysUpdate = false
            Thread(object : Runnable {
                override fun run() {
                    // Reading gateways and statuses happens off the UI thread; each result is
                    // handed to updateGateWays, which only posts the card work, so cards change
                    // after this loop.
                    val listOfGateway = mVpnConnection?.gateways
                    Log.d("sdpGatewayData{}", listOfGateway?.size.toString())
                    if (listOfGateway != null) {
                        for (gateway in listOfGateway) {
                            val gatewayStatus = mVpnConnection?.getGatewayStatus(gateway)
                            updateGateWays(gateway, gatewayStatus)
                        }
                    }


                    // Only an empty list clears the cards; a null list, for example with no
                    // connection, leaves the existing cards as they are.
                    if(listOfGateway != null && listOfGateway.size == 0) {
                        getActivity()?.runOnUiThread(object : Runnable {
                            override fun run() {
                                mCards?.clearAll()
                            }
                        })
                    }
                    // The flag is reset once all updates are posted, not once they have run on the
                    // UI thread.
                    mCanGateWaysUpdate = true
                }
            }).start()
        }
    }

    /**
     * Updates or adds the status card of an SDP gateway.
     *
     * @param sdpGateway gateway the card belongs to
     * @param gatewayStatus current status of the gateway, or null if not known yet
     */
    @Synchronized
    fun updateGateWays(sdpGateway: String, gatewayStatus: VpnGatewayStatus?) {
        // If the activity is already gone here, the update is dropped; @Synchronized only
        // serializes posting, not the UI work itself.
        val activity: Activity? = activity
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                if(!isDetachedFromParent) {
                    // Cards are keyed by the gateway string. An existing card is emptied and
                    // refilled, so its lines keep the order below.
                    var card = mCards?.getCard(sdpGateway)
                    if (card != null)
                        card.clearLines()
                    else {
                        card = PSCard()
                        mCards?.setCard(sdpGateway, card)
                    }
                    card!!.setHeader(PulseUtil.getGatewayFriendlyName(sdpGateway))
                    // Each setLine returns a PSCard? that the next line is added to. A null at any
                    // step stops the lines after it.
                    val c = card.setLine(
                        "connection_status",
                        Lines.basicTitle(
                            R.string.status,
                            getConnectionStatus(gatewayStatus?.getStatus()),
                            "status_value",
                            0
                        )
                    )
                    if (c != null) {
                        // With a null status, getGatewayPropOrDefault replaces this converted
                        // address with the initializing text.
                        val gatewayIP = PulseUtil.toIPAddress(gatewayStatus?.getGatewayIp())
                        val c1 = c.setLine(
                            "ip_address",
                            Lines.basicTitle(
                                R.string.ip_address, getGatewayPropOrDefault(
                                    gatewayStatus, gatewayIP
                                ), "ip_address_value"
                            )
                        )
                        if (c1 != null) {
                            val clientIP = PulseUtil.toIPAddress(gatewayStatus?.getClinetIP())
                            val c2 = c1.setLine(
                                "tunnel_ip",
                                Lines.basicTitle(
                                    R.string.tunnel_ip, getTunnelIPPropOrDefault(
                                        gatewayStatus, clientIP
                                    ), "tunnel_ip_value"
                                )
                            )
                            if (c2 != null) {
                                val c3 = c2.setLine(
                                    "dns_server",
                                    Lines.basicTitle(
                                        R.string.dns_server,
                                        dnsServersJoinToString(gatewayStatus?.getDnsServers()),
                                        "dns_server_value"
                                    )
                                )
                                if (c3 != null) {
                                    // A null status yields 0 and negative counts are clamped, e.g.
                                    // -5 becomes "0". getGatewayDataBytes then shows "0" unless
                                    // the gateway is connected.
                                    val bytesSet = (gatewayStatus?.getSentByte()
                                        ?: 0).coerceAtLeast(0).toString()
                                    val c4 = c3.setLine("bytes_sent",
                                        Lines.basicTitle(
                                            R.string.bytes_sent,
                                            getGatewayDataBytes(gatewayStatus, bytesSet),
                                            "bytes_sent_value"
                                        ))
                                    if(c4 != null) {
                                        val recvByte = (gatewayStatus?.getRecvByte()
                                            ?: 0).coerceAtLeast(0).toString()
                                        c4.setLine(
                                            "bytes_received",
                                            Lines.basicTitle(
                                                R.string.bytes_received,
                                                getGatewayDataBytes(gatewayStatus, recvByte),
                                                "bytes_received_value"
                                            ))
                                    }

                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Returns the given property while a status exists, otherwise the initializing text. The
     * property must be non-null whenever a status exists, or the !! throws.
     */
    private fun getGatewayPropOrDefault(
        gatewayStatus: VpnGatewayStatus?,
        gatewayProp: String?
    ): String {
        var strGatewayProp = gatewayProp
        if (gatewayStatus == null) {
            strGatewayProp = getString(R.string.vpn_initializing)
        }
        return strGatewayProp!!
    }

    private fun getTunnelIPPropOrDefault(
        gatewayStatus: VpnGatewayStatus?,
        clientIP: String?
    ): String {
        var strClientIP = clientIP
        if (gatewayStatus == null) {
            strClientIP = getString(R.string.vpn_initializing)
        } else if (!isGatewayConnected(gatewayStatus)) {
            strClientIP = "0.0.0.0"
        }
        return strClientIP!!
    }

    /**
     * Only a connected gateway shows real byte counts; for example, status 5 with 1200 sent bytes
     * gives "0".
     */
    private fun getGatewayDataBytes(gatewayStatus: VpnGatewayStatus?, value: String): String {
        var strGatewayProp = value;
        if (gatewayStatus == null
            || !isGatewayConnected(gatewayStatus)) {
            strGatewayProp = "0"
        }

        return strGatewayProp
    }

    // status 3 means the gateway is connected
    private fun isGatewayConnected(gatewayStatus: VpnGatewayStatus): Boolean {
        return gatewayStatus.getStatus() == 3
    }

    // 0-2: connecting, 3: connected, 4: reconnecting, 5-7: disconnected, anything else: initializing
    private fun getConnectionStatus(gatewayConnectionStatus: Int?): String {
        // A null status falls to else, as does any value outside 0 to 7; for example, 6 gives the
        // disconnected text and 9 the initializing text.
        return when {
            gatewayConnectionStatus == 0
                    || gatewayConnectionStatus == 1
                    || gatewayConnectionStatus == 2 -> {
                getString(R.string.vpnconnecting)
            }

            gatewayConnectionStatus == 3 -> {
                getString(R.string.vpnconnected)
            }

            gatewayConnectionStatus == 4 -> {
                getString(R.string.vpnreconnecting)
            }

            gatewayConnectionStatus == 5
                    || gatewayConnectionStatus == 6
                    || gatewayConnectionStatus == 7 -> {
                getString(R.string.vpndisconnected
                )
            }
            else -> getString(R.string.vpn_initializing)
        }
    }

    /**
     * Converts each integer with PulseUtil.toIPAddress and joins them with "<br/>". Two servers
     * give "a<br/>b", an empty array gives "", and null gives the initializing text.
     */
    private fun dnsServersJoinToString(dnsServers: IntArray?): String {
        var strDNServers = getString(R.string.vpn_initializing)
        if (dnsServers != null) {
            strDNServers =
                dnsServers.joinToString("<br/>"){ PulseUtil.toIPAddress(it) }
        }
        return strDNServers!!
    }

    /**
     * Replaces all gateway cards with one card showing the stats state and host. Does nothing
     * without stats or once detached.
     */
    private fun fillDisconnectedStatusFields() {
        if (mStats != null && !isDetachedFromParent) {
            mCards?.clearAll()
            var card = mCards?.addCard()
            var c: PSCard? = null
            if (card != null) {
                c = card.setLine(
                    "status",
                    Lines.basicTitle(R.string.status, mStats!!.State, "status_value", 0)
                )
                if (c != null) {
                    c.setLine("server", Lines.basicTitle(R.string.server, mStats!!.Host))
                }
            }
        }
    }

    /**
     * Cards refresh only when State equals the localized connected or FIPS-connected text; any
     * other state leaves the current cards untouched.
     */
    override fun onUpdateTime(timeText: String) {
        // The detached check happens before posting; the posted block repeats it, and
        // fillConnectedStatusFields checks it again for each card.
        if ( !isDetachedFromParent ) {
            getActivity()?.runOnUiThread(object : Runnable {
                override fun run() {
                    if (isDetachedFromParent) return
                    // Stats are re-read on every tick, so a state change is seen on the next tick.
                    mStats = JunosApplication.getApplication()?.getVpnStats()
                    if (mStats?.State != null
                        && (mStats!!.State!!
                            .contentEquals(getString(R.string.vpnconnected))
                        || mStats!!.State!!
                            .contentEquals(getString(R.string.vpnconnected_fips)))
                    ) {
                        fillConnectedStatusFields()
                    }
                }
            })
        }
    }

    /**
     * Stats are refreshed before the disconnected card is drawn. The timer is stopped afterwards
     * so no later tick runs the connected refresh.
     */
    override fun onSessionExpired(profileId: Long) {
        mStats = JunosApplication.getApplication()?.getVpnStats()
        fillDisconnectedStatusFields()
        stopSessionUpdateTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping here as well as in onDestroyView is harmless, because stopSessionUpdateTimer
        // does nothing once the task is null.
        stopSessionUpdateTimer()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopSessionUpdateTimer()
    }

    override fun getTitle() : String? {
        return getString(R.string.gateway_status)
    }

    /**
     * Nulling the task after stopping makes repeated calls no-ops and lets initCardsView create a
     * fresh task.
     */
    private fun stopSessionUpdateTimer() {
        if (mUpdateTime != null) {
            mUpdateTime!!.stopTimerTask()
            mUpdateTime = null
        }
    }
}
