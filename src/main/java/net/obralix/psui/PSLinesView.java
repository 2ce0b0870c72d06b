/*
 * PSList variant with an extra setAdapter overload for a PSRecyclerAdapter. It renders every
 * adapter position as a plain child view through createViewHolder and bindViewHolder, and redraws
 * all children after adapter changes.
 */
package net.obralix.psui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import net.obralix.psui.lines.BaseLine;

public class PSLinesView extends PSList<BaseLine> {
  public PSLinesView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * The PSCard lines (a PSRecyclerAdapter) shown as plain child views, rebuilt on every change,
   * like the ItemAdapter of a Card.
   */
  public void setAdapter(final PSRecyclerAdapter<?> lines) {
    // Rebuilds run on the main looper, whichever thread reported the change.
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable rebuild = new Runnable() {
      @Override
      public void run() {
        removeAllViews();
        for (int i = 0; i < lines.getItemCount(); i++) {
          // The holder is created for the position's view type and its itemView is added directly,
          // so views are not recycled.
          PSItemViewHolder holder = lines.createViewHolder(PSLinesView.this, lines.getItemViewType(i));
          lines.bindViewHolder(holder, i);
          addView(holder.itemView);
        }
      }
    };
    lines.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        // Removing the pending rebuild before posting collapses a burst of notifications into one
        // rebuild.
        handler.removeCallbacks(rebuild);
        handler.post(rebuild);
      }

      @Override
      public void onItemRangeChanged(int positionStart, int itemCount) {
        onChanged();
      }

      @Override
      public void onItemRangeInserted(int positionStart, int itemCount) {
        onChanged();
      }

      @Override
      public void onItemRangeRemoved(int positionStart, int itemCount) {
        onChanged();
      }
    });
    // The first build runs immediately, on the calling thread.
    rebuild.run();
  }
}
