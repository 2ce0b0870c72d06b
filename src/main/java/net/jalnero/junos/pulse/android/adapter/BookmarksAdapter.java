/*
 * Feeds a list view with two sections of web bookmarks taken from the current session: a "My
 * bookmarks" section built from its custom bookmarks and a "Standard bookmarks" section built from
 * its role bookmarks, each after a header row, plus an optional status row while URS is in
 * progress. onResume registers the adapter as a session listener, sets the status flag and starts
 * a background task that builds both lists and swaps them in on the UI thread; a completed session
 * sync repeats that. Small position helpers lay out the rows, and getItem and getView use them to
 * map a position to a header, the status row or a bookmark. Tapping a bookmark row records it in
 * the history database and the in-app history, opens WebActivity with its URL and finishes the
 * hosting context, which must therefore be an Activity.
 */
package net.jalnero.junos.pulse.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.exception.ExceptionUtil;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.ui.WebActivity;
import net.jalnero.xplatform.SessionWebBookmark;
import net.obralix.obralix.R;

/**
 * Acts as a Session.Listener so that sessionSyncCompleted can reload both bookmark lists; onResume
 * and onPause add and remove that registration.
 */
public class BookmarksAdapter extends BaseAdapter implements Session.Listener
{
    private Context contextRef;
    private LayoutInflater inflater;
    private JunosDbAdapter mDbHelper;
    /**
     * Rows of the "Standard bookmarks" section; like myBookMarks below, the list is cleared and
     * refilled only in onPostExecute, and the getters hand out the live list rather than a copy.
     */
    private ArrayList<ViewHolderInfo> standardBookMarks;
    private ArrayList<ViewHolderInfo> myBookMarks;
    /**
     * Set in onResume from the session's URS-in-progress flag; when true, one extra status row
     * follows the first header.
     */
    private boolean m_includeURSStatus;
    
    private static final int kListItemTypeProgress    = 0;
    private static final int kListItemTypeBookmark  = 1;
    /**
     * The view types are 0 and 1, which keeps getItemViewType in the range 0 to getViewTypeCount()
     * - 1 that BaseAdapter requires.
     */
    private static final int kListItemTypeCount  = 2; // number of view-types must always be at the end
    
    
    public BookmarksAdapter(Context context) {
        contextRef = context;
        inflater = LayoutInflater.from(contextRef);
        // The database helper is opened and closed inside each refreshDB call.
        mDbHelper = new JunosDbAdapter(contextRef);
        standardBookMarks = new ArrayList<ViewHolderInfo>();
        myBookMarks = new ArrayList<ViewHolderInfo>();
        m_includeURSStatus = false;
    }
    
    // Positions in the list adapter - helpers
    private int getMyBookmarksHeaderPos()
    {
        return 0;
    }

    /**
     * With the flag off this returns 0, the same as the header position, so the first bookmark
     * lands at 1; callers must test the header or the flag before matching this position.
     */
    private int getURSStatusPos()
    {
        if(m_includeURSStatus)
            return getMyBookmarksHeaderPos() + 1;  // if URS is enabled, the URS status message follows the "My bookmarks" header
        else
            return 0;
    }

    private int getMyBookmarksStartPos()
    {
        return getURSStatusPos() + 1; // + 1 is to skip the "My Bookmarks" header or the URS status message
    }

    private int getStdBookmarksHeaderPos()
    {
        // Example: with URS on and two custom bookmarks, the rows are header 0, status 1,
        // bookmarks 2 and 3, then this header at 1 + 2 + 1 = 4; with URS off it is 0 + 2 + 1 = 3.
        return getURSStatusPos() + myBookMarks.size() + 1;  // + 1 is to skip the "My Bookmarks" header or the URS status message
    }

    private int getStdBookmarksStartPos()
    {
        return getStdBookmarksHeaderPos() + 1;
    }

     /**
      * Scans the application's in-memory history linearly and returns the first entry whose URL
      * equals the given one exactly, or null if there is none.
      */
     private ViewHolderInfo findHistoryLink(String url){
        
        List<ViewHolderInfo> urls = getApplicationReference().getHistory();
        Iterator<ViewHolderInfo> it = urls.iterator();
        ViewHolderInfo info;
        
        while(it.hasNext()){
            info = it.next();
            if(info.getLinkURL().equals(url)){
            	return info;
            }
        }
        
        return null;
    }
    
