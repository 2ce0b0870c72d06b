/*
 * Keeps RecyclerView rows in a Vector plus an id-to-index map, which set, remove and get change or
 * read under the sync lock. Each change calls notifyChanges, which refreshes the whole list on the
 * main thread. A row's view type is its item's layout id, so onCreateViewHolder inflates that id
 * directly; binding then stores the item in the holder and lets it fill the view. Partial updates
 * travel as payloads, and clicks report the item at the holder's current position.
 */
package net.obralix.psui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
// Holds all enties for the recycle-view.
//
public class PSRecyclerAdapter <T extends PSItem> extends RecyclerView.Adapter<PSItemViewHolder> {
    private static final String TAG = "PSRecyclerAdapter";
    private static Logger logger = LoggerFactory.getLogger("rec.adapter");

    public enum ChangeAction {
        all,
        set,
        inserted,
        removed
    }

    public interface OnItemClickListener {
        void onItemClick(@Nullable PSItem data);
    }

    Object sync = new Object();
    Vector<PSItem> arr = new Vector<>();
    /**
     * Maps each id to its index in arr. Removing an item shifts later indexes in arr and in
     * this map.
     */
    private HashMap<String, Integer> idpos = new HashMap<>();
    Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private OnItemClickListener mOnItemClickListener;

    /**
     * Runs inline when already on the main thread, so a notification from set or remove there
     * happens before the lock is released. From other threads it is posted and runs later.
     */
    public void runOnUiThread(Runnable action) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            action.run();
        } else {
            handler.post(action);
        }
    }
    
    public void clear() {
        idpos.clear();
        arr.clear();
        notifyChanges(-1, ChangeAction.all);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void notifyChanges(int pos, ChangeAction changeAction) {
        // Always refreshes the whole list, regardless of the requested action.
        final ChangeAction finalaction = ChangeAction.all;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (finalaction) {
                    case all:
                        notifyDataSetChanged();
                        break;
                    case set:
                        notifyItemChanged(pos);
                        break;
                    case inserted:
                        notifyItemInserted(pos);
                        break;
                    case removed:
                        notifyItemRemoved(pos);
                        break;
                }
            }
        });
    }

    /**
     * The whole list travels as one payload, which is why the payload binding unwraps List
     * payloads: [a, b] reaches the holder as two partial changes.
     */
    public void notifyItemPartiallyChanged(int pos, List<PartiallyChangedViewData> payload) {
        notifyItemChanged(pos, payload);
    }

    public PSItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new PSItemViewHolder(itemView);
    }

    @SuppressLint("LogNotTimber")
    @Override
    public void onBindViewHolder(@NonNull PSItemViewHolder holder, int position) {
        holder.item = arr.get(position);
        logger.debug( "onBinderViewHolder: before fillview pos={} item={}", position, holder.item );
        if (holder.item == null) {
            Log.w(TAG, "onBindViewHolder: null item at pos=" + position + ": arr=" + arr);
        } else {
            // A throwing item is logged and its row left as is, so the rest of the list still
            // binds.
            try {
                holder.fillView();
            } catch (Throwable e) {
                logger.error("onBindViewHolder: failed for item@{}: {}", position, holder.item, e);
			}
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured, since removals shift
                // rows after binding. NO_POSITION means the holder no longer matches a row.
                int clickPos = holder.getAdapterPosition();
                if (mOnItemClickListener != null && clickPos != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(arr.get(clickPos));
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull PSItemViewHolder holder, int position,
            @NonNull List<Object> payloads) {
        // With no payloads, the base class calls the full two-argument bind. Payloads that are
        // neither PartiallyChangedViewData nor a List are ignored.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof PartiallyChangedViewData) {
                    onViewPartiallyChanged(holder, payload);
                } else if (payload instanceof List) {
                    for (Object item : (List<?>) payload) {
                        if (item instanceof PartiallyChangedViewData) {
                            onViewPartiallyChanged(holder, item);
                        }
                    }
                }
            }
        }
    }

    private void onViewPartiallyChanged(PSItemViewHolder holder, Object payload) {
        holder.onViewChangedPartially((PartiallyChangedViewData) payload);
    }

    @Override
    public int getItemViewType(int position) {
        // Layout resource ids double as view types, so rows with the same layout share recycled
        // holders.
        return arr.get(position).getLayout();
    }

    PSItem get( String id ) {
        synchronized (sync) {
            int pos = getPos(id);
            return pos == -1 ? null : arr.get(pos);
        }
    }

    //
    // Must be locked.
    //
    private int getPos(String id) {
        Integer pos = idpos.get(id);
        return pos == null ? - 1 : pos;
    }

    void set(String id, PSItem item)
    {
        if( item == null ) {
            remove( id );
            return;
        }
        synchronized (sync) {
            // A null id always appends, and its index is stored under the null key, replacing any
            // earlier one.
            int pos = id == null ? -1 : getPos(id);
            if (pos == -1) {
                // New ids append at the end: with three rows, id "x" gets index 3.
                pos = arr.size();
                arr.add( item );
                idpos.put(id, pos);
                notifyChanges(pos, ChangeAction.inserted);
            } else {
                // A known id replaces its item in place and keeps its index.
                arr.set(pos, item);
                notifyChanges(pos, ChangeAction.set);
            }

            item.setPosition(pos);

        }
    }

    public PSItem getItemByPos(int pos) {
        // Reads without the lock. An index outside 0..size-1 throws.
        return arr.get(pos);
    }

    void remove( String id ) {
        synchronized (sync) {
            int pos = getPos(id);
            if (pos == -1) return;
            // Later rows shift down by one, and their map indexes follow: with a at 0, b at 1 and
            // c at 2, removing b leaves a at 0 and c at 1.
            arr.remove(pos);
            idpos.remove(id);
            for (Map.Entry<String, Integer> e : idpos.entrySet()) {
                if (e.getValue() > pos) e.setValue(e.getValue() - 1);
            }
            notifyChanges(pos, ChangeAction.removed);
        }
    }

    @Override
    public int getItemCount() {
    
        return arr.size();
    }
}
