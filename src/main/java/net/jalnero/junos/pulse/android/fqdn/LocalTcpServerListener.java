package net.jalnero.junos.pulse.android.fqdn;

/**
 * Interface that allows connection manger to notify local tcp server
 *
 */
public interface LocalTcpServerListener {

	/**
	 * call this method after any tcp connection is closed
	 * @param tcpDestionationPort the destination port of the closed connection
	 */
	public void removeCachedTcpDataWriter(int tcpDestionationPort);
}
