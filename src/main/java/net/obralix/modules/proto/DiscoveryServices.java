package net.obralix.modules.proto;

import com.dorbeno.api.DataObject;

public class DiscoveryServices extends DataObject
{
    /**
     * URL where a device registers with this service.
     */
    public String registrationUrl;
}
