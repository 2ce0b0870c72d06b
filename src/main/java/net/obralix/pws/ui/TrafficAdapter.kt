/*
 * Shows a mixed list of route-traffic entries and application entries in a RecyclerView. Each
 * entry's class decides its row layout. getItemViewType returns the layout resource id itself as
 * the view type, so onCreateViewHolder can inflate it directly and choose the matching holder.
 * onBindViewHolder then casts the entry and its holder the same way. The final row gets a rounded
 * bottom background so the list looks like it ends in a card.
 */
package net.obralix.pws.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.obralix.modules.sdp.FqdnMappingRoutes
import net.obralix.modules.sdp.RoutesMappingTraffic

class TrafficAdapter(context: Context, private val mRoutesMappingLists: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return mRoutesMappingLists.size
    }

    /**
     * Returning layout ids as view types means the type number and the layout to inflate are the
     * same value, so no separate lookup table is needed.
     */
    override fun getItemViewType(position: Int): Int {
        return if (mRoutesMappingLists[position] is RoutesMappingTraffic) {
            R.layout.item_traffic
        } else if (mRoutesMappingLists[position] is FqdnMappingRoutes){
            R.layout.item_application
        } else {
            super.getItemViewType(position)
        }
    }

    /**
     * Only the final index matches. For a list of 4 entries only position 3 matches, and an empty
     * list never reaches bind.
     */
    private fun isLastItem(position: Int) = position == mRoutesMappingLists.size - 1

    /**
     * Every entry that is not RoutesMappingTraffic is bound as FqdnMappingRoutes, so the holder
     * created for its view type must match this cast.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (mRoutesMappingLists[position] is RoutesMappingTraffic) {
            val viewHolder = holder as TrafficViewHolder
            val routesMappingTraffic = mRoutesMappingLists[position] as RoutesMappingTraffic
            viewHolder.interfaceNameView.text = routesMappingTraffic.interfaceName
            viewHolder.trafficUrlView.text = routesMappingTraffic.ipUrl
            if(isLastItem(position)){
                viewHolder.itemView.setBackgroundResource(R.drawable.card_last_bottom)
            }
        } else{
            val viewHolder = holder as AppViewHolder
            val fqdnMappingRoutes = mRoutesMappingLists[position] as FqdnMappingRoutes
            viewHolder.applicationNameView.text = fqdnMappingRoutes.applicationName
            if(isLastItem(position)){
                viewHolder.itemView.setBackgroundResource(R.drawable.card_last_bottom)
                // Application rows also get 20 pixels of bottom padding when they are the last
                // row; traffic rows do not.
                viewHolder.itemView.setPadding(0, 0, 0, 20)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        // Any view type other than the traffic layout gets an AppViewHolder.
        return if (viewType == R.layout.item_traffic) {
            TrafficViewHolder(view)
        } else{
            AppViewHolder(view)
        }
    }

    /**
     * Views are looked up once when the holder is created, and the !! makes creation throw if the
     * inflated layout lacks either id.
     */
    class TrafficViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val trafficUrlView: TextView = itemView.findViewById(R.id.text_traffic_url)!!
        val interfaceNameView: TextView = itemView.findViewById(R.id.text_interface_name)!!
    }
    class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val applicationNameView: TextView = itemView.findViewById(R.id.text_application_name)!!
    }
}
