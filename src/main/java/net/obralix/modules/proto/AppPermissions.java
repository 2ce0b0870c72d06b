package net.obralix.modules.proto;

import com.dorbeno.api.DataObject;

import java.util.Map;

public class AppPermissions extends DataObject
{
    /**
     * Maps each permission name to its setting value, both kept as strings.
     */
    public Map<String, String> values;
}
