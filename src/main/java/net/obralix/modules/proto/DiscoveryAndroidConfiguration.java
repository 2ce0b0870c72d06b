/*
 * Discovery result holding two lists of service entries and an integer active state.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

import java.util.List;

public class DiscoveryAndroidConfiguration extends Msg
{
    public List<DiscoveryServices> pcsServices;

    public List<DiscoveryServices> pwsServices;

    public int activeState;
}
