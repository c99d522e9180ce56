/*
 * Takes the servers from ConnectivityManager's link properties for whichever network is active
 * when read is called.
 */
package unified.vpn.sdk

import android.content.Context
import android.net.ConnectivityManager
import java.net.InetAddress

/**
 * Reads the DNS servers of the device's active network.
 */
class SystemDnsConfig(private val context: Context) {

    fun read(): List<InetAddress> {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivityManager.activeNetwork ?: return emptyList()
        // A missing active network or missing link properties gives an empty list, never null.
        return connectivityManager.getLinkProperties(network)?.dnsServers ?: emptyList()
    }
}
