/*
 * Wraps the socket factory of a given SSLContext so that each created socket first gets the
 * application's supported TLS protocol list, unless ignoreProtocolChanges was passed as true.
 * Every createSocket overload delegates to the context's factory and then calls enableTLSOnSocket.
 * Only the layered overload, which wraps an existing socket, also overrides the SNI server name,
 * and only when SSLUtilities.getSNIHost() is non-null. Cipher suite queries pass straight through
 * without reflecting any protocol narrowing.
 */
package android.net.http

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.util.ArrayList

import javax.net.ssl.SNIHostName
import javax.net.ssl.SNIServerName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.util.Log

class MySSLSocketFactory(private val sslContext: SSLContext) : SSLSocketFactory() {
    /**
     * Only the secondary constructor sets this flag, so the primary constructor always applies the
     * protocol list.
     */
    private var mIgnoreProtocolChanges = false

    constructor(ctx: SSLContext, ignoreProtocolChanges: Boolean) : this(ctx) {
        this.mIgnoreProtocolChanges = ignoreProtocolChanges
    }

    /**
     * Enable only TLS protocols on any SSLSocket created.
     */
    private fun enableTLSOnSocket(socket: Socket): Socket {
        // Sockets that are not SSLSocket are returned untouched.
        if (socket is SSLSocket && !mIgnoreProtocolChanges) {
            val supportedProtocols = JunosApplication.getApplication().supportedTlsProtocols
            // An empty list leaves the socket's own default protocols enabled. setEnabledProtocols
            // throws IllegalArgumentException for a protocol the socket does not support, and that
            // exception is not caught here.
            if (supportedProtocols.isNotEmpty()) {
                socket.setEnabledProtocols(supportedProtocols)
            }
        }
        // The socket is changed in place, so callers ignore this return value and keep using their
        // own reference.
        return socket
    }

    /**
     * Replaces the socket's whole server-name list with the single configured SNI host. An invalid
     * name makes SNIHostName throw IllegalArgumentException, and a non-SSL socket fails the cast;
     * both are caught below, leaving the socket unchanged.
     */
    private fun setSNIHostName(socket: Socket) {
        try {
            val hostName = SNIHostName(SSLUtilities.getSNIHost())
            val serverNames = ArrayList<SNIServerName>(1)
            serverNames.add(hostName)
            // sslParameters yields a copy, so the new server names take effect only once they are
            // written back two lines below.
            val sslParameters: SSLParameters = (socket as SSLSocket).sslParameters
            sslParameters.serverNames = serverNames
            socket.sslParameters = sslParameters
        } catch (e: Exception) {
            Log.e("sSNIHost is not valid IDN")
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        Log.d("createSocket")
        // Wraps the already-connected socket s, applying the protocol list before any SNI
        // override.
        val socket = sslContext.socketFactory.createSocket(s, host, port, autoClose)
        enableTLSOnSocket(socket)
        // Other overloads keep whatever server name the underlying factory derives from the host.
        if (SSLUtilities.getSNIHost() != null) {
            setSNIHostName(socket)
        }
        return socket
    }

    override fun getDefaultCipherSuites(): Array<String> {
        Log.d("getDefaultCipherSuites")
        return sslContext.socketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        Log.d("getSupportedCipherSuites")
        return sslContext.socketFactory.supportedCipherSuites
    }

    @Throws(IOException::class)
    override fun createSocket(): Socket {
        Log.d("createSocket")
        // The socket is not yet connected, so the narrowed protocol list is in place before any
        // later handshake.
        val socket = sslContext.socketFactory.createSocket()
        enableTLSOnSocket(socket)
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket {
        Log.d("createSocket")
        val socket = sslContext.socketFactory.createSocket(host, port)
        enableTLSOnSocket(socket)
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket {
        Log.d("createSocket")
        val socket = sslContext.socketFactory.createSocket(host, port)
        enableTLSOnSocket(socket)
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(
        host: String, port: Int, localHost: InetAddress,
        localPort: Int
    ): Socket {
        Log.d("createSocket")
        val socket = sslContext.socketFactory.createSocket(host, port, localHost, localPort)
        enableTLSOnSocket(socket)
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(
        address: InetAddress, port: Int,
        localAddress: InetAddress, localPort: Int
    ): Socket {
        Log.d("createSocket")
        val socket = sslContext.socketFactory.createSocket(address, port, localAddress, localPort)
        enableTLSOnSocket(socket)
        return socket
    }
}
