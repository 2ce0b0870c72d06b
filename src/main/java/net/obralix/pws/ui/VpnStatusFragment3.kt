/*
 * Shows live details for one VPN gateway: source and destination addresses, throughput and byte
 * counters, and two lists of IP and FQDN route traffic. On view creation it reads the
 * application's VPN stats and connection, fetches the gateway's advanced status using the title
 * passed in the host activity's intent, starts an UpdateTimeTask with itself as callback, and
 * fills both route lists. Each onUpdateTime tick refetches the status and, if the stats report a
 * connected state, hands it to a short-lived thread that posts applyStatus back to the UI thread.
 * The host's details button reloads the route lists, and the view's teardown hides that button and
 * stops the timer.
 */
package net.obralix.pws.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.util.PulseUtil
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeCallback
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeTask
import net.jalnero.junos.pulse.android.vpn.SslVpnStats
import net.jalnero.junos.pulse.android.vpn.VpnServiceConnection
import net.jalnero.junos.pulse.android.vpnservice.VpnAdvanceGatewayStatus
import net.obralix.analytics.AnalyticsTracker
import net.obralix.modules.sdp.FqdnMappingRoutes
import net.obralix.modules.sdp.RoutesMappingTraffic
import net.obralix.pws.R

/**
 * Implements UpdateTimeCallback and passes itself to the UpdateTimeTask it creates, which receives
 * it as that task's callback.
 */
class VpnStatusFragment3 : TitledFragment(), UpdateTimeCallback {
    /**
     * Reloaded from the application object in onCreateView, checkVpnState and onSessionExpired;
     * its State string decides whether a status update runs.
     */
    private var vpnStats: SslVpnStats? = null
    private var updateTimeTask: UpdateTimeTask? = null
    private var vpnConnection: VpnServiceConnection? = null
    /**
     * Latest advanced status for this gateway, replaced on each onUpdateTime tick and shown by
     * runStatusUpdate.
     */
    private var gatewayStatus: VpnAdvanceGatewayStatus? = null

    private var ipRoutes: ArrayList<RoutesMappingTraffic>? = null
    private var fqdnRoutes: ArrayList<FqdnMappingRoutes>? = null

    private lateinit var routesTrafficList: RecyclerView
    private lateinit var fqdnRoutesList: RecyclerView

    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Holds whichever list's adapter was built last, since both route update methods overwrite it.
     */
    private var adapter: TrafficAdapter? = null

    private var sourceIpView: TextView? = null
    private var destIpView: TextView? = null
    private var ingressView: TextView? = null
    private var egressView: TextView? = null
    private var sentBytesView: TextView? = null
    private var recvBytesView: TextView? = null
    /**
     * Interface name given to every RoutesMappingTraffic row; nothing here changes it.
     */
    private var interfaceName: String = "tun0"

    // True while no status update thread is running.
    private var isUpdating: Boolean = true

    /**
     * State must equal either the connected or the FIPS-connected string; null stats or any other
     * state return without starting an update, so the fields keep their last values.
     */
    private fun checkVpnState() {
        vpnStats = JunosApplication.getApplication()?.vpnStats
        // Copies the field into a local val so the null check can smart-cast it; a mutable
        // property cannot be smart-cast.
        val vpnStats = vpnStats
        val equals = vpnStats != null && (vpnStats.State?.contentEquals(getString(net.obralix.R.string.vpnconnected)) == true || vpnStats.State?.contentEquals(
            getString(net.obralix.R.string.vpnconnected_fips)
        ) == true)
        if (!equals) {
            return
        }
        startUpdates()
    }

    /**
     * Body of the background thread: it only queues the view update, then clears the busy flag, so
     * the flag resets once the post is queued rather than when applyStatus finishes.
     */
    private fun runStatusUpdate() {
        updateStatusViews(gatewayStatus)
        isUpdating = true
    }

    /**
     * Title extra from the host intent, or the default gateway_status string when it is missing or
     * empty; used as the key for getAdvanceGatewayStatus.
     */
    private val intentTitle: String?
        private get() {
            val hostActivity = activity
            val extras = hostActivity?.intent
            var title = extras?.getStringExtra("title")
            if (title.isNullOrEmpty()) {
                title = getString(R.string.gateway_status)
            }
            return title
        }

