/*
 * Gives React Native's networking module an OkHttp client built from the default builder that
 * resolves hostnames through FamilyPreferenceDns, with IPv4 addresses ordered first.
 */
package net.jalnero.junos.pulse.android.dns

import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider

import okhttp3.OkHttpClient

class DnsClientFactory : OkHttpClientFactory {
    override fun createNewNetworkModuleClient(): OkHttpClient {
        return OkHttpClientProvider.createClientBuilder().dns(FamilyPreferenceDns(FamilyPreferenceDns.IpFamilyMode.IPV4_FIRST))
            .build();
    }
}
