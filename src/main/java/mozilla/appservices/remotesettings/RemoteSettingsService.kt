/*
 * Wraps a remote-settings service that lives on the native side behind a Long handle, and forwards
 * each Kotlin method across the FFI. Every method runs inside preventHandleFree, which raises a
 * call counter so that destroy cannot free the native object while a call is still in flight.
 * Whichever decrement brings the counter to zero runs the registered cleanable, and that calls the
 * native free function. Each call writes its arguments into one native Memory buffer and calls the
 * native function. It then reads back a call status, which is checked and may throw, followed by
 * the return value. A converter lifts that return value into a Kotlin type.
 */
package mozilla.appservices.remotesettings

import com.sun.jna.Memory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

// An implementation of a [RemoteSettingsService] class.
public open class RemoteSettingsService: Disposable, AutoCloseable, RemoteSettingsServiceInterface {

    /**
     * Set once by destroy, so that repeated destroy or close calls cannot decrement the counter
     * more than once.
     */
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts at 1 for the object's own reference, and each in-flight call adds one. Example:
     * destroy during one active call takes it from 2 to 1, and it reaches 0 only when that call
     * ends, so the free happens then.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    /**
     * Zero only for NoHandle instances. The cleanup action and uniffiCloneHandle check for zero
     * before using it.
     */
    protected val handle: Long
    /**
     * Null for NoHandle instances, so the clean calls below do nothing for them.
     */
    protected val cleanable: UniffiCleaner.Cleanable?

    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // Registering with the cleaner gives a way to free the native object if this wrapper
        // becomes unreachable without destroy, and clean() runs the same action explicitly.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any attempt to actually use
     * an object constructed this way will fail as there is no connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A zero handle makes UniffiCleanAction skip the free and makes uniffiCloneHandle throw.
        this.handle = 0
        this.cleanable = null
    }

    // Creates the service on the Rust side and takes ownership of the returned handle.
    constructor(storageDir: String, config: RemoteSettingsConfig) :
        this(UniffiWithHandle, run {
            // One buffer serves both directions: two RustBuffers go in, and a call status plus a
            // Long come out, so it is sized for the larger of the two layouts.
            val uniffiFfiBuffer = Memory(maxOf(
                UniffiFfiSerializerRustBuffer.size() + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerLong.size() + UniffiFfiSerializerUniffiRustCallStatus.size()))
            val uniffiArgsCursor = UniffiBufferCursor(uniffiFfiBuffer)
            UniffiFfiSerializerRustBuffer.write(uniffiArgsCursor, FfiConverterString.lower(storageDir))
            UniffiFfiSerializerRustBuffer.write(uniffiArgsCursor, FfiConverterTypeRemoteSettingsConfig.lower(config))
            // The native function reads its arguments from the buffer and writes the call status
            // and result back into the same memory.
            UniffiLib.uniffi_ptr_remote_settings_fn_constructor_remotesettingsservice_new(uniffiFfiBuffer)
            // A fresh cursor restarts at offset 0, because the results begin at the start of the
            // buffer.
            val uniffiReturnCursor = UniffiBufferCursor(uniffiFfiBuffer)
            val uniffiCallStatus = UniffiFfiSerializerUniffiRustCallStatus.read(uniffiReturnCursor)
            // Throws on a failed status before the handle is read, so this(...) is never reached
            // with a bad handle.
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiCallStatus)
            // This Long becomes the handle passed to the primary constructor.
            UniffiFfiSerializerLong.read(uniffiReturnCursor)
        })

    /**
     * Turns true as soon as destroy runs, even while calls still hold the counter above zero.
     */
    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    /**
     * Drops the object's own count. The native object is freed now if no calls are in flight;
     * otherwise the last finishing call in preventHandleFree frees it.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                this.cleanable?.clean()
            }
        }
    }

    /**
     * Delegating to destroy lets use { } blocks release the native object.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Runs block with the counter raised, so the handle stays valid for its whole duration. Throws
     * IllegalStateException if the counter is already 0 (destroyed) or at Long.MAX_VALUE.
     */
    internal inline fun <R> preventHandleFree(block: () -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy has already released the last reference, so the handle may be
            // freed.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Incrementing past this value would wrap to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            return block()
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when destroy ran during this call; this call is then the one that
                // frees the native object.
                this.cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs once the counter reaches zero, or when the cleaner acts on an unreachable wrapper.
         */
        override fun run() {
            // NoHandle objects have no native object to free.
            if (handle == 0L) {
                return
            }
            // Eight bytes hold the single handle argument.
            val ffiBuffer = Memory(UniffiFfiSerializerHandle.size())
            val argCursor = UniffiBufferCursor(ffiBuffer)
            UniffiFfiSerializerHandle.write(argCursor, handle)
            UniffiLib.uniffi_ptr_remote_settings_fn_free_remotesettingsservice(ffiBuffer)
        }
    }

    /**
     * Obtains a new handle to the same native object from the native clone function. This object's
     * own handle and counter are left unchanged.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        val ffiBuffer = Memory(UniffiFfiSerializerHandle.size())
        val argCursor = UniffiBufferCursor(ffiBuffer)
        UniffiFfiSerializerHandle.write(argCursor, handle)
        // The native side reads the handle at offset 0 and writes the new handle there, which is
        // why a fresh cursor reads it back.
        UniffiLib.uniffi_ptr_remote_settings_fn_clone_remotesettingsservice(ffiBuffer)
        val returnCursor = UniffiBufferCursor(ffiBuffer)
        return UniffiFfiSerializerHandle.read(returnCursor)
    }

    /**
     * The RustBuffer is lifted into a String only after preventHandleFree has returned and
     * released the counter.
     */
    override fun `clientUrl`(): String =
        FfiConverterString.lift(
            preventHandleFree {
                val uniffiFfiBuffer = Memory(maxOf(
                    UniffiFfiSerializerLong.size(),
                    UniffiFfiSerializerRustBuffer.size() + UniffiFfiSerializerUniffiRustCallStatus.size()))
                val uniffiArgsCursor = UniffiBufferCursor(uniffiFfiBuffer)
                // The receiver is lowered to a Long and written as the first argument.
                UniffiFfiSerializerLong.write(uniffiArgsCursor, FfiConverterTypeRemoteSettingsService.lower(this))
                UniffiLib.uniffi_ptr_remote_settings_fn_method_remotesettingsservice_client_url(uniffiFfiBuffer)
                val uniffiReturnCursor = UniffiBufferCursor(uniffiFfiBuffer)
                val uniffiCallStatus = UniffiFfiSerializerUniffiRustCallStatus.read(uniffiReturnCursor)
                // This method declares no error type, so this handler is used instead of
                // RemoteSettingsException's.
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiCallStatus)
                UniffiFfiSerializerRustBuffer.read(uniffiReturnCursor)
            }
        )

    /**
     * The native side returns a Long, which FfiConverterTypeRemoteSettingsClient lifts into a
     * RemoteSettingsClient for the given collection.
     */
    override fun `makeClient`(`collectionName`: String): RemoteSettingsClient =
        FfiConverterTypeRemoteSettingsClient.lift(
            preventHandleFree {
                val uniffiFfiBuffer = Memory(maxOf(
                    UniffiFfiSerializerLong.size() + UniffiFfiSerializerRustBuffer.size(),
                    UniffiFfiSerializerLong.size() + UniffiFfiSerializerUniffiRustCallStatus.size()))
                val uniffiArgsCursor = UniffiBufferCursor(uniffiFfiBuffer)
                UniffiFfiSerializerLong.write(uniffiArgsCursor, FfiConverterTypeRemoteSettingsService.lower(this))
                UniffiFfiSerializerRustBuffer.write(uniffiArgsCursor, FfiConverterString.lower(`collectionName`))
                UniffiLib.uniffi_ptr_remote_settings_fn_method_remotesettingsservice_make_client(uniffiFfiBuffer)
                val uniffiReturnCursor = UniffiBufferCursor(uniffiFfiBuffer)
                val uniffiCallStatus = UniffiFfiSerializerUniffiRustCallStatus.read(uniffiReturnCursor)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiCallStatus)
                UniffiFfiSerializerLong.read(uniffiReturnCursor)
            }
        )

    override fun `setTelemetry`(`telemetry`: RemoteSettingsTelemetry) =
        preventHandleFree {
            // Two Longs go in (receiver and telemetry), and only a call status comes back.
            val uniffiFfiBuffer = Memory(maxOf(
                UniffiFfiSerializerLong.size() + UniffiFfiSerializerLong.size(),
                UniffiFfiSerializerUniffiRustCallStatus.size()))
            val uniffiArgsCursor = UniffiBufferCursor(uniffiFfiBuffer)
            UniffiFfiSerializerLong.write(uniffiArgsCursor, FfiConverterTypeRemoteSettingsService.lower(this))
            // The telemetry object crosses the FFI lowered to a Long.
            UniffiFfiSerializerLong.write(uniffiArgsCursor, FfiConverterTypeRemoteSettingsTelemetry.lower(`telemetry`))
            UniffiLib.uniffi_ptr_remote_settings_fn_method_remotesettingsservice_set_telemetry(uniffiFfiBuffer)
            val uniffiReturnCursor = UniffiBufferCursor(uniffiFfiBuffer)
            val uniffiCallStatus = UniffiFfiSerializerUniffiRustCallStatus.read(uniffiReturnCursor)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiCallStatus)
            Unit
        }

    /**
     * Failures in the call status surface as RemoteSettingsException through its ErrorHandler. The
     * returned RustBuffer is lifted into a List<String>.
     */
    @Throws(RemoteSettingsException::class)
    override fun `sync`(): List<String> =
        FfiConverterSequenceString.lift(
            preventHandleFree {
                val uniffiFfiBuffer = Memory(maxOf(
                    UniffiFfiSerializerLong.size(),
                    UniffiFfiSerializerRustBuffer.size() + UniffiFfiSerializerUniffiRustCallStatus.size()))
                val uniffiArgsCursor = UniffiBufferCursor(uniffiFfiBuffer)
                UniffiFfiSerializerLong.write(uniffiArgsCursor, FfiConverterTypeRemoteSettingsService.lower(this))
                UniffiLib.uniffi_ptr_remote_settings_fn_method_remotesettingsservice_sync(uniffiFfiBuffer)
                val uniffiReturnCursor = UniffiBufferCursor(uniffiFfiBuffer)
                val uniffiCallStatus = UniffiFfiSerializerUniffiRustCallStatus.read(uniffiReturnCursor)
                uniffiCheckCallStatus(RemoteSettingsException.ErrorHandler, uniffiCallStatus)
                UniffiFfiSerializerRustBuffer.read(uniffiReturnCursor)
            }
        )

    /**
     * Errors are mapped the same way as in sync, and nothing is returned beyond the status.
     */
    @Throws(RemoteSettingsException::class)
    override fun `updateConfig`(`config`: RemoteSettingsConfig) =
        preventHandleFree {
            val uniffiFfiBuffer = Memory(maxOf(
                UniffiFfiSerializerLong.size() + UniffiFfiSerializerRustBuffer.size(),
                UniffiFfiSerializerUniffiRustCallStatus.size()))
            val uniffiArgsCursor = UniffiBufferCursor(uniffiFfiBuffer)
            UniffiFfiSerializerLong.write(uniffiArgsCursor, FfiConverterTypeRemoteSettingsService.lower(this))
            UniffiFfiSerializerRustBuffer.write(uniffiArgsCursor, FfiConverterTypeRemoteSettingsConfig.lower(`config`))
            UniffiLib.uniffi_ptr_remote_settings_fn_method_remotesettingsservice_update_config(uniffiFfiBuffer)
            val uniffiReturnCursor = UniffiBufferCursor(uniffiFfiBuffer)
            val uniffiCallStatus = UniffiFfiSerializerUniffiRustCallStatus.read(uniffiReturnCursor)
            uniffiCheckCallStatus(RemoteSettingsException.ErrorHandler, uniffiCallStatus)
            Unit
        }

    /**
     * The empty companion object gives a place to attach extension functions at class level.
     */
    companion object
}
