/*
 * Mutable holder for one setting's name and info text, read by SettingsListAdapter when it binds
 * each row.
 */
package net.obralix.modules.workspace;

public class SettingsData {

    private String mSettingInfo;
    private String mSettingName;

    public SettingsData(){
    }

    public String getmSettingInfo() {
        return mSettingInfo;
    }

    public String getmSettingName() {
        return mSettingName;
    }

    public void setmSettingInfo(String that) {
        mSettingInfo = that;
    }

    public void setmSettingName(String that) {
        mSettingName = that;
    }
}
