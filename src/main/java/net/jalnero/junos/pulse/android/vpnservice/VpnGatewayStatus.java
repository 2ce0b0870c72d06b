package net.jalnero.junos.pulse.android.vpnservice;

import android.os.Parcel;
import android.os.Parcelable;

/** Class that encapsulates the current status of the VPN gateway
 * Status can be one of the following values
 *
 *     STATUS_CONNECTING_NCSVC = 0
 *     STATUS_CONNECTED_NCSVC  = 1
 *     STATUS_CONNECTING_IVE   = 2
 *     STATUS_CONNECTED        = 3
 *     STATUS_RECONNECTING     = 4
 *     STATUS_DISCONNECTING_IVE = 5
 *     STATUS_DISCONNECTING_NVSVC = 6
 *     STATUS_DISCONNECTED = 7
 *     STATUS_ERROR = 8
 *     STATUS_EXIT = 9
 */
public class VpnGatewayStatus implements Parcelable {

    public static final int STATUS_CONNECTING_NCSVC      = 0;

    public static final int STATUS_CONNECTED_NCSVC       = 1;

    /** Beginning to connect to SSL gateway */
    public static final int STATUS_CONNECTING_IVE        = 2;

    /** Connected to SSL gateway */
    public static final int STATUS_CONNECTED             = 3;

    /** Reconnecting to the gateway */
    public static final int STATUS_RECONNECTING          = 4;

    /** Disconnecting from SSL gateway */
    public static final int STATUS_DISCONNECTING_IVE     = 5;

    public static final int STATUS_DISCONNECTING_NVSVC   = 6;

    /** Disconnected from the gateway */
    public static final int STATUS_DISCONNECTED          = 7;

    /** Some error occurred */
    public static final int STATUS_ERROR                 = 8;

    /** Set when the VPN process exits */
    public static final int STATUS_EXIT                  = 9;

    /** IP address of the gateway */
    private int      gw_ip_add;

    /** IP address of the TUN interface */
    private int      client_ip_add;

    /**
     * Meant to hold one of the STATUS_* values above. setStatus does not check the range.
     */
    private int      status;

    /** Number of bytes sent */
    private int      sent_byte;

    /** Number of bytes received */
    private int      recv_byte;

    /** Number of DNS servers, equal to the length of the
     * dns_servers array.
     */
    private int      len_dns_servers;

    /** DNS Servers */
    private int      []dns_servers;

    public int getClinetIP() {
        return client_ip_add;
    }

    /**
     * Returns the stored array itself, so changes by the caller affect this object.
     */
    public int [] getDnsServers() {
        return dns_servers;
    }

    public int getDnsServersLength() {
        return len_dns_servers;
    }

    public int getGatewayIp() {
        return gw_ip_add;
    }

    public int getRecvByte() {
        return recv_byte;
    }

    public int getSentByte() {
        return sent_byte;
    }

    public int getStatus() {
        return status;
    }

    public void setClinetIP(int clinet_ip_add) {
        this.client_ip_add = clinet_ip_add;
    }

    public void setDnsServers(int[] dns_servers) {
        this.dns_servers = dns_servers;
    }

    /**
     * Set independently of setDnsServers. When the count is above zero, the array must have
     * exactly that many entries or reading the parcel fails.
     */
    public void setDnsServersLength(int len_dns_servers) {
        this.len_dns_servers = len_dns_servers;
    }

    public void setGatewayIp(int gw_ip_add) {
        this.gw_ip_add = gw_ip_add;
    }

    public void setRecvByte(int recv_byte) {
        this.recv_byte = recv_byte;
    }

    public void setSentByte(int sent_byte) {
        this.sent_byte = sent_byte;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public static final Creator<VpnGatewayStatus> CREATOR = new Creator<VpnGatewayStatus>() {
        @Override
        public VpnGatewayStatus createFromParcel(Parcel in) {
            return new VpnGatewayStatus(in);
        }

        @Override
        public VpnGatewayStatus[] newArray(int size) {
            return new VpnGatewayStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor. The count precedes the
        // optional array.
        dest.writeInt(gw_ip_add);
        dest.writeInt(client_ip_add);
        dest.writeInt(status);
        dest.writeInt(sent_byte);
        dest.writeInt(recv_byte);
        dest.writeInt(len_dns_servers);
        // With a count of zero or less, no array is written. The reader skips it too and leaves
        // dns_servers null.
        if( len_dns_servers > 0 )
            dest.writeIntArray(dns_servers);
    }

    protected VpnGatewayStatus(Parcel in) {
        gw_ip_add = in.readInt();
        client_ip_add = in.readInt();
        status = in.readInt();
        sent_byte = in.readInt();
        recv_byte = in.readInt();
        len_dns_servers = in.readInt();
        // dns_servers stays null when the count is zero or negative, so callers must check for
        // null.
        if( len_dns_servers > 0 )
        {
            dns_servers = new int[len_dns_servers];
            in.readIntArray(dns_servers);
        }
    }

    /**
     * Creates a new Vpn gateway status.
     */
    VpnGatewayStatus() {
    }
}
