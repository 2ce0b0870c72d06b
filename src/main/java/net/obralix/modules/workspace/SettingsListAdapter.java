/*
 * Binds SettingsData items into clickable rows inflated from settings_list_item, each showing a
 * name and an info text. Tapping a row shows a short snackbar through SnackbarHelper with the text
 * Clicked followed by that row's name. The click handler is a static nested class, so it finds the
 * activity through a static weak reference set by the constructor rather than through an adapter
 * instance. Because the reference is weak, it does not keep the activity alive.
 */
package net.obralix.modules.workspace;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import org.slf4j.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

import net.obralix.infra.CommonUtils;
import net.obralix.pws.ui.SnackbarHelper;

/**
 * Adapter for the settings list. sParentRef is static, so row clicks show their snackbar on the most
 * recently built adapter's activity.
 */
public class SettingsListAdapter extends RecyclerView.Adapter<SettingsListAdapter.SettingsViewHolder> {

    /**
     * Held by reference, not copied; the caller must notify the adapter after changing it.
     */
    public List<SettingsData> mSettingsDataSet;
    private static WeakReference<Activity> sParentRef;

    static Logger sLogger = CommonUtils.getCallerLogger();

    public static class SettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView settingNameText;
        public TextView settingInfoText;

        public SettingsViewHolder(View v) {
            super(v);
            settingNameText = (TextView) v.findViewById(R.id.settingName);
            settingInfoText = (TextView) v.findViewById(R.id.settingInfo);
            // The holder itself is the click listener, so each row reads its own name text at
            // click time.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The duration is passed through to SnackbarHelper.
            Activity parent = sParentRef != null ? sParentRef.get() : null;
            // The click does nothing once the activity has been collected, or before any adapter
            // has been built.
            if (parent != null) {
                SnackbarHelper.showSnackbar(parent, "Clicked " + settingNameText.getText(), Snackbar.LENGTH_SHORT);
            }

        }
    }

    public SettingsListAdapter(Activity parent, List<SettingsData> data){
        mSettingsDataSet = data;
        sParentRef = new WeakReference<>(parent);
    }

    @Override
    public int getItemCount() {
        return mSettingsDataSet.size();
    }

    @Override
    public void onBindViewHolder(SettingsViewHolder holder, int position) {
        SettingsData sd = mSettingsDataSet.get(position);
        holder.settingNameText.setText(sd.getmSettingName());
        holder.settingInfoText.setText(sd.getmSettingInfo());
    }

    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.settings_list_item,viewGroup,false);
        SettingsViewHolder vh = new SettingsViewHolder(v);
        return vh;
    }

}
