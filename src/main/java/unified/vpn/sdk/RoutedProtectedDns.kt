/*
 * Resolves a hostname against one fixed DNS server with dnsjava, querying A and then AAAA records
 * through a DecorableProtectedResolver. Each TCP or UDP socket the resolver hands to the decorator
 * is wrapped in a ParcelFileDescriptor. That pair is recorded in socketHolder or
 * datagramSocketsMap, and the descriptor is passed to vpnRouter.bypassSocket. clear later closes
 * the descriptors whose sockets are already closed and keeps open ones tracked. Records become
 * InetAddress objects that carry the queried name.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import android.os.ParcelFileDescriptor.fromDatagramSocket
import android.os.ParcelFileDescriptor.fromSocket
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import okhttp3.Dns
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.DecorableProtectedResolver
import org.xbill.DNS.DecorateInfo
import org.xbill.DNS.Lookup
import org.xbill.DNS.Record
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.SocketDecorator
import org.xbill.DNS.TextParseException
import org.xbill.DNS.Type

class RoutedProtectedDns(private val server: InetAddress, private val vpnRouter: VpnRouter) : Dns {
    /**
     * Pairs TCP sockets with their descriptors until clear frees the descriptors of closed
     * sockets.
     */
    val socketHolder = SocketHolder()
    /**
     * UDP counterpart of socketHolder. The decorator and clearDatagramSockets guard it by
     * synchronizing on the map itself.
     */
    val datagramSocketsMap: MutableMap<DatagramSocket, ParcelFileDescriptor> = HashMap()

    @Throws(UnknownHostException::class)
    private fun getAllByNameCustom(name: String): Array<InetAddress?> {
        val records: Array<Record?> = lookupHostName(name)
        val addrs = arrayOfNulls<InetAddress>(records.size)
        for (i in records.indices) {
            // Every slot is filled, because lookupHostName builds its arrays from the record
            // arrays that dnsjava returns.
            val record = records[i]!!
            addrs[i] = addrFromRecord(name, record)
        }
        return addrs
    }

    /**
     * @return the A records of the host followed by its AAAA records
     */
    @Throws(UnknownHostException::class)
    private fun lookupHostName(name: String): Array<Record?> {
        try {
            // A TextParseException from a malformed name is turned into UnknownHostException at
            // the end of this method.
            val lookup = Lookup(name, Type.A)

            // A new resolver and decorator are built for every lookup, aimed at server on the
            // standard DNS port.
            val resolver = DecorableProtectedResolver(InetSocketAddress(server, SimpleResolver.DEFAULT_PORT), object : SocketDecorator {
                override fun decorate(socket: Socket): DecorateInfo {
                    // If wrapping or bypassing fails, the socket is used as is, with a
                    // DecorateInfo whose action does nothing.
                    return try {
                        val fileDescriptor = fromSocket(socket)
                        socketHolder.add(socket, fileDescriptor)
                        bypass(fileDescriptor)
                    } catch (e: Throwable) {
                        // Ignored
                        DecorateInfo {

                        }
                    }
                }

                // Shared by both decorate methods. The returned DecorateInfo action closes this
                // descriptor and logs an IOException instead of throwing it.
                fun bypass(fileDescriptor: ParcelFileDescriptor): DecorateInfo {
                    vpnRouter.bypassSocket(fileDescriptor)
                    return DecorateInfo {
                        try {
                            fileDescriptor.close()
                        } catch (e: IOException) {
                            LOGGER.error(e, "bypass free")
                        }
                    }
                }

                override fun decorate(socket: DatagramSocket): DecorateInfo {
                    return try {
                        val fileDescriptor = fromDatagramSocket(socket)
                        synchronized(datagramSocketsMap) {
                            datagramSocketsMap.put(socket, fileDescriptor)
                        }

                        bypass(fileDescriptor)
                    } catch (t: Throwable) {
                        // Ignored
                        DecorateInfo {

                        }
                    }
                }
            })
            // 3 seconds
            resolver.setTimeout(3)
            // The same resolver serves this A query and the AAAA queries below.
            lookup.setResolver(resolver)
            val aRecords = lookup.run()
            if (aRecords == null) {
                // Only TYPE_NOT_FOUND (the name exists but has no A records) leads to an AAAA-only
                // query. Other outcomes, such as HOST_NOT_FOUND, throw at once.
                if (lookup.result == Lookup.TYPE_NOT_FOUND) {
                    // We have no A record, try lookup AAAA record
                    val lookupAaaa = Lookup(name, Type.AAAA)
                    lookupAaaa.setResolver(resolver)
                    val aaaaRecords = lookupAaaa.run()
                    if (aaaaRecords != null) {
                        return aaaaRecords
                    }
                }
                throw UnknownHostException(name)
            } else {
                val lookupAaaa = Lookup(name, Type.AAAA)
                lookupAaaa.setResolver(resolver)
                val aaaaRecords = lookupAaaa.run()
                // An AAAA failure is ignored here, because the A records already answer the name.
                if (aaaaRecords == null) {
                    return aRecords
                }
                // Example: 2 A records and 1 AAAA record give a 3-element array, with the AAAA
                // record at index 2.
                val allRecords: Array<Record?> = arrayOfNulls(aRecords.size + aaaaRecords.size)
                System.arraycopy(aRecords, 0, allRecords, 0, aRecords.size)
                System.arraycopy(aaaaRecords, 0, allRecords, aRecords.size, aaaaRecords.size)
                return allRecords
            }
        } catch (e: TextParseException) {
            throw UnknownHostException(name)
        }
    }

    fun clear() {
        LOGGER.verbose("Clearing allocated file descriptors")
        // TCP descriptors are handled first, then UDP ones. Both keep entries for sockets that are
        // still open.
        socketHolder.close()
        clearDatagramSockets()
    }

    private fun clearDatagramSockets() {
        // Closed sockets are collected and removed after the forEach, so the map is not modified
        // while it is being walked.
        val closedSockets = ArrayList<DatagramSocket>()
        synchronized(datagramSocketsMap) {
            datagramSocketsMap.forEach { (socket, parcelFileDescriptor) ->
                if (socket.isClosed) {
                    closedSockets.add(socket)
                    try {
                        parcelFileDescriptor.close()
                    } catch (io: IOException) {
                        LOGGER.error(io)
                    }
                }
            }
            closedSockets.forEach {
                datagramSocketsMap.remove(it)
            }
        }
    }

    @Throws(UnknownHostException::class)
    private fun addrFromRecord(name: String, r: Record): InetAddress {
        // Any record that is not an ARecord is cast to AAAARecord; lookupHostName queries only
        // those two types.
        val addr = if (r is ARecord) r.address else (r as AAAARecord).address
        // getByAddress attaches name as the host name without making another DNS query.
        return InetAddress.getByAddress(name, addr.address)
    }

    override fun lookup(hostname: String): List<InetAddress> {
        // filterNotNull turns the nullable array into the List that okhttp3.Dns expects.
        // UnknownHostException propagates to ProtectedDns, which logs it.
        return getAllByNameCustom(hostname)
            .filterNotNull()
    }

    companion object {
        private val LOGGER = Logger.create("ProtectedDns")
    }
}
