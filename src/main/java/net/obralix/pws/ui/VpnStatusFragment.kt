/*
 * Shows a connection status screen built from PWS cards. When the cards are ready, the fragment
 * keeps the CardManager, records an analytics event and posts a refresh to the UI thread. The
 * static refreshCards then finds or creates the sdpGateway card and refills its title and four
 * lines with empty values. refreshCards returns without change once the page is gone.
 */
package net.obralix.pws.ui

import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeCallback
import net.obralix.analytics.AnalyticsTracker
import net.obralix.psui.Card
import net.obralix.psui.CardManager
import net.obralix.psui.ItemFactory

class VpnStatusFragment: PwsBaseFragment(), UpdateTimeCallback{

    private var cards: CardManager? = null

    override fun getScreenTitle(): String {
        return getString(R.string.conInfo_title)
    }

    override fun onCardsReady(cards: CardManager){
        this.cards = cards
        JunosApplication.getApplication()?.vpnStats
        JunosApplication.getApplication().vpnConn
        AnalyticsTracker.getInstance()?.logSelectContent("VPN Connection", "Status Screen", "Enabled", 1)
        postCardRefresh()
    }

    private fun isUiGone(): Boolean{
        val activity = activity
        // Treats a missing or finishing activity, or a fragment that is not added, as gone.
        return activity == null || (activity?.isFinishing?: true) || !isAdded
    }

    override fun onUpdateTime(timeText: String) {

    }

    /**
     * Synchronized on the fragment, while the refresh itself runs later on the UI thread. Nothing
     * is posted when no activity is attached.
     */
    @Synchronized private fun postCardRefresh(){
        activity?.runOnUiThread { refreshCards(this@VpnStatusFragment) }
    }

    override fun onSessionExpired(profileId: Long) {
        JunosApplication.getApplication()?.vpnStats
    }
    companion object {

        fun refreshCards(page: VpnStatusFragment?){
            // A null page yields null here, which is not false, so both a null page and a gone UI
            // return early.
            if (page?.isUiGone() != false) return

            page?.cards?.apply {
                var card = findCard("sdpGateway")
                // The card is created and registered on the first refresh. Later refreshes clear
                // the existing card's lines so the four lines are not appended twice.
                if (card == null) {
                    card = Card()
                    card?.apply {
                        addCard("sdpGateway",this)
                    }
                } else {
                    card.clearLines()
                }

                card?.apply {
                    setTitle("Application")
                   addLine("Destination IP :port", ItemFactory.titledSubtitle(R.string.pws_dest_ip,"","status_value",0))
                    addLine("Protocol", ItemFactory.titledSubtitle(R.string.pws_protocol,"","ip_address_value"))
                    addLine("Bytes Sent", ItemFactory.titledSubtitle(R.string.pws_bytes_sent,"","ip_address_value"))
                    addLine("Bytes Received", ItemFactory.titledSubtitle(R.string.pws_bytes_received,"","ip_address_value"))
                }
            }

        }
    }
}