    // BaseAdapter interface - implementation
    public int getViewTypeCount() {
        return kListItemTypeCount;
    }
    
    public int getCount()
    {
        // The + 2 counts the two section header rows.
        int count = myBookMarks.size() + standardBookMarks.size() + 2; 
        if (m_includeURSStatus)
            return count+1; // message: synchronizing ...
        else
            return count;
    }
    
    public Object getItem(int arg0)
    {
        // The header is tested before the status row because both share position 0 when the flag
        // is off; any position outside every range yields a blank item.
        if(arg0 == getMyBookmarksHeaderPos()) // "My bookmarks" header   
            return new ViewHolderInfo(contextRef.getString(R.string.my_bookmarks),"");
        else if(arg0 == getStdBookmarksHeaderPos()) // "Standard bookmarks" header
            return new ViewHolderInfo(contextRef.getString(R.string.standard_bookmarks),""); 
        else if(m_includeURSStatus && arg0 == getURSStatusPos()) // In synchrnizing ...
        	return new ViewHolderInfo(contextRef.getString(R.string.urs_synchronizing),""); 
        else if((arg0 >= getMyBookmarksStartPos()) && (arg0 < (getMyBookmarksStartPos() + myBookMarks.size())))
        {
            int index = arg0 - getMyBookmarksStartPos();
            return myBookMarks.get(index);
        }
        else if((arg0 >= getStdBookmarksStartPos()) && (arg0 < (getStdBookmarksStartPos() + standardBookMarks.size())))
        {
            int index = arg0 - getStdBookmarksStartPos();
            return standardBookMarks.get(index);
        }
        else
            return new ViewHolderInfo("","");     
    }
    
    public long getItemId(int arg0)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
        
    @Override
    public int getItemViewType(int position) {
    	/* URS status is an "odd" list elements, so it requires a separate view-type */
    	if(m_includeURSStatus && position == getURSStatusPos())
            return kListItemTypeProgress;
    	return kListItemTypeBookmark;
    }
    
    public ArrayList<ViewHolderInfo> getMyBookmarks()
    {
        return myBookMarks;
    }
    
    public ArrayList<ViewHolderInfo> getStandardBookMarks()
    {
        return standardBookMarks;
    }
    
