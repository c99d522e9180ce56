/*
 * Resolves hostnames for OkHttp by trying a chain of RoutedProtectedDns delegates in order: one
 * per server read by SystemDnsConfig, then a fallback server. lookup returns the addresses of the
 * first delegate that yields any. A delegate that throws is logged and the next one is tried, so
 * lookup returns an empty list rather than throwing when none succeed. clear passes cleanup to
 * every delegate.
 */
package unified.vpn.sdk

import android.content.Context
import java.net.InetAddress
import okhttp3.Dns
import org.xbill.DNS.Lookup

class ProtectedDns private constructor(private val delegates: List<RoutedProtectedDns>) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = ArrayList<InetAddress>()
        for (delegate in delegates) {
            try {
                val addrs = delegate.lookup(hostname)
                addresses.addAll(addrs)
                // Stop at the first delegate that resolved anything
                if (addrs.isNotEmpty()) {
                    break
                }
            } catch (t: Throwable) {
                // A throwing delegate, for example one raising UnknownHostException, does not end
                // the loop.
                LOGGER.error(t)
            }
        }

        return addresses
    }

    fun clear() {
        LOGGER.verbose("Clearing allocated file descriptors")
        delegates.forEach {
            it.clear()
        }
    }

    companion object {
        private val LOGGER = Logger.create("ProtectedDns")

        @JvmStatic
        fun create(context: Context, vpnRouter: VpnRouter): ProtectedDns? {
            // Any failure while building the chain, including an unresolvable fallback address,
            // makes create return null instead of throwing.
            return try {
                val delegates = ArrayList<RoutedProtectedDns>()
                // Reloads dnsjava's default configuration before the system servers are read.
                Lookup.refreshDefault()
                SystemDnsConfig(context).read().forEach {
                    delegates.add(RoutedProtectedDns(it, vpnRouter))
                }
                // The fallback is appended last, so it is consulted only after every system server
                // failed or returned nothing. The system property overrides the literal default.
                delegates.add(RoutedProtectedDns(InetAddress.getByName(System.getProperty("unified.vpn.sdk.fallback.dns", "8.8.8.8")), vpnRouter))
                ProtectedDns(delegates)
            } catch (t: Throwable) {
                LOGGER.error(t, "create")
                null
            }
        }
    }
}
