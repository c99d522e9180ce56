// Stand-in for a class of the maker's own dnsjava build, which is not to be had: it is told of
// every socket DecorableProtectedResolver opens, before the socket is used.
package org.xbill.DNS

import java.net.DatagramSocket
import java.net.Socket

interface SocketDecorator {
    fun decorate(socket: Socket): DecorateInfo

    fun decorate(socket: DatagramSocket): DecorateInfo
}
