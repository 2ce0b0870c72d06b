/*
 * Mutable holder that one handshake run fills and callers then print.
 */
package app.tnc;

public class HandshakeResult
{
    public StringBuffer output = new StringBuffer();
    public int remediationCount = 0;
    public long integrityResult = 4;
    public String cookie = new String();
}
