/*
 * Declares one callback that takes a ParcelFileDescriptor and answers with a Boolean.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor

/**
 * Implemented by the app's VPN service: takes the socket behind the descriptor out of the VPN route.
 */
interface VpnRouter {
    fun bypassSocket(fileDescriptor: ParcelFileDescriptor): Boolean
}
