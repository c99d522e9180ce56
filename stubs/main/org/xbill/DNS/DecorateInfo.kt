// Stand-in for a class of the maker's own dnsjava build, which is not to be had: what a
// SocketDecorator returns for one socket; the resolver frees it once it is done with that socket.
package org.xbill.DNS

fun interface DecorateInfo {
    fun free()
}
