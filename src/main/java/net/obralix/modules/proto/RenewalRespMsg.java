/*
 * Renewal response whose nested result holds the credentials; both objects start non-null.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

public class RenewalRespMsg extends Msg {
    public static class RenewalResult {
        public CredentialsInfo credentials = new CredentialsInfo();
    }

    public RenewalResult result = new RenewalResult();
    public String id;
}
