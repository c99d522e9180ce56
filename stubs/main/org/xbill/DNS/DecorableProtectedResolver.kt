// Stand-in for a class of the maker's own dnsjava build, which is not to be had: a SimpleResolver
// whose UDP and TCP sockets are plain java.net sockets, each handed to the decorator before use.
package org.xbill.DNS

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CompletableFuture
import org.xbill.DNS.io.IoClientFactory
import org.xbill.DNS.io.TcpIoClient
import org.xbill.DNS.io.UdpIoClient

class DecorableProtectedResolver(address: InetSocketAddress, private val decorator: SocketDecorator) :
    SimpleResolver(address) {

    init {
        ioClientFactory = object : IoClientFactory {
            override fun createOrGetTcpClient() = TcpIoClient { _, remote, _, data, timeout ->
                exchange {
                    Socket().use { socket ->
                        decorated(decorator.decorate(socket)) {
                            socket.soTimeout = timeout.toMillis().toInt()
                            socket.connect(remote, socket.soTimeout)
                            DataOutputStream(socket.getOutputStream()).run {
                                writeShort(data.size)
                                write(data)
                                flush()
                            }
                            val input = DataInputStream(socket.getInputStream())
                            ByteArray(input.readUnsignedShort()).also(input::readFully)
                        }
                    }
                }
            }

            override fun createOrGetUdpClient() = UdpIoClient { _, remote, _, data, max, timeout ->
                exchange {
                    DatagramSocket().use { socket ->
                        decorated(decorator.decorate(socket)) {
                            socket.soTimeout = timeout.toMillis().toInt()
                            socket.connect(remote)
                            socket.send(DatagramPacket(data, data.size))
                            val packet = DatagramPacket(ByteArray(max), max)
                            socket.receive(packet)
                            packet.data.copyOf(packet.length)
                        }
                    }
                }
            }
        }
    }

    private fun decorated(info: DecorateInfo, block: () -> ByteArray): ByteArray =
        try {
            block()
        } finally {
            info.free()
        }

    private fun exchange(block: () -> ByteArray): CompletableFuture<ByteArray> =
        try {
            CompletableFuture.completedFuture(block())
        } catch (e: IOException) {
            CompletableFuture.failedFuture(e)
        }
}
