/*
 * Lets native code call back into Kotlin telemetry objects held in
 * FfiConverterTypeRemoteSettingsTelemetry.handleMap. register must run first: it writes the free,
 * clone and reportUptake callbacks into one buffer and passes that buffer to the native library.
 * Each callback gets a single FFI buffer. It reads its arguments from that buffer with a cursor,
 * finds the object by handle, and writes any result back into the same buffer.
 */
package mozilla.appservices.remotesettings

import com.sun.jna.Memory
import com.sun.jna.Pointer

import kotlin.stackTraceToString

internal object uniffiCallbackInterfaceRemoteSettingsTelemetry {
    internal object reportUptake: UniffiCallbackFunction {
        override fun callback(
            uniffiFfiBuffer: Pointer,
        ) {
            // Arguments are read in a fixed order, the object handle first and then the serialized
            // extras buffer.
            val uniffiArgCursor = UniffiBufferCursor(uniffiFfiBuffer)
            val uniffiMethodHandle = UniffiFfiSerializerHandle.read(uniffiArgCursor)
            val extras = UniffiFfiSerializerRustBuffer.read(uniffiArgCursor)
            val uniffiObj = FfiConverterTypeRemoteSettingsTelemetry.handleMap.get(uniffiMethodHandle)
            try {
                // The extras are lifted inside the try, so a failure while decoding them is also
                // reported as an error status.
                uniffiObj.reportUptake(FfiConverterTypeUptakeEventExtras.lift(extras))
                // A new cursor starts back at the beginning of the buffer, so the return status
                // overwrites the argument bytes already read.
                val uniffiReturnCursor = UniffiBufferCursor(uniffiFfiBuffer)
                UniffiFfiSerializerUniffiRustCallStatus.write(
                    uniffiReturnCursor,
                    UniffiRustCallStatus.default(),
                )
            } catch (e: kotlin.Exception) {
                val uniffiReturnCursor = UniffiBufferCursor(uniffiFfiBuffer)
                try {
                    // Any exception becomes status code 2, with the stack trace text as its error
                    // buffer.
                    val err = FfiConverterString.lower(e.stackTraceToString())
                    UniffiFfiSerializerUniffiRustCallStatus.write(
                        uniffiReturnCursor,
                        UniffiRustCallStatus(
                            2.toByte(),
                            err,
                        ),
                    )
                } catch (_: Throwable) {
                    // Thrown if lowering the error failed; report the error with an empty buffer.
                    UniffiFfiSerializerUniffiRustCallStatus.write(
                        uniffiReturnCursor,
                        UniffiRustCallStatus(
                            2.toByte(),
                            RustBuffer.default(),
                        ),
                    )
                }
            }
        }
    }
    /**
     * Removes the handle from the map, so the map no longer holds the object.
     */
    internal object uniffiFree: UniffiCallbackFunction {
        override fun callback(
            uniffiFfiBuffer: Pointer,
        ) {
            val argCursor = UniffiBufferCursor(uniffiFfiBuffer)
            val handle = UniffiFfiSerializerHandle.read(argCursor)
            FfiConverterTypeRemoteSettingsTelemetry.handleMap.remove(handle)
        }
    }
    internal object uniffiClone: UniffiCallbackFunction {
        override fun callback(
            uniffiFfiBuffer: Pointer,
        ) {
            val argCursor = UniffiBufferCursor(uniffiFfiBuffer)
            val handle = UniffiFfiSerializerHandle.read(argCursor)
            // The new handle is written back over the argument, at the start of the same buffer.
            val clonedHandle = FfiConverterTypeRemoteSettingsTelemetry.handleMap.clone(handle)
            val returnCursor = UniffiBufferCursor(uniffiFfiBuffer)
            UniffiFfiSerializerHandle.write(returnCursor, clonedHandle)
        }
    }
    
    // Builds the callback vtable (free, clone, reportUptake) and hands it to the native library.
    internal fun register(lib: UniffiLib) {
        // The memory holds exactly three entries, and the cursor advances after each write. Adding
        // a callback means raising this count and writing the new entry in the order native code
        // expects.
        val ffiBuffer = Memory(UniffiFfiSerializerCallback.size() * 3L)
        val argCursor = UniffiBufferCursor(ffiBuffer)    
        UniffiFfiSerializerCallback.write(argCursor, uniffiFree)
        UniffiFfiSerializerCallback.write(argCursor, uniffiClone)
        UniffiFfiSerializerCallback.write(argCursor, reportUptake)
        
        lib.uniffi_ptr_remote_settings_fn_init_callback_vtable_remotesettingstelemetry(ffiBuffer)
    }
}
