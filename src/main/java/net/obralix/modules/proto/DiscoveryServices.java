/*
 * Discovery service entry carrying only its registration URL.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

public class DiscoveryServices extends Msg
{
    public String registrationUrl;
}
