/*
 * Response whose one flag tells whether renewal is due; defaults to false.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

@SuppressWarnings({ "CanBeFinal", "unused" })
public class TimeToRenewResponseMsg extends Msg {
    public boolean time_to_renew = false;
    
}
