/*
 * A RemoteSettingsTelemetry implemented on the native side and held through a handle, with the same
 * lifetime rules as RemoteSettingsClient: calls raise a counter, and the native object is freed once
 * destroy has run and no call is in flight.
 */
package mozilla.appservices.remotesettings

import com.sun.jna.Memory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class RemoteSettingsTelemetryImpl: Disposable, AutoCloseable, RemoteSettingsTelemetry
{

    // Registers a cleaner action that frees the native handle if this object becomes unreachable
    // without destroy.
    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // With handle 0 and no cleanable, nothing is ever freed and uniffiCloneHandle throws. This
    // suits fakes that override the methods they use.
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, which destroy gives up. Each call inside
    // preventHandleFree adds 1 while it runs.
    private val callCounter: AtomicLong = AtomicLong(1L)

    val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    override fun destroy() {
        // compareAndSet lets only the first destroy or close drop the object's own count; any
        // later call does nothing.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // Reaching 0 means no call is in flight. Otherwise, the last call to finish frees the
            // handle.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Example: a live, idle object has count 1; during a call it is 2; a destroy during that call
    // makes it 1; the call's finally then takes it to 0 and cleans. A count of 0 means the handle
    // is already freed, so the call is refused.
    internal inline fun<R> preventHandleFree(block: () -> R): R {
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from overflowing.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        try {
            return block()
        } finally {
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Holds only the handle, not the wrapper, so the cleaner can still run once the wrapper is
    // unreachable.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (this.handle == 0L) {
                return
            }
            val buf = Memory(UniffiFfiSerializerHandle.size())
            UniffiFfiSerializerHandle.write(UniffiBufferCursor(buf), this.handle)
            UniffiLib.uniffi_ptr_remote_settings_fn_free_remotesettingstelemetry(buf)
        }
    }

    // The native side writes a second handle to the same object back into the buffer it read the
    // first from.
    fun uniffiCloneHandle(): Long {
        if (this.handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        val buf = Memory(UniffiFfiSerializerHandle.size())
        UniffiFfiSerializerHandle.write(UniffiBufferCursor(buf), this.handle)
        UniffiLib.uniffi_ptr_remote_settings_fn_clone_remotesettingstelemetry(buf)
        return UniffiFfiSerializerHandle.read(UniffiBufferCursor(buf))
    }

    override fun reportUptake(extras: UptakeEventExtras) =
        preventHandleFree {
        // One buffer is reused: it holds the arguments (8 + 24 = 32 bytes) and then the status
        // written back (8 + 24 = 32 bytes).
        val buf = Memory(maxOf(UniffiFfiSerializerLong.size() + UniffiFfiSerializerRustBuffer.size(), UniffiFfiSerializerUniffiRustCallStatus.size()))
        val argsCursor = UniffiBufferCursor(buf)
        // The receiver goes first, then the extras as a RustBuffer.
        UniffiFfiSerializerLong.write(argsCursor, FfiConverterTypeRemoteSettingsTelemetry.lower(this))
        UniffiFfiSerializerRustBuffer.write(argsCursor, FfiConverterTypeUptakeEventExtras.lower(extras))
        UniffiLib.uniffi_ptr_remote_settings_fn_method_remotesettingstelemetry_report_uptake(buf)
        // The status is read from offset 0, over the argument bytes.
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(UniffiBufferCursor(buf))
        // No error type is declared, so even a code 1 status becomes an InternalException.
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        Unit
    }

    companion object
}
