/*
 * Wraps OkHttp's system resolver and reshapes its answer by a fixed family mode: left as is, one
 * address family moved ahead of the other, or cut down to one family. lookup asks Dns.SYSTEM
 * first. Each sort mode then uses a comparator that orders addresses by whether they are instances
 * of a given class. Because false sorts before true, the named class goes last. The final list is
 * logged before it is returned.
 */
package net.jalnero.junos.pulse.android.dns

import net.jalnero.junos.pulse.android.util.Log

import okhttp3.Dns

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

class FamilyPreferenceDns(private val mode: IpFamilyMode) :
    Dns {

    enum class IpFamilyMode(value: String) {
        SYSTEM("system"), IPV6_FIRST("ipv6"), IPV4_FIRST("ipv4"), IPV6_ONLY("ipv6only"), IPV4_ONLY("ipv4only");

        companion object
    }

    private class Inet4FirstComparator(private val clazz: Class<*>) :
        Comparator<Any?> {
        override fun compare(o: Any?, o2: Any?): Int {
            return compareValues(
                clazz.isInstance(o),
                clazz.isInstance(o2)
            )
        }
    }

    private class Inet6FirstComparator(private val clazz: Class<*>) :
        Comparator<Any?> {
        override fun compare(o: Any?, o2: Any?): Int {
            return compareValues(
                clazz.isInstance(o),
                clazz.isInstance(o2)
            )
        }
    }

    override fun lookup(hostname: String): List<InetAddress> {
        var dnsEntries: List<InetAddress> = Dns.SYSTEM.lookup(hostname)
        dnsEntries = when (mode) {
            IpFamilyMode.SYSTEM -> dnsEntries
            // Non-IPv4 addresses sort first. sortedWith is stable, so the resolver's order within
            // each family is kept: [v4a, v6a, v4b] becomes [v6a, v4a, v4b].
            IpFamilyMode.IPV6_FIRST -> dnsEntries.sortedWith(
                Inet4FirstComparator(
                    Inet4Address::class.java
                )
            )

            IpFamilyMode.IPV4_FIRST -> dnsEntries.sortedWith(
                Inet6FirstComparator(
                    Inet6Address::class.java
                )
            )

            IpFamilyMode.IPV6_ONLY -> dnsEntries.filter { dnsEntry: InetAddress ->
                Inet6Address::class.java.isInstance(
                    dnsEntry
                )
            }

            // The filter can leave an empty list when the host has no address of that family, and
            // that list is returned as is.
            IpFamilyMode.IPV4_ONLY -> dnsEntries.filter { dnsEntry: InetAddress ->
                Inet4Address::class.java.isInstance(
                    dnsEntry
                )
            }
        }
        Log.d(
            "lookup (" + hostname + "): " + dnsEntries.joinToString(
                separator = ", ",
                transform = { entry -> entry.toString() })
        )
        return dnsEntries
    }
}
