package net.jalnero.junos.pulse.android.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;

/**
 * The visited links of the session (newest first), kept by the application and in the history
 * table, as the history pages and the React Native history list read them.
 */
public class HistoryAdapter {
    private final Context contextRef;
    private final JunosDbAdapter mDbHelper;
    /**
     * Filled only by onResume. refreshDB does not touch it, so it stays stale until the next
     * onResume.
     */
    private final List<ViewHolderInfo> historyLinks = new ArrayList<>();

    public HistoryAdapter(Context context) {
        contextRef = context;
        mDbHelper = new JunosDbAdapter(context);
    }

    private IJunosApplication getApplicationReference() {
        // The application context must implement IJunosApplication, or this cast throws
        // ClassCastException.
        return (IJunosApplication) contextRef.getApplicationContext();
    }

    /** Reloads the links from the application's history. */
    public void onResume() {
        historyLinks.clear();
        historyLinks.addAll(getApplicationReference().getHistory());
    }

    public List<ViewHolderInfo> getHistoryLinks() {
        return historyLinks;
    }

    /** Empties the history, in the application and in the table. */
    public void clearHistory() {
        // The table is opened for the delete and closed before the in-memory history is cleared.
        mDbHelper.open();
        mDbHelper.deleteHistory();
        mDbHelper.close();
        getApplicationReference().clearHistory();
        historyLinks.clear();
    }

    /** Records a visit: an existing link gets its access time updated, a new one is added. */
    public void refreshDB(ViewHolderInfo infoData) {
        mDbHelper.open();
        ViewHolderInfo old = null;
        for (ViewHolderInfo info : getApplicationReference().getHistory()) {
            // Links match by exact URL string, so getLinkURL() must not be null.
            if (info.getLinkURL().equals(infoData.getLinkURL())) {
                old = info;
                break;
            }
        }
        IJunosApplication app = getApplicationReference();
        // For a known link the stored entry is updated and passed on instead of infoData, so the
        // other fields of infoData are not saved.
        if (old != null) {
            old.setLastAccess(System.currentTimeMillis());
            mDbHelper.updateHistory(old, app.getConnectionHost(), app.getDisplayName());
            app.addHistoryUrl(old);
        } else {
            // Milliseconds since the epoch, the same clock as for updated links.
            infoData.setLastAccess(System.currentTimeMillis());
            mDbHelper.addLinkToHistory(infoData, app.getConnectionHost(), app.getDisplayName());
            app.addHistoryUrl(infoData);
        }
        // Closed on both paths, after the application list has been updated.
        mDbHelper.close();
    }
}
