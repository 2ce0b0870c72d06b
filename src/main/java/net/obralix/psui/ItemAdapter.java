package net.obralix.psui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter data for a recycler view. Maintains 2 data structures:
 * - items: Vector of objects corresponding to UI elements
 * - keyIndex: map from the key of a row to its index in items.
 *
 * See the classes inheriting ListItem for possible row types.
 */
public class ItemAdapter<T extends ListItem> extends RecyclerView.Adapter<ItemViewHolder> {

    /**
     * Kind of change passed to notifyChange. Each value maps to one RecyclerView call: all to
     * notifyDataSetChanged, set to notifyItemChanged, inserted to notifyItemInserted, removed to
     * notifyItemRemoved.
     */
    public enum ChangeType {
        all,
        set,
        inserted,
        removed
    }

    /**
     * Receives the ListItem at the row's position at the moment of the tap, not the one bound when
     * the row was filled.
     */
    public interface ItemClickListener {
        void onItemClick(ListItem item);
    }

    private static Logger log = LoggerFactory.getLogger("rec.adapter");

    /**
     * Taken by removeByKey, findByKey and putItem so that items and keyIndex are changed together.
     * Another thread then never sees a key pointing at a shifted or missing index.
     */
    Object lock = new Object();

    /**
     * Array of all elements - each one's layout resource is also its view type.
     */
    Vector<ListItem> items = new Vector<ListItem>();

    /**
     * Each value must be a valid index into items for the item stored under that key. removeByKey
     * and putItem keep the two structures in step.
     */
    private HashMap<String, Integer> keyIndex = new HashMap<>();

    /**
     * Called when an item is clicked.
     */
    private ItemClickListener listener;

    /**
     * Bound to the main looper, so posted notifications run on the UI thread whatever thread
     * created the adapter.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns -1 when the key has no entry. Callers test for -1 rather than null.
     */
    private int indexOf(String key) {
        Integer intIdx = keyIndex.get(key);
        return intIdx == null ? -1 : intIdx.intValue();
    }

    /**
     * Delete the item with given key.
     */
    void removeByKey(String key) {
        synchronized (lock) {
            // An unknown key returns without notifying, so removing a key twice is harmless.
            int idx = indexOf(key);
            if (idx == -1) {
                return;
            }
            // Example: keys a, b, c at 0, 1, 2. Removing b deletes index 1, and the loop below
            // moves c from 2 to 1.
            items.remove(idx);
            keyIndex.remove(key);
            // the items after the removed one moved down by one
            for (Map.Entry<String, Integer> entry : keyIndex.entrySet()) {
                if (entry.getValue() > idx) {
                    entry.setValue(entry.getValue() - 1);
                }
            }
            notifyChange(idx, ChangeType.removed);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource doubles as the view type, so onCreateViewHolder can inflate viewType
        // directly. Rows with the same layout share recycled holders.
        return items.get(position).getLayoutResource();
    }

    /**
     * Runs the runnable on the UI thread: directly when already there, otherwise posted through the handler.
     */
    public void runOnMainThread(Runnable runnable) {
        // On the UI thread the runnable runs before this call returns. From other threads it runs
        // later, after any lock the caller holds has been released.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View hview = inflater.inflate(viewType, parent, false);
        ItemViewHolder avh = new ItemViewHolder(hview);
        return avh;
    }

    public void clear() {
        keyIndex.clear();
        items.clear();
        notifyChange(-1, ChangeType.all);
    }

    /**
     * Set the listener to be called on each clicked item.
     */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Notifies the view of a change, on the UI thread. The whole data set is always reported as changed.
     */
    public void notifyChange(int idx, ChangeType ct) {
        ChangeType e = ChangeType.all;

        final int position = idx;
        final ChangeType effective = e;
        // The switch runs on the UI thread, so RecyclerView is only notified from there even when
        // the data changed on another thread.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                switch (effective) {
                case all:
                    notifyDataSetChanged();
                    break;
                case set:
                    notifyItemChanged(position);
                    break;
                case inserted:
                    notifyItemInserted(position);
                    break;
                case removed:
                    notifyItemRemoved(position);
                    break;
                }
            }
        });

    }

    /**
     * Must be called on UI update thread.
     */
    public void notifyPayloadChanged(int idx, List<ConnectionEvent> events) {
        // The whole list goes as one payload. The three-argument onBindViewHolder unpacks it and
        // binds each ConnectionEvent inside.
        notifyItemChanged(idx, (List) events);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        // The holder keeps the item, so fillView and later payload binds work on this row's data.
        holder.item = items.get(position);
        log.debug("onBinderViewHolder: before fillview pos={} item={}", position, holder.item);
        if (holder.item == null) {
            Log.w("PSRecyclerAdapter", "onBindViewHolder: null item at pos=" + position + ": arr=" + items);
        } else {
            // A failure while filling one row is logged and swallowed so it cannot abort the
            // layout pass. That row may then show partial or old content.
            try {
                holder.fillView();
            } catch (Throwable t) {
                log.error("onBindViewHolder: failed for item@{}: {}", position, holder.item, t);
            }
        }
        // The listener field is read at click time, so a listener set after binding still receives
        // clicks.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is looked up at click time, not taken from bind, because rows
                    // can move after binding. NO_POSITION means the row is being removed or a
                    // layout is pending, so the click is dropped.
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    listener.onItemClick(items.get(adapterPosition));
                }
            }
        });

    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind. The superclass forwards it to the
        // two-argument onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        // Payloads arrive either as single ConnectionEvents or as lists of them from
        // notifyPayloadChanged. Any other payload type is ignored.
        for (Object payload : payloads) {
            if (payload instanceof ConnectionEvent) {
                applyPayload(holder, payload);
            } else if (payload instanceof List) {
                for (Object event : ((List) payload)) {
                    if (event instanceof ConnectionEvent) {
                        applyPayload(holder, event);
                    }
                }
            }
        }
    }

    private void applyPayload(ItemViewHolder holder, Object event) {
        holder.bind((ConnectionEvent) event);

    }

    /**
     * Return the object for a given key, or null.
     */
    ListItem findByKey(String key) {
        synchronized (lock) {
            int idx = indexOf(key);
            if (idx == -1) {
                return null;
            }
            return items.get(idx);
        }
    }

    /**
     * Put an item in the array at a particular position.
     * Same ID must match same position.
     * New ID must be added to the end of the array.
     * A null item removes the entry for the key.
     */
    void putItem(String key, ListItem item) {
        if (item == null) {
            removeByKey(key);
            return;
        }
        synchronized (lock) {
            // A null key never matches an existing entry, so such an item is always appended.
            int idx = (key == null) ? (-1) : indexOf(key);
            if (idx == -1) {
                // New keys always go at the end. For example, with 3 items the new one is stored
                // at index 3.
                idx = items.size();
                items.add(item);

                keyIndex.put(key, idx);
                notifyChange(idx, ChangeType.inserted);
            } else {
                items.set(idx, item);
                notifyChange(idx, ChangeType.set);
            }
            // The item learns its index in both branches, whether it was appended or replaced in
            // place.
            item.setPosition(idx);
        }
    }

    /**
     * Return the nth item in the array.
     */
    public ListItem getItem(int i) {
        // Throws ArrayIndexOutOfBoundsException when i is outside 0 to getItemCount() - 1.
        return items.get(i);
    }
}
