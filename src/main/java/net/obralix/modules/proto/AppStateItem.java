/*
 * Message pairing a package name with a server action and an install state.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

public class AppStateItem extends Msg
{
    public String package_name;

    public ServerActionState action;

    public InstallState state;

    public AppStateItem() {
    }

    /**
     * The hash is that of toString's text, so it follows whatever toString renders.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public AppStateItem(String pkg) {
        this.package_name = pkg;
    }

    public AppStateItem(String pkg, InstallState state) {
        this.package_name = pkg;
        this.state = state;
    }
}
