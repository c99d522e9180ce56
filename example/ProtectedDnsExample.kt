/*
 * Resolves each name of the names system property through ProtectedDns under Robolectric and
 * prints the result. Before that, the servers listed in dns are set as the link properties of the
 * shadow's active network, which is where SystemDnsConfig.read looks. The router prints each
 * descriptor it is given and moves no socket. clear is called only after every lookup has run.
 */
package unified.vpn.sdk

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The host's part: -Ddns on the active network, a VpnRouter that prints, each name of -Dnames
@RunWith(RobolectricTestRunner::class)
class ProtectedDnsExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        // Blank entries are dropped, so an unset dns property installs no servers at all. Each
        // entry may be a literal address or a host name that InetAddress resolves.
        val servers = System.getProperty("dns", "").split(',').filter { it.isNotBlank() }.map { InetAddress.getByName(it) }
        val properties = LinkProperties().apply { setDnsServers(servers) }
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.activeNetwork, properties)
        val vpnRouter = object : VpnRouter {
            override fun bypassSocket(fileDescriptor: ParcelFileDescriptor): Boolean {
                println("bypass $fileDescriptor")
                return true
            }
        }
        val dns = ProtectedDns.create(context, vpnRouter)!!
        // Unlike the servers, names are not filtered, so every comma-separated entry is looked up
        // as given.
        for (name in System.getProperty("names", "").split(',')) {
            println("$name -> ${dns.lookup(name)}")
        }
        dns.clear()
    }
}
