/*
 * Vertical LinearLayout that mirrors an ItemAdapter by inflating and binding every item as a child
 * view, with no recycling. Each adapter notification marks the list dirty and posts a rebuild to
 * the main looper. Because of the dirty flag, the first posted run does the work and the rest
 * return, so several changes in one frame cost one rebuild.
 */
package net.obralix.psui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Displays the items of an ItemAdapter as plain child views.
 */
public class PSList<T extends ListItem> extends LinearLayout {

  org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("PSList");
  private ItemAdapter<T> adapter;
  /**
   * Set by scheduleRebuild and cleared by the first rebuild that runs.
   */
  private boolean dirty;
  private LinearLayout container = this;
  private final LayoutInflater inflater;
  private final Handler handler;

  public PSList(Context context, AttributeSet attrs) {
    super(context, attrs);
    container.setOrientation(LinearLayout.VERTICAL);
    inflater = LayoutInflater.from(getContext());
    handler = new Handler(Looper.getMainLooper());
  }

  public void setAdapter(ItemAdapter<T> items) {
    // Setting the same adapter again returns early, so it does not gain a second observer.
    if (adapter == items) {
      return;
    }

    adapter = items;
    adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

      @Override
      public void onChanged() {
        scheduleRebuild();
      }

      @Override
      public void onItemRangeInserted(int positionStart, int itemCount) {
        scheduleRebuild();
      }

      @Override
      public void onItemRangeRemoved(int positionStart, int itemCount) {
        scheduleRebuild();
      }

      @Override
      public void onItemRangeChanged(int positionStart, int itemCount) {
        scheduleRebuild();
      }

      @Override
      public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        scheduleRebuild();
      }

      @Override
      public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        scheduleRebuild();
      }
    });
    // Builds the initial children on a later main-loop pass.
    scheduleRebuild();
  }

  /**
   * For debugging purposes.
   */
  @Override
  public String toString() {
    return getClass().getSimpleName() + "@" + System.identityHashCode(this) + ": child=" + getChildCount() + " h="+getHeight();
  }

  private void rebuild() {

    // For example, three changes post three runs: the first clears dirty and rebuilds, and the
    // other two return here.
    if (!dirty) {
      return;
    }

    dirty = false;
    removeAllViews();
    for (int i = 0; i < adapter.getItemCount(); i++) {
      ListItem item = adapter.getItem(i);
      // The item view type is used directly as the layout resource id to inflate.
      int layout = adapter.getItemViewType(i);
      View view = inflater.inflate(layout, container, false);
      item.setView(view);
      try {
        item.bindViews();
      } catch (Exception e) {
        logger.error("Failed to udpate item#{} - {}", i, item, e);
      }
      container.addView(view);
    }
  }

  private void scheduleRebuild() {
    dirty = true;
    handler.post(new Runnable() {
      @Override
      public void run() {
        rebuild();
      }
    });
  }
}
