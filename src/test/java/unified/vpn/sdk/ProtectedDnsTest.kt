package unified.vpn.sdk

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Each test asks for names of its own: dnsjava's Lookup caches answers across resolvers.
@RunWith(RobolectricTestRunner::class)
class ProtectedDnsTest {
    /**
     * JUnit builds a new instance for each test, so descriptors holds only the current test's
     * bypasses. ArrayList.add makes every bypass return true.
     */
    private val router = object : VpnRouter {
        val descriptors = ArrayList<ParcelFileDescriptor>()

        override fun bypassSocket(fileDescriptor: ParcelFileDescriptor) = descriptors.add(fileDescriptor)
    }

    /**
     * Calling with no servers installs an empty list. The non-null assertion fails the test if
     * create gives null.
     */
    private fun create(vararg servers: InetAddress): ProtectedDns {
        val context = RuntimeEnvironment.getApplication()
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        val properties = LinkProperties().apply { setDnsServers(servers.toList()) }
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.activeNetwork, properties)
        return ProtectedDns.create(context, router)!!
    }

    /**
     * Keeps the order of the lookup's answer, so tests can check which records come first.
     */
    private fun ProtectedDns.addresses(name: String) = lookup(name).map { it.hostAddress }

    @Test
    fun deviceServersComeBeforeTheFallback() {
        val dns = create(DEVICE)
        assertEquals(listOf("192.0.2.1"), dns.addresses("both.test"))
        assertEquals(listOf("198.51.100.2"), dns.addresses("fallback.test"))
    }

    @Test
    fun noDeviceServerLeavesTheFallbackAlone() {
        // other.test exists on both servers, yet only the fallback's address comes back, so an
        // unlisted device server is never asked.
        assertEquals(listOf("198.51.100.1"), create().addresses("other.test"))
    }

    @Test
    fun createReturnsNullWhenSomethingThrows() {
        // setProperty returns the previous value, which finally restores. "[" is no address, and
        // creation is expected to give null rather than throw.
        val fallback = System.setProperty(FALLBACK, "[")
        try {
            assertNull(ProtectedDns.create(RuntimeEnvironment.getApplication(), router))
        } finally {
            System.setProperty(FALLBACK, fallback)
        }
    }

    @Test
    fun lookupGivesARecordsThenAaaaAndBypassesEachSocket() {
        val addresses = create(DEVICE).addresses("dual.test")
        // Sorting makes the order among the two A records irrelevant. Checking the last element
        // alone shows that AAAA answers follow A answers. Java prints IPv6 in this expanded form.
        assertEquals(listOf("192.0.2.1", "192.0.2.2", "2001:db8:0:0:0:0:0:1"), addresses.sorted())
        assertEquals("2001:db8:0:0:0:0:0:1", addresses.last())
        // One UDP socket per query type, A and AAAA, each bypassed once.
        assertEquals(2, router.descriptors.size)
        assertEquals(listOf("2001:db8:0:0:0:0:0:2"), create(DEVICE).addresses("six.test"))
    }

    @Test
    fun unknownOrMalformedNameIsUnknownHost() {
        for (name in listOf("none.test", "bad..name")) {
            // "bad..name" has an empty label. The delegate throws, while ProtectedDns turns the
            // same failure into an empty list.
            assertThrows(UnknownHostException::class.java) { RoutedProtectedDns(DEVICE, router).lookup(name) }
            assertEquals(emptyList<String>(), create(DEVICE).addresses(name))
        }
    }

    @Test
    fun answerTooBigForUdpComesOverTcp() {
        val server = RoutedProtectedDns(DEVICE, router)
        // Each A record takes at least 16 bytes in the reply, so 100 of them need 1,600 or more.
        // That answer comes back over TCP.
        assertEquals(BIG, server.lookup("big.test").size)
        // The TCP socket's entry is expected to remain in socketHolder after the lookup.
        assertEquals(1, server.socketHolder.fileDescriptorMap.size)
        // A over UDP, again over TCP, then AAAA over UDP
        assertEquals(3, router.descriptors.size)
    }

    @Test
    fun clearClosesAndForgetsOnlyClosedSockets() {
        val dns = create(DEVICE)
        dns.addresses("clear.test")
        // delegates is private, so it is read by reflection. Element 0 is taken to be the device
        // server's delegate.
        val delegates = ProtectedDns::class.java.getDeclaredField("delegates").apply { isAccessible = true }
        val server = (delegates.get(dns) as List<*>)[0] as RoutedProtectedDns
        val open = Socket()
        val openDatagram = DatagramSocket()
        // Under the shadow, each call opens its own /dev/null descriptor, so the three are
        // distinct though made from one socket.
        val (descriptor, closedDescriptor, datagramDescriptor) = List(3) { ParcelFileDescriptor.fromSocket(open) }
        server.socketHolder.add(open, descriptor)
        server.socketHolder.add(Socket().apply { close() }, closedDescriptor)
        server.datagramSocketsMap[openDatagram] = datagramDescriptor
        // The two UDP sockets from looking up clear.test, one for A and one for AAAA, are already
        // closed, plus openDatagram makes 3.
        assertEquals(3, server.datagramSocketsMap.size)
        dns.clear()
        // Only entries whose socket is closed go, and their descriptors are closed too. The open
        // socket's descriptor stays valid.
        assertEquals(mapOf(open to descriptor), server.socketHolder.fileDescriptorMap)
        assertEquals(mapOf(openDatagram to datagramDescriptor), server.datagramSocketsMap)
        assertTrue(descriptor.fileDescriptor.valid())
        assertFalse(closedDescriptor.fileDescriptor.valid())
        openDatagram.close()
    }

    companion object {
        private const val FALLBACK = "unified.vpn.sdk.fallback.dns"
        private const val BIG = 100
        private val DEVICE = InetAddress.getByName("127.0.0.2")
        private val servers = ArrayList<Process>()

        private fun dnsmasq(address: String, hosts: String) {
            val file = File.createTempFile("hosts", "").apply { deleteOnExit(); writeText(hosts) }
            // -k keeps dnsmasq in the foreground so the Process lives on. -C /dev/null,
            // --no-resolv and --no-hosts leave the temp file as the only data. --local=/test/
            // answers .test names locally, so unknown ones fail instead of going upstream.
            // --log-facility=- logs to stderr, merged into the stream read below.
            servers += ProcessBuilder(
                "dnsmasq", "-k", "-C", "/dev/null", "--user=root", "--no-resolv", "--no-hosts", "--bind-interfaces",
                "--listen-address=$address", "--local=/test/", "--local-ttl=60", "--log-facility=-",
                "--addn-hosts=${file.absolutePath}",
            ).redirectErrorStream(true).start()
            // Ready once it has read the hosts file
            servers.last().inputStream.bufferedReader().lineSequence().first { file.path in it }
        }

        @BeforeClass
        @JvmStatic
        fun startServers() {
            dnsmasq(
                DEVICE.hostAddress,
                "192.0.2.1 dual.test both.test other.test clear.test\n192.0.2.2 dual.test\n" +
                    "2001:db8::1 dual.test\n2001:db8::2 six.test\n" + (1..BIG).joinToString("") { "203.0.113.$it big.test\n" },
            )
            // The fallback property must be set before the class runs, because a null here fails
            // at this call.
            dnsmasq(System.getProperty(FALLBACK), "198.51.100.1 both.test other.test\n198.51.100.2 fallback.test\n")
        }

        @AfterClass
        @JvmStatic
        fun stopServers() {
            servers.forEach { it.destroy() }
        }
    }
}
