/*
 * Keeps, for one VPN profile, a list of app entries and an Action, and stores them as JSON in the
 * "appvpndata" shared preferences under the profile name. A new instance gets its list filled
 * through addAppVpnPackage or addAppVpnProfile, and storeAppVpnData then writes it. The
 * companion's restore reads that JSON back with Gson and reattaches the Context, because the
 * context field is left out of the JSON. removeProfileData deletes the stored entry.
 */
package net.jalnero.junos.pulse.android.vpn

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import net.jalnero.junos.pulse.android.util.Log
import java.util.ArrayList

class AppVpn {
    var action: Action = Action.NONE
        private set
    /**
     * Transient, so Gson skips this field on write; restore must set it again after reading.
     */
    @field:Transient
    private var mContext: Context? = null
    private var mVpnProfileName: String? = null
    private var mAppVpnProfiles: MutableList<AppVpnProfile>? = null

    /**
     * Gson stores enums by constant name, so renaming a constant breaks JSON that is already
     * saved.
     */
    enum class Action {
        // Order matters: an action can be constructed from its ordinal index
        ALLOW,
        DENY,
        ALLOW_BYPASS,
        NONE
    }

    /**
     * For example, actionIndex 2 gives ALLOW_BYPASS. The app list always starts out empty.
     */
    constructor(ctx: Context, vpnProfileName: String, actionIndex: Int) {
        mContext = ctx
        mVpnProfileName = vpnProfileName
        mAppVpnProfiles = ArrayList()
        // Out-of-range indices leave the action at NONE
        if (actionIndex >= 0 && actionIndex < Action.values().size) {
            action = Action.values()[actionIndex]
        }
    }

    /**
     * Sets only the context and leaves the name and list null, which is enough for getAppVpnData.
     */
    constructor(ctx: Context) {
        mContext = ctx
    }

    inner class AppVpnProfile {
        private var mAppId: Int = 0
        private var mAppName: String = ""
        var appPkgName: String = ""
            private set

        constructor(mAppId: Int, name: String, pkgName: String) {
            this.mAppId = mAppId
            mAppName = name
            this.appPkgName = pkgName
        }

        constructor(pkgName: String) {
            this.appPkgName = pkgName
        }
    }

    /**
     * Returns an empty string when nothing is stored under profileName.
     */
    fun getAppVpnData(profileName: String): String? {
        val pref = mContext!!.getSharedPreferences(
                APP_VPN_DATA, Context.MODE_MULTI_PROCESS)
        return pref.getString(profileName, "")
    }

    /**
     * Same as the index constructor, but takes the Action directly, so it never falls back to
     * NONE.
     */
    constructor(ctx: Context, vpnProfileName: String, action: Action) {
        mContext = ctx
        mVpnProfileName = vpnProfileName
        this.action = action
        mAppVpnProfiles = ArrayList()
    }

    fun addAppVpnPackage(pkgName: String) {
        val appVpnprof = AppVpnProfile(pkgName)
        mAppVpnProfiles!!.add(appVpnprof)
    }

    fun addAppVpnProfile(appId: Int, name: String,
                         pkgName: String) {
        val appVpnprof = AppVpnProfile(appId, name, pkgName)
        Log.d("adding app vpn profile")
        mAppVpnProfiles!!.add(appVpnprof)
    }

    /**
     * Returns package names in the order they were added, or an empty list when the list is null
     * or empty.
     */
    val appVpnPackages: List<String>
        get() {
            val appVpnPkgs: MutableList<String> = ArrayList()
            val profiles = mAppVpnProfiles
            if (profiles == null || profiles.isEmpty()) {
                Log.e("Iterator is null")
                return appVpnPkgs
            }
            for (appVpnprof in profiles) {
                appVpnPkgs.add(appVpnprof.appPkgName)
            }
            return appVpnPkgs
        }

    /**
     * Saves action, name and app list under mVpnProfileName, replacing any earlier value. commit
     * writes synchronously and returns false on failure.
     */
    fun storeAppVpnData(): Boolean {
        Log.d("storing app vpn profiles")
        val gson = Gson()
        val appVpnJson = gson.toJson(this)
        Log.d("appVpn string = $appVpnJson")
        val pref = mContext!!.getSharedPreferences(
                APP_VPN_DATA, Context.MODE_MULTI_PROCESS)
        val editor = pref.edit()
        editor.putString(mVpnProfileName, appVpnJson)
        return editor.commit()
    }

    companion object {
        /**
         * The same preferences file name is used for storing, restoring and removing.
         */
        var APP_VPN_DATA = "appvpndata"
        /**
         * Returns false for an empty name or a failed commit.
         */
        fun removeProfileData(profileName: String,
                              context: Context): Boolean {
            var deleted = false
            if (!TextUtils.isEmpty(profileName)) {
                val pref = context.getSharedPreferences(
                        APP_VPN_DATA, Context.MODE_MULTI_PROCESS)
                if (pref != null) {
                    deleted = pref.edit().remove(profileName).commit()
                }
            }
            return deleted
        }

        /**
         * Returns null when the name is empty, nothing is stored, or Gson yields null.
         */
        fun restore(profileName: String,
                    context: Context): AppVpn? {
            if (!TextUtils.isEmpty(profileName)) {
                val pref = context.getSharedPreferences(
                        APP_VPN_DATA, Context.MODE_MULTI_PROCESS)
                val appVpnData = pref.getString(profileName, "")
                if (!TextUtils.isEmpty(appVpnData)) {
                    val gson = Gson()
                    val appVpn = gson.fromJson(appVpnData, AppVpn::class.java)
                    if (appVpn != null) {
                        appVpn.mContext = context
                        return appVpn
                    } else {
                        Log.e("Failure restoring app configuration")
                    }
                } else {
                    Log.e("No stored app configuration found")
                }
            } else {
                Log.e("Invalid params")
            }
            return null
        }
    }
}
