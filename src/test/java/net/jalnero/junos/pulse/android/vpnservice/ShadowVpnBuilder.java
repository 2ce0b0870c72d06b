package net.jalnero.junos.pulse.android.vpnservice;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** The interface as the device would give it: one end of a pipe; keeps what the code set on it. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * Static so the test can read it after the service has built the interface; it outlives a
     * test, so each test clears it first.
     */
    static final List<String> sConfig = new ArrayList<>();
    @RealObject private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        sConfig.add("addr " + address + "/" + prefix);
        // Returning the real builder keeps the service's chained calls working.
        return real;
    }

    /** Android's own parses the address with a platform-only call. */
    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        sConfig.add("route " + address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        sConfig.add("dns " + address);
        return real;
    }

    /**
     * The service gets the first end of a new pipe as its interface, so reads and writes need no
     * device.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Robolectric's detachFd needs a libcore call that the JVM lacks: the number is handed over as is
        return new ParcelFileDescriptor(ParcelFileDescriptor.createPipe()[0]) {
            @Override
            public int detachFd() {
                return getFd();
            }
        };
    }
}
