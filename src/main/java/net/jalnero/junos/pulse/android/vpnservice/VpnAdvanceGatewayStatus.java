/*
 * Holds one VPN connection's addresses, port, status, throughput and byte counters, and carries
 * them between processes as a Parcelable. writeToParcel and the Parcel constructor must handle the
 * eight fields in the same order, since CREATOR rebuilds objects through that constructor.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.os.Parcel;
import android.os.Parcelable;

/* Represents most recent status of VPN connections found so far. */
public class VpnAdvanceGatewayStatus implements Parcelable {
	/* IP address of the VPN source */
	private int src_ip;

	/* IP address of the VPN destination */
	private int dest_ip;
	
	/* Port of the VPN destination */
	private int dest_port;

	/* connection status */
	private int status;

	/* throughput in ingress direction */
	private int th_put_ingress;

	/* throughput in egress direction */
	private int th_put_egress;

	/* number of bytes sent */
	private long sent_byte;

	/* number of bytes received */
	private long recv_byte;

	public int getDestinationIP() {
		return dest_ip;
	}
	
	public int getDestinationPort() {
		return dest_port;
	}

	public long getRecvByte() {
		return recv_byte;
	}

	public long getSentByte() {
		return sent_byte;
	}

	public int getSourceIP() {
		return src_ip;
	}

	public int getStatus() {
		return status;
	}

	public int getThroughputEgress() {
		return th_put_egress;
	}

	public int getThroughputIngress() {
		return th_put_ingress;
	}

	public void setDestinationIP(int dest_ip) {
		this.dest_ip = dest_ip;
	}
	
	public void setDestinationPort(int dest_port) {
		this.dest_port = dest_port;
	}

	public void setRecvByte(long recv_byte) {
		this.recv_byte = recv_byte;
	}

	public void setSentByte(long sent_byte) {
		this.sent_byte = sent_byte;
	}

	public void setSourceIP(int src_ip) {
		this.src_ip = src_ip;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setThroughputEgress(int th_put_egress) {
		this.th_put_egress = th_put_egress;
	}

	public void setThroughputIngress(int th_put_ingress) {
		this.th_put_ingress = th_put_ingress;
	}

	@Override
	public String toString() {
		// Status is left out of the text, and the IP values print as raw ints.
		return "Source IP: " + src_ip + "\n" + "Destination IP: " + dest_ip
				+ ":" + dest_port + "\n" + "Byte Sent: "
				+ sent_byte + "\n" + "Byte Recv: " + recv_byte + "\n"
				+ "Throuhput(Ingress):" + th_put_ingress + "\n"
				+ "Throuhput(Egress):" + th_put_egress;
	}
    /**
     * Required by Parcelable: createFromParcel rebuilds an object through the Parcel constructor,
     * and newArray allocates typed arrays.
     */
    public static final Creator<VpnAdvanceGatewayStatus> CREATOR = new Creator<VpnAdvanceGatewayStatus>() {
        @Override
        public VpnAdvanceGatewayStatus createFromParcel(Parcel in) {
            return new VpnAdvanceGatewayStatus(in);
        }

        @Override
        public VpnAdvanceGatewayStatus[] newArray(int size) {
            return new VpnAdvanceGatewayStatus[size];
        }
    };
    
    @Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in this order: status, source IP, destination IP, port, ingress and egress
		// throughput as ints, then sent and received bytes as longs.
		dest.writeInt(status);
		dest.writeInt(src_ip);
		dest.writeInt(dest_ip);
		dest.writeInt(dest_port);
		dest.writeInt(th_put_ingress);
		dest.writeInt(th_put_egress);
		dest.writeLong(sent_byte);
		dest.writeLong(recv_byte);
	}
	
	/**
	 * Must mirror writeToParcel field for field; a mismatch shifts every later value, and the two
	 * longs are read last.
	 */
	protected VpnAdvanceGatewayStatus(Parcel in) {
		status = in.readInt() ;
		src_ip = in.readInt() ;
		dest_ip = in.readInt() ;
		dest_port = in.readInt() ;
		th_put_ingress = in.readInt() ;
		th_put_egress = in.readInt() ;
		sent_byte = in.readLong() ;
		recv_byte = in.readLong() ;
		}

	/**
	 * Creates a new Vpn gateway status.
	 */
	public VpnAdvanceGatewayStatus() {
	}
}