    /**
     * Resolved the same way as intentTitle; serves as the gateway name for route statistics and
     * the fragment title.
     */
    private val gatewayTitle: String
        private get() {
            val hostActivity = activity
            val extras = hostActivity?.intent
            val title = extras?.getStringExtra("title")
            return if (title.isNullOrEmpty()) {
                getString(R.string.gateway_status)
            } else title
        }

    private val isUiDetached: Boolean
        /**
         * isFinishing != false is also true when activity is null, so a missing or finishing host
         * always counts as detached, as does a fragment that is not added.
         */
        private get() = activity == null || activity?.isFinishing != false || !isAdded

    /**
     * Writes TextViews, so it has to run on the UI thread; updateStatusViews posts it there. A
     * null status shows placeholders and an inactive one shows zeros, instead of leaving fields
     * empty.
     */
    private fun applyStatus(status: VpnAdvanceGatewayStatus?) {
        if (isUiDetached) {
            return
        }
        sourceIpView?.text = getSourceText(status, PulseUtil.toIPAddress(status?.sourceIP))
        destIpView?.setText(getDestinationText(status, PulseUtil.toIPAddress(status?.destinationIP)))
        // coerceAtLeast clamps negative counters to 0 before formatting; speed 0 makes throughput
        // read as a rate, so 2048 becomes "2 KB/s".
        ingressView?.setText(
            formatCounter(
                status,
                0.coerceAtLeast(status?.throughputIngress ?: 0).toString(),
                0
            )
        )
        egressView?.setText(
            formatCounter(
                status,
                0.coerceAtLeast(status?.throughputEgress ?: 0).toString(),
                0
            )
        )

        // Byte totals pass speed 1, so they get no "/s" suffix.
        sentBytesView?.setText(
            formatCounter(status, 0L.coerceAtLeast(status?.sentByte ?: 0L).toString(), 1)
        )

        recvBytesView?.setText(
            formatCounter(
                status,
                0L.coerceAtLeast(status?.recvByte ?: 0L).toString(),
                1
            )
        )
    }

    /**
     * Any exception from getGatewayFriendlyName falls back to the default title.
     */
    public override fun getTitle(): String? {
        return try {
            PulseUtil.getGatewayFriendlyName(gatewayTitle)
        } catch (e: Exception) {
            getString(R.string.gateway_status)
        }
    }

    /**
     * A second call finds the task null and does nothing, which matters because both onDestroyView
     * and onDestroy call it.
     */
    private fun stopUpdates() {
        updateTimeTask?.stopTimerTask()
        updateTimeTask = null
    }

    private fun refreshStatus() {
        if (isUiDetached) {
            return
        }
        // runOnUiThread makes checkVpnState run on the main thread whatever thread delivers the
        // tick.
        activity?.runOnUiThread { checkVpnState() }
    }

    /**
     * Reached from the details button; rebuilds both lists only while attached, because the update
     * methods call requireContext.
     */
    private fun refreshRoutes() {
        if (!isUiDetached) {
            updateIpRoutes()
            updateFqdnRoutes()
        }
    }

    /*---------------------------------------------------------------------------------
            Converts status to text if active. returns "0.0.0.0" if inactive
    ----------------------------------------------------------------------------------*/
    private fun getSourceText(status: VpnAdvanceGatewayStatus?, ipAddress: String): String {
        // Placeholder text if no status is available
        if (status == null) {
            return getString(R.string.advanced_vpn_default)
        }

        // If connection is active, return source IP address, else 0.0.0.0.
        return if (isStatusActive(status)) {
            // The address arrives already converted by PulseUtil.toIPAddress in applyStatus.
            ipAddress
        } else {
            "0.0.0.0"
        }
    }

    /*---------------------------------------------------------------------------------
            Binds the layout views to the fields
    ----------------------------------------------------------------------------------*/

