/*
 * A Kotlin function that native code calls with one FFI buffer, as the telemetry callbacks are.
 */
package mozilla.appservices.remotesettings

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackFunction : Callback {
    fun callback(uniffiFfiBuffer: Pointer)
}
