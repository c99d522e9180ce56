/*
 * Tracks TCP sockets together with the ParcelFileDescriptors made from them, so those descriptors
 * can be released later. add and close both lock the map, so registration from resolver threads
 * and cleanup can overlap. close frees only descriptors whose socket is already closed and drops
 * those entries. Entries for open sockets stay for a later call.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import java.io.IOException
import java.net.Socket

class SocketHolder {
    val fileDescriptorMap: MutableMap<Socket, ParcelFileDescriptor> = HashMap()

    fun add(socket: Socket, descriptor: ParcelFileDescriptor) {
        synchronized(fileDescriptorMap) {
            fileDescriptorMap.put(socket, descriptor)
        }
    }

    fun close() {
        val closed = ArrayList<Socket>()
        synchronized(fileDescriptorMap) {
            fileDescriptorMap.forEach { (socket, parcelFileDescriptor) ->
                if (socket.isClosed) {
                    closed.add(socket)
                    try {
                        // An IOException here is logged, and the entry is still removed below.
                        parcelFileDescriptor.close()
                    } catch (io: IOException) {
                        LOGGER.error(io)
                    }
                }
            }
            closed.forEach {
                fileDescriptorMap.remove(it)
            }
        }
    }

    companion object {
        private val LOGGER = Logger.create("SocketHolder")
    }
}
