// Stand-in for the device: on the JVM a socket gives no descriptor, so each socket's descriptor is
// stood for by an open, read-only descriptor of /dev/null.
package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import java.io.File
import java.net.DatagramSocket
import java.net.Socket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(ParcelFileDescriptor::class)
class ShadowSocketDescriptor : ShadowParcelFileDescriptor() {
    companion object {
        /**
         * The socket is ignored, unlike Android's fromSocket, which returns a duplicate of that
         * socket's own descriptor.
         */
        @JvmStatic
        @Implementation
        fun fromSocket(socket: Socket): ParcelFileDescriptor = openDevNull()

        @JvmStatic
        @Implementation
        fun fromDatagramSocket(socket: DatagramSocket): ParcelFileDescriptor = openDevNull()

        private fun openDevNull() = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY)
    }
}
