/*
 * Binds a list of gateway entries to RecyclerView rows, each showing the gateway's friendly name
 * and a status icon. onCreateViewHolder inflates rows from list_item_gateway. The holder keeps the
 * layout's original icon so onBindViewHolder can put it back when a recycled row is rebound.
 * Tapping a row opens the connections page and passes the raw gateway name under the title key.
 */
package net.obralix.pws.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.obralix.modules.sdp.GatewayListData;
import net.obralix.navigation.PageRouter;

/**
 * The list is held by reference and getItemCount reads its live size, so callers must use the
 * adapter's notify methods after changing it.
 */
public class GatewayListAdapter extends RecyclerView.Adapter<GatewayListAdapter.GatewayViewHolder> {
   private List<GatewayListData> items;
   private Context context;

   public GatewayListAdapter(List<GatewayListData> itemList, Context context) {
      this.items = itemList;
      this.context = context;
   }

   public int getItemCount() {
      return this.items.size();
   }

   public void onBindViewHolder(GatewayListAdapter.GatewayViewHolder holder, int position) {
      // The click listener captures this row's gateway. Each bind installs a fresh listener, so a
      // recycled row never opens its previous gateway.
      final GatewayListData gateway = (GatewayListData)this.items.get(position);
      holder.title.setText(PulseUtil.getGatewayFriendlyName(gateway.getGatewayName()));
      // Only status 3 sets the icon. Other rows get back the icon from the layout.
      // getGatewayStatus must not be null.
      if(gateway.getGatewayStatus() == 3) {
         holder.icon.setImageResource(R.drawable.list_gateway_status);
      } else {
         holder.icon.setImageDrawable(holder.defaultIcon);
      }

      holder.itemView.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            // Navigation passes the unmodified gateway name, while the row's title shows the
            // friendly form.
            PageRouter.navigateTo(GatewayListAdapter.this.context, PSActivity.CONNECTIONS, "title", gateway.getGatewayName());
         }
      });
   }

   public GatewayListAdapter.GatewayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_gateway, parent, false);
      GatewayListAdapter.GatewayViewHolder holder = new GatewayListAdapter.GatewayViewHolder(view);
      return holder;
   }

   public class GatewayViewHolder extends RecyclerView.ViewHolder {
      TextView title;
      ImageView icon;
      Drawable defaultIcon;

      public GatewayViewHolder(View gatewayItemView) {
         super(gatewayItemView);
         this.icon = (ImageView)gatewayItemView.findViewById(R.id.icon_gateway);
         // Read before any bind, so this is the drawable the layout declares.
         this.defaultIcon = this.icon.getDrawable();
         ImageView background = (ImageView)gatewayItemView.findViewById(R.id.background);
         this.title = (TextView)gatewayItemView.findViewById(R.id.gateway_name);
      }
   }
}
