/*
 * Message describing one app in a policy: its package, command, source, group tags, version, link,
 * network access, permissions and restrictions. The tag constructor fills group_tags from a comma
 * list, which _getAllGroups then merges with group_tag.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AppRule extends Msg
{
    public String package_name;

    public AppRuleCommand command;

    public enum AppRuleCommand {
        add,
        add_optional,
        optional
    }

    public AppRuleSource source;

    public enum AppRuleSource {
        market,
        enterprise,
        system
    }

    public String title;

    public String group_tag;

    public List<String> group_tags;

    public int version_code;

    public String url;

    public ConnectionPolicy network_access;

    public AppPermissions app_permissions;

    public Map<String, Object> app_restrictions;

    /**
     * Builds a new list on each call: group_tag comes first, then group_tags in order. Duplicates
     * are kept, and the list is empty when both are null.
     */
    public List<String> _getAllGroups()
    {
        ArrayList<String> groups = new ArrayList<String>();
        if (group_tag != null) {
            groups.add(group_tag);
        }
        if (group_tags != null) {
            groups.addAll(group_tags);
        }
        return groups;
    }

    public AppRule() {
    }

    public AppRule(String pkg, AppRuleCommand cmd, AppRuleSource source) {
        this(pkg, cmd, source, null);
    }

    public AppRule(String pkg, AppRuleCommand cmd, AppRuleSource source,
                    String tags) {
        this.package_name = pkg;
        this.command = cmd;
        this.source = source;
        // Splits on commas and the spaces around them, so "a , b,c" gives [a, b, c]. Arrays.asList
        // returns a fixed-size list, so adding to group_tags throws.
        this.group_tags = tags == null ? null : 
                Arrays.asList(tags.split(" *, *"));
    }
}
