/*
 * Turns gateway XML into SDPGatewayProfile lists and arrays, logging each profile found. Both
 * converters return null rather than an empty collection when there is nothing usable.
 */
package net.jalnero.junos.pulse.android.session;

import android.text.TextUtils;

import java.util.List;

import net.jalnero.junos.pulse.android.util.Log;

public class SessionUtils {

    /**
     * Returns null for empty input, a failed parse, or a null or empty profile list; a usable list
     * is logged before it is returned.
     */
    public List<SDPGatewayProfile> generateGatewaylistDataFromXml(String xmlData)
    {
        if(TextUtils.isEmpty(xmlData))
        {
            Log.d("SessionUtils","xmlData is empty ..  !!!!!");
            return null;
        }
        SesssionGatewaysXmlParser sesssionGatewaysXmlParser = new SesssionGatewaysXmlParser(xmlData);

        //validate the data
        if(sesssionGatewaysXmlParser.isParsedSuccessfully())
        {
            final List<SDPGatewayProfile> gatewayList = sesssionGatewaysXmlParser.getSDPGatewayProfileList();

            if(gatewayList!=null && gatewayList.size() > 0)
            {
                printElements(gatewayList);
                return gatewayList;
            }
        }
        return null;
    }

    /**
     * Copies a non-empty list into an array of the same size, in list order; null or empty input
     * gives null.
     */
    public SDPGatewayProfile[] getGatewayList(List<SDPGatewayProfile> SDPgatewayProfileList) {
        if (SDPgatewayProfileList != null && SDPgatewayProfileList.size() > 0) {
            return SDPgatewayProfileList.toArray(new SDPGatewayProfile[SDPgatewayProfileList.size()]);
        }
        return null;
    }

    public void printElements(List<SDPGatewayProfile> SDPgatewayProfileList)
    {
        // Logs one line per profile with its name, URI, VPN connection type and ID.
        for (SDPGatewayProfile sDPGatewayProfile : SDPgatewayProfileList) {
            Log.d("XML gateway profile data: Name: \t" + sDPGatewayProfile.getFriendlyName() +
                                                            "\tUri : " + sDPGatewayProfile.getGatewayUri() +
                                                            "\tConnection type :" + sDPGatewayProfile.getVpnConnectionType() +
                                                            "\tUnique ID : " + sDPGatewayProfile.getId());
        }
    }
}
