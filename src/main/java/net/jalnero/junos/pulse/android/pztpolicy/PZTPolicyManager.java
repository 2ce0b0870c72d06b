/*
 * Keeps a JSON policy in an app-private file and derives, per gateway, the FQDNs and IPv4
 * addresses that are both allowed and included. savePolicyAsJson replaces the file, reads it
 * straight back through getPolicy and rebuilds the two static route maps with updateRouteDetails;
 * the statistics getters then return copies of a gateway's set. All state is static and keyed by
 * each gateway's fqdn field, and the context is taken once when the class loads, so
 * JunosApplication.getContext() must already return a context by then.
 */
package net.jalnero.junos.pulse.android.pztpolicy;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PZTPolicyManager {
    private static final Context sContext = JunosApplication.getContext();

    private static final String FILENAME = "PztPolicyInfo.json";

    // json object TAGS
    private static final String TAG_GWS = "gateways",
            TAG_RESOURCES = "resources",
            TAG_FQDN = "fqdn",
            TAG_INCLUDE = "include",
            TAG_ALLOW = "allow",
            TAG_IPV4 = "ipv4",
            TAG_ADDRESS = "address",
            TAG_NAME = "name";

    // map for real time statics
    private static Map<String, Set<String>> sFQDNRoutes;
    /**
     * Both maps are replaced, not merged, on each updateRouteDetails call, and stay null until the
     * first one; the getters treat null as no data.
     */
    private static Map<String, Set<String>> sIPRoutes;

    /**
     * Builds the same files-directory path that openFileOutput writes to; a failed delete is
     * ignored.
     */
    private static void checkAndDeleteExistingFile() {
        String filePath = sContext.getFilesDir().getAbsolutePath()+"/"+FILENAME;
        File file = new File(filePath);
        // check if file already exists
        if(file.exists())
        {
            // delete existing file
            file.delete();
        }
    }

    /**
     * Returns a new list, so callers cannot change the stored set; an empty gateway name, an
     * unknown gateway or maps not yet built all give an empty list. Order follows HashSet
     * iteration and is not fixed.
     */
    public static List<String> getFQDNStatistics(String gatewayName) {
        List<String> fqdnList = new ArrayList<>();
        if(!TextUtils.isEmpty(gatewayName) && sFQDNRoutes != null && sFQDNRoutes.get(gatewayName) != null)
            fqdnList = new ArrayList<String>(sFQDNRoutes.get(gatewayName));
        return fqdnList;
    }

    /**
     * Same rules as getFQDNStatistics, applied to the IPv4 address sets.
     */
    public static List<String> getIPStatistics(String gatewayName) {
        List<String> ipList = new ArrayList<>();
        if (!TextUtils.isEmpty(gatewayName) && sIPRoutes != null && sIPRoutes.get(gatewayName) != null)
            ipList = new ArrayList<String>(sIPRoutes.get(gatewayName));
        return ipList;
    }

    /**
     * Line breaks are dropped when the lines are joined; a missing file or any read error returns
     * null instead of throwing.
     */
    public static String getPolicy() {
        try {
            FileInputStream fis = sContext.openFileInput(FILENAME);

            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            isr.close();
            fis.close();
            return sb.toString();
        }
        catch (IOException e)
        {
            return null;
        }
    }


    /**
     * this will save the policy to a file.
     * @param policy - json format policy.
     */
    public static int savePolicyAsJson(String policy) {

        // Returns 1 after the write and the map rebuild, and 0 if opening, writing or closing
        // fails. A null policy still leaves an empty file, whose parse fails and leaves both maps
        // empty.
        try {
            checkAndDeleteExistingFile();
            FileOutputStream outputStream = sContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            if(policy != null)
                outputStream.write(policy.getBytes());
            // The maps are built from what is read back from the file, not from the argument
            // string.
            updateRouteDetails(getPolicy());//update the stats maps
            outputStream.close();
            return  1;
        } catch (IOException e) {
            return 0;
        }
    }

    public static void updateRouteDetails(String policy) {
        String FQDN = null;
        String fqdnAllow;
        String fqdnInclude;
        String ipInclude;
        String ipAllow;
        String ipAddress;

        try {
            // Fresh maps are assigned before parsing, so the catch below can clear them and a bad
            // policy leaves both maps empty instead of holding stale routes.
            sFQDNRoutes = new HashMap<String, Set<String>>();
            sIPRoutes = new HashMap<String, Set<String>>();
            JSONObject json_data = new JSONObject(policy);
            JSONArray gatewayArray = json_data.optJSONArray(TAG_GWS);

            // A policy without a gateways array leaves both maps empty.
            for (int i = 0; gatewayArray != null && i < gatewayArray.length(); i++) {
                String gwUrl = gatewayArray.optJSONObject(i).optString(TAG_FQDN);
                JSONObject resourceObj = gatewayArray.optJSONObject(i).optJSONObject(TAG_RESOURCES);

                JSONArray fqdnResources = resourceObj.optJSONArray(TAG_FQDN);
                Log.i("gwUrl: "+gwUrl);
                //various resources per gw
                Set<String> fqdnList = new HashSet<>();
                for (int j = 0; fqdnResources != null && j < fqdnResources.length(); j++) {
                    // A missing allow or include flag counts as false, so a resource is kept only
                    // when both flags are true and its name is non-empty.
                    fqdnAllow = String.valueOf(fqdnResources.optJSONObject(j).optBoolean(TAG_ALLOW));
                    FQDN = fqdnResources.optJSONObject(j).optString(TAG_FQDN);
                    fqdnInclude = String.valueOf(fqdnResources.optJSONObject(j).optBoolean(TAG_INCLUDE));
                    Log.i("allow: "+fqdnAllow + ", fqdn: "+FQDN+", include: "+fqdnInclude);
                    // Example: under gateway "gw1", resources
                    // {fqdn:[{fqdn:"hostA",allow:true,include:true},{fqdn:"hostB",allow:true,include:false}]}
                    // give sFQDNRoutes {gw1=[hostA]}.
                    if(Boolean.parseBoolean(fqdnAllow) && Boolean.parseBoolean(fqdnInclude) && !TextUtils.isEmpty(FQDN))
                    {
                        fqdnList.add(FQDN);
                    }
                }
                // A gateway repeated in the array replaces its earlier entry, and repeated
                // resources collapse in the set.
                sFQDNRoutes.put(gwUrl, fqdnList);

                JSONArray ipResources = resourceObj.optJSONArray(TAG_IPV4);

                Set<String> ipList = new HashSet<>();
                for (int j = 0; ipResources != null && j < ipResources.length(); j++) {
                    // IPv4 entries use the same allow and include test but take their value from
                    // the address field.
                    ipAllow = String.valueOf(ipResources.optJSONObject(j).optBoolean(TAG_ALLOW));
                    ipAddress = ipResources.optJSONObject(j).optString(TAG_ADDRESS);
                    ipInclude = String.valueOf(ipResources.optJSONObject(j).optBoolean(TAG_INCLUDE));
                    Log.i("allow: "+ipAllow+", address: "+ipAddress+", include: "+ipInclude);
                    if(Boolean.parseBoolean(ipAllow) && Boolean.parseBoolean(ipInclude) && !TextUtils.isEmpty(ipAddress))
                    {
                        ipList.add(ipAddress);
                    }
                }
                sIPRoutes.put(gwUrl, ipList);

            }

        } catch (JSONException e) {
            Log.i("Device policy jsone parse exception");
            sFQDNRoutes.clear();
            sIPRoutes.clear();
        }

    }

}
