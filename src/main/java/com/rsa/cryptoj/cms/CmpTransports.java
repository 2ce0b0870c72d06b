/*
 * Chooses a transport by the concrete server configuration type: TCP configurations get
 * TcpTransport, HTTP configurations get HttpTransport, and any other type throws
 * IllegalArgumentException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPServerConfig;
import com.rsa.jsafe.cert.cmp.HttpCMPServerConfig;
import com.rsa.jsafe.cert.cmp.TcpCMPServerConfig;

class CmpTransports {
    public static CmpTransport create(CMPServerConfig server) {
        if (server instanceof TcpCMPServerConfig) {
            return new TcpTransport((TcpCMPServerConfig) server);
        } else if (server instanceof  HttpCMPServerConfig) {
            return new HttpTransport((HttpCMPServerConfig) server);
        }
        throw new IllegalArgumentException("Unsupported server configuration");
    }
}
