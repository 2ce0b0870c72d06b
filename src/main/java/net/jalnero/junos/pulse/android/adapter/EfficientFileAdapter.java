package net.jalnero.junos.pulse.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

import net.obralix.obralix.R;

// Adapter listing the entries of a directory
public class EfficientFileAdapter extends BaseAdapter {
	/**
	 * Must be non-null, since getCount and getView index it directly.
	 */
	private File[] directoryEntries;
    private LayoutInflater mInflater;
    private Context context;
    
    /* Context to use to get the layout inflater.
     *  *  * @param context Current context.
     *   *   */
    public EfficientFileAdapter(Context context,File[] directoryEntries) {
    	this.directoryEntries = directoryEntries;
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    // returns the number of elements in the dataset.
    public int getCount() {
        return directoryEntries.length;
    }

    // returns the dataset items of the given index.
    public Object getItem(int position) {
        // Returns the position itself as an Integer, not the File. Callers look the entry up in
        // their own array.
        return position;
    }

    // returns the id of an item for the given index.
    public long getItemId(int position) {
        // The id equals the position, so it names a different file after setDirectoryEntries.
        return position;
    }

    /* Provides the view for each list (AdapterView) item. 
     *  * @param position Position of the item (0 based) within the data set. 
     *   * @param convertView View containing the inflated ListView item layout. 
     *    * @param parent Reference to the parent ViewGroup. 
     *     * @return View to be used as list item. 
     *      */ 
    public View getView(int position, View convertView, ViewGroup parent) {

        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            // Inflated without a parent, so layout parameters from the row's root element are not
            // applied.
            convertView = mInflater.inflate(R.layout.directory_list_element, null);

            // Creates a ViewHolder and store references to the two children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.dir_name);
            holder.type = (TextView) convertView.findViewById(R.id.dir_type);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        File item = directoryEntries[position];
        holder.name.setText(item.getName());
        
        if(item.isDirectory()){
        	holder.type.setText(context.getString(R.string.directory));
        }
        else if(item.isFile()){
        	holder.type.setText(context.getString(R.string.file));
        }
        

        return convertView;
    }

    /* Helper class to store pointer to view elements so that view can be reused
     *  * to avoid call to findViewbyId again.
     *   */
    static class ViewHolder {
        TextView name;
        TextView type;
    }
    
    /* This method will set new directory entries and require UI update.
     *  * @param directoryEntries New array of directory entries
     *    */
    public void setDirectoryEntries(File[] directoryEntries) {
    	// The new array must be non-null. notifyDataSetChanged makes the list re-query getCount
    	// and rebind its rows.
    	this.directoryEntries = directoryEntries;
    	notifyDataSetChanged();
    }
}
