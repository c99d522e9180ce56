/*
 * Wraps android.util.Log under one fixed tag, offering only the error and verbose levels;
 * instances come from create.
 */
package unified.vpn.sdk

import android.util.Log

class Logger private constructor(private val tag: String) {

    fun error(throwable: Throwable, message: String = "") {
        Log.e(tag, message, throwable)
    }

    fun verbose(message: String) {
        Log.v(tag, message)
    }

    companion object {
        @JvmStatic
        fun create(tag: String): Logger = Logger(tag)
    }
}
