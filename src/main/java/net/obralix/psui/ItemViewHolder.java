package net.obralix.psui;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * This is the base View Holder or "item" object, that remembers the item for re-binding.
 *
 */
public class ItemViewHolder extends  RecyclerView.ViewHolder {

  public ListItem item;

  public ItemViewHolder(View itemView) {
    super(itemView);
  }

  void fillView() {
    // The view is set before binding because bindViews reads it through getView.
    item.setView(itemView);
    if (itemView == null) {
      Log.d("PSItemViewHolder", "fillView: null itemView for " + item);
    } else {
      item.bindViews();
    }
  }

  public void bind(ConnectionEvent connectionEvent) {
    // Holders without an item ignore connection events.
    if (item != null) {
      item.onBind(connectionEvent);
    }
  }
}
