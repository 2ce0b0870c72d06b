/*
 * Message holding app permissions as a string-to-string map.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

import java.util.Map;

public class AppPermissions extends Msg
{
    public Map<String, String> values;
}