    public View getView(int position, View convertView, ViewGroup pparent){
            ViewHolder holder;
            int itemType = getItemViewType(position);
            // create a new view if no view has been created for that position yet
            
            int conViewItemType = kListItemTypeBookmark;
            // A recycled view's type is read from its layout, because both layouts tag the same
            // ViewHolder class; only the progress layout contains the progress bar.
            if(convertView != null && convertView.findViewById(R.id.URSProgressBar) != null)
                conViewItemType = kListItemTypeProgress;
            
            // A new row is inflated when nothing is recycled or the recycled layout is of the
            // other type.
            if (convertView == null || itemType != conViewItemType) {
                
                holder = new ViewHolder();
                
                if(itemType == kListItemTypeBookmark){
                    convertView = inflater.inflate(R.layout.custom_view, null);
                    holder.imageOfURL = (ImageView) convertView.findViewById(R.id.linkImage);
                    holder.textOfURL = (TextView) convertView
                            .findViewById(R.id.textId);
                }
                else if(itemType == kListItemTypeProgress){
                    convertView = inflater.inflate(R.layout.progress_cell, null);
                    // Progress rows leave imageOfURL null, so only bookmark-type rows may touch
                    // the image.
                    holder.textOfURL = (TextView) convertView.findViewById(R.id.URSStatusText);
                }
                
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            ViewHolderInfo item = (ViewHolderInfo) getItem(position);
            holder.info = item;

            // Header rows use the bookmark layout with the icon hidden and the name shown large
            // and bold.
            if(position == getStdBookmarksHeaderPos() || position == getMyBookmarksHeaderPos())
            {
                holder.textOfURL.setText(Html.fromHtml("<big><b>" + item.getLinkName()+ "</b></big>"));
                holder.imageOfURL.setVisibility(View.GONE);
            }
            else if(position == getURSStatusPos())
            {
            	holder.textOfURL.setText(item.getLinkName());
        	}
            else 
            {
                holder.textOfURL.setText(item.getLinkName());
                holder.imageOfURL.setVisibility(View.VISIBLE);
                // The click listener reads the item from the tag when clicked, so it acts on
                // whatever item this view was bound to last.
                convertView.setTag(holder);
                convertView.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View arg0){
                       
                        ViewHolderInfo infoData = ((ViewHolder)arg0.getTag()).info;
                        String link = infoData.getLinkURL();
                        // Rows with an empty or null URL, such as the blank fallback item, do
                        // nothing when tapped.
                        if(link != null && link.length() > 0){
                        	refreshDB(infoData);
                            
                            Intent i = new Intent(contextRef, WebActivity.class);
                            i.putExtra("URL", link);
                            contextRef.startActivity(i);
                            ExceptionUtil.logEvent("Link opened: " + link, 0, contextRef, getApplicationReference());
                            ((Activity) contextRef).finish();
                        }
                    }
                });
            }
        return convertView;
    }
    
    // Session.Listener interface - implementation
    public void sessionLogoutCompleted(Session session, int sessionRemovalReason){}
    
    /**
     * On sync completion, rerunning onResume recomputes the status flag and reloads both lists.
     */
    public void sessionSyncCompleted(Session session, int sessionSyncReason)
    {
        onResume();
    }

    private class LoadBookmarkFromSessionAsync extends AsyncTask<Void, Void, Void>{
        private final ArrayList<ViewHolderInfo> loadedStandard = new ArrayList<ViewHolderInfo>();
        private final ArrayList<ViewHolderInfo> loadedMy = new ArrayList<ViewHolderInfo>();

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs off the UI thread, so it fills task-local lists and leaves the adapter's lists
            // untouched; with no session both stay empty.
            Session s = getApplicationReference().getSession();
            if (s != null) {              
                ViewHolderInfo info;
                for (SessionWebBookmark sb: s.params().getCustomBookmarks() ) {
                    // The session turns each bookmark's launch path into a fully qualified URL.
                    String fqdnURL = s.createFQDNURLForPath(sb.getLaunchURL());
                    info = new ViewHolderInfo(sb.getName(), fqdnURL);
                    loadedMy.add(info);
                }
                for (SessionWebBookmark sb: s.params().getRoleBookmarks() ) {
                    String fqdnURL= s.createFQDNURLForPath(sb.getLaunchURL());
                    info = new ViewHolderInfo(sb.getName(), fqdnURL);
                    loadedStandard.add(info);
                }
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so the swap and the change notification cannot interleave
            // with getView.
            standardBookMarks.clear();
            standardBookMarks.addAll(loadedStandard);
            myBookMarks.clear();
            myBookMarks.addAll(loadedMy);
            if (contextRef != null){
                notifyDataSetChanged();
            }
        }
    }
    
    public void onResume()
    {
        Session s = getApplicationReference().getSession();
        
        // Cleared on every resume so that a finished or missing URS run removes the status row.
        m_includeURSStatus = false;
        if (null != s) {
            s.addCallback(this);
            if(s.params().getURSInProgress())
                m_includeURSStatus = true;
        }
        LoadBookmarkFromSessionAsync load = new LoadBookmarkFromSessionAsync();
        load.execute();
    }
    
    public void onPause()
    {
        // Should be paired with onResume so the session stops calling back into this adapter.
        Session s = getApplicationReference().getSession();
        if (null != s) {
            s.removeCallback(this);
        }
    }


    private IJunosApplication getApplicationReference() {
        return (IJunosApplication)contextRef.getApplicationContext();
    }

    /**
     * Opens the database first. If the URL is already in history, that entry gets a new
     * last-access time and is updated in the database; otherwise the tapped item is stamped and
     * inserted. Both paths pass the connection host and display name, add the entry to the in-app
     * history and close the database.
     */
    public void refreshDB(ViewHolderInfo infoData){
         mDbHelper.open();

         ViewHolderInfo tempInfo = findHistoryLink(infoData.getLinkURL());
         if(tempInfo!=null){
        	 tempInfo.setLastAccess(System.currentTimeMillis());
        	 mDbHelper.updateHistory(tempInfo,getApplicationReference().getConnectionHost(),getApplicationReference().
                     getDisplayName());
        	 getApplicationReference().addHistoryUrl(tempInfo);
         }
         else{
    		 infoData.setLastAccess(System.currentTimeMillis());
             mDbHelper.addLinkToHistory(infoData, getApplicationReference().getConnectionHost(),getApplicationReference().
                     getDisplayName());
             getApplicationReference().addHistoryUrl(infoData);
         }
        mDbHelper.close();

    }

    static class ViewHolder {
        ImageView imageOfURL;
        TextView textOfURL;
        ViewHolderInfo info;
    }


}