    private fun bindViews(view: View) {
        // The !! fails here if the layout lacks either list, because the route updates use both
        // lateinit fields.
        routesTrafficList = view.findViewById<RecyclerView>(R.id.cardlist_routes_mapping)!!
        fqdnRoutesList = view.findViewById<RecyclerView>(R.id.cardlist_fqdn_mapping)!!

        sourceIpView = view.findViewById(R.id.source_ip)
        destIpView = view.findViewById(R.id.dest_ip)
        ingressView = view.findViewById(R.id.ingress_value)
        egressView = view.findViewById(R.id.egress_value)
        sentBytesView = view.findViewById(R.id.sent_value)
        recvBytesView = view.findViewById(R.id.recv_value)
        view.findViewById<TextView>(R.id.ingress_label)
        view.findViewById<TextView>(R.id.egress_label)
        view.findViewById<TextView>(R.id.throughput_label)
    }

    private fun getDestinationText(status: VpnAdvanceGatewayStatus?, ipAddress: String): String {
        // Placeholder text if no status is available
        if (status == null) {
            return getString(R.string.advanced_vpn_default)
        }

        // If connection is active, return destination IP, else 0.0.0.0
        return if (isStatusActive(status)) {
            ipAddress + ":" + status.destinationPort
        } else {
            "0.0.0.0"
        }
    }

    /**
     * Also stops the timer; if onDestroyView already nulled the task, this call does nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopUpdates()
    }

    /**
     * Hides the details button that onCreateView showed and stops the timer; the cast requires the
     * host activity to be a PSBaseActivity.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (activity as PSBaseActivity).detailsButton.visibility = View.GONE
        stopUpdates()
    }

    /*---------------------------------------------------------------------------------
            Returns the formatted value.
    ----------------------------------------------------------------------------------*/

    private fun formatCounter(status: VpnAdvanceGatewayStatus?, data: String, speed: Int): String {
        // A null or inactive status yields a bare "0" with no unit or suffix; otherwise data must
        // be a decimal integer string, which applyStatus supplies from a clamped number.
        return if (status == null || !isStatusActive(status)) {
            "0"
        } else formatBytes(data, speed)
    }

    /*---------------------------------------------------------------------------------
            Returns true if connection is in active state
    ----------------------------------------------------------------------------------*/

    private fun isStatusActive(status: VpnAdvanceGatewayStatus): Boolean {
        // Status code 3 is the only value treated as active.
        return status.status == 3
    }

    /**
     * The click listener reloads only the route lists; the status fields keep updating through the
     * timer.
     */
    private fun showDetailsButton() {
        (activity as PSBaseActivity).detailsButton.visibility = View.VISIBLE
        (activity as PSBaseActivity).detailsButton.setOnClickListener { view -> refreshRoutes() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.advance_vpn_status_fragment_3, container, false)
        vpnStats = JunosApplication.getApplication().vpnStats
        vpnConnection = JunosApplication.getApplication().vpnConn
        // The first status is fetched here but is only displayed once a timer tick finds the VPN
        // connected.
        gatewayStatus = vpnConnection?.getAdvanceGatewayStatus(intentTitle)
        // Creates the task once per instance, keyed by the active profile's database id;
        // stopUpdates nulls it, so a later onCreateView builds a new one.
        if (updateTimeTask == null) {
            updateTimeTask = UpdateTimeTask(
                this,
                JunosApplication.getApplication(),
                JunosApplication.getApplication().activeProfile.databaseId
            )
        }
        var tracker = AnalyticsTracker.getInstance()
        tracker?.logSelectContent("VPN Connection", "Status Screen", "Enabled", 1L)
        updateTimeTask?.starTimerTask()
        bindViews(view)
        showDetailsButton()
        // The route lists are built after bindViews because they use the lateinit RecyclerViews it
        // assigns.
        updateIpRoutes()
        updateFqdnRoutes()
        return view
    }

    /**
     * Reloads stats, then stops and drops the timer task, so this fragment starts no new task
     * until onCreateView runs again.
     */
    override fun onSessionExpired(profileId: Long) {
        vpnStats = JunosApplication.getApplication()?.vpnStats
        refreshStats()
        stopUpdates()
    }

    override fun onUpdateTime(time: String?) {
        // Refetches status before the connection check, so gatewayStatus holds the newest value
        // when a thread starts.
        gatewayStatus = vpnConnection?.getAdvanceGatewayStatus(intentTitle)
        refreshStatus()
    }

