/*
 * Discovery reply whose constructor creates an empty configuration, so androidConfiguration starts
 * non-null.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

public class DomainDiscoveryRespMsg extends Msg
{
    public DiscoveryAndroidConfiguration androidConfiguration;

    public DomainDiscoveryRespMsg() {
        this.androidConfiguration = new DiscoveryAndroidConfiguration();
    }
}