    /**
     * Rebuilds the list from scratch on each call, replacing the layout manager and adapter; a
     * null statistics result gives an empty list.
     */
    fun updateIpRoutes() {
        ipRoutes = ArrayList()
        val gateway = gatewayTitle
        val list = vpnConnection?.getIPStatistics(gateway)
        if (list != null) {
            for (entry in list) {
                // Each statistics entry is passed as both of the first two constructor arguments,
                // together with the interface name.
                ipRoutes!!.add(RoutesMappingTraffic(entry, entry, interfaceName))
            }
        }

        // Passes the data to adapter which associates them to display rows.
        layoutManager = LinearLayoutManager(activity)
        routesTrafficList.setLayoutManager(layoutManager)
        adapter = TrafficAdapter(requireContext(), ipRoutes!!)
        routesTrafficList.setAdapter(adapter)
        routesTrafficList.setHasFixedSize(true)
        routesTrafficList.setItemAnimator(DefaultItemAnimator())
    }

    /**
     * Uses 1024-based units with integer division, so values truncate: 1536000 gives kiloBytes
     * 1500 and megaBytes 1, returning "1 MB", or "1 MB/s" with speed 0; 500 stays "500 B".
     */
    companion object ByteCountFormatter {
        // Formats a byte count with B/KB/MB/GB units; speed 0 appends "/s".
        fun formatBytes(value: String, speed: Int): String {
            // toLong throws NumberFormatException on a non-numeric string; the callers here pass
            // the toString of an Int or Long.
            val countLong = value.toLong()
            var formatted = countLong.toString() + " B"
            val unit = 1024L
            val kiloBytes = countLong / unit
            val megaBytes = kiloBytes / unit
            val gigaBytes = megaBytes / unit
            // Checked from GB down, so the largest nonzero unit wins.
            if (gigaBytes > 0L) {
                formatted = gigaBytes.toString() + " GB"
            } else if (megaBytes > 0L) {
                formatted = megaBytes.toString() + " MB"
            } else if (kiloBytes > 0L) {
                formatted = kiloBytes.toString() + " KB"
            }
            return (if (speed == 0) "$formatted/s" else formatted)
        }
    }

    /*---------------------------------------------------------------------------------
            The traffic goes to a function to pass them to adapter for
            association with display row.
    ----------------------------------------------------------------------------------*/

    fun updateFqdnRoutes() {
        // Start fresh with FQDN routes
        fqdnRoutes = ArrayList()

        // Get gateway name
        val gateway = gatewayTitle

        // Get FQDN statistics for the gateway
        val fqdnList = vpnConnection?.getFQDNStatistics(gateway)

        // List of FQDN addresses will be processed here
        if (fqdnList != null) {
            for (fqdn in fqdnList) {
                // Each FQDN entry fills both constructor arguments.
                fqdnRoutes!!.add(FqdnMappingRoutes(fqdn, fqdn))
            }
        }

        // Configure the RecyclerView and its Adapter
        layoutManager = LinearLayoutManager(activity)
        fqdnRoutesList.layoutManager = layoutManager
        adapter = TrafficAdapter(requireContext(), fqdnRoutes!!)
        fqdnRoutesList.adapter = adapter
        fqdnRoutesList.setHasFixedSize(true)
        fqdnRoutesList.itemAnimator = DefaultItemAnimator()
    }

    /*---------------------------------------------------------------------------------
            Fills all the text fields with updated values from gateway.
    ----------------------------------------------------------------------------------*/
    @Synchronized
    private fun updateStatusViews(status: VpnAdvanceGatewayStatus?) {
        // Only posts applyStatus, so @Synchronized holds the fragment's lock just for the post,
        // not for the view writes that follow on the UI thread.
        activity?.runOnUiThread { applyStatus(status) }
    }

    /*---------------------------------------------------------------------------------
            Starts a background update of the gateway status display.
    ----------------------------------------------------------------------------------*/
    private fun startUpdates() {
        // A tick that arrives while a thread is still running is skipped, not queued.
        if (!isUpdating) {
            return
        }

        // This variable makes sure that a new thread is not started if there is one
        // already running.
        isUpdating = false
        // A new thread is started for each update and ends after posting to the UI thread.
        Thread { runStatusUpdate() }.start()
    }

    private fun refreshStats() {
        if (vpnStats == null) {
            return
        }
        if (isUiDetached) {
            return
        }
    }
}
