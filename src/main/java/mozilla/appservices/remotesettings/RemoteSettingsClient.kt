/*
 * Wraps a native remote-settings client handle so Kotlin code can call it through shared memory
 * buffers, and releases that handle once its count reaches zero. Every method runs inside
 * preventHandleFree, which raises a call counter so the handle cannot be freed mid-call. Destroy
 * or close drops the initial count, and whichever decrement reaches zero calls the registered
 * cleanable. Each call writes the handle and arguments into one buffer and invokes the native
 * function. It then reads a call status, and for value-returning methods a RustBuffer, back from
 * the start of that same buffer, which a converter lifts into Kotlin types.
 */
package mozilla.appservices.remotesettings

import com.sun.jna.Memory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Open for subclassing; close delegates to destroy, so callers can release it through either
 * interface.
 */
open class RemoteSettingsClient: Disposable, AutoCloseable, RemoteSettingsClientInterface
{

    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // Ties the native free action to this object through the cleaner; destroy and
        // preventHandleFree trigger it with clean() when the count reaches zero.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // With handle 0 and no cleanable, the `?.` calls to clean do nothing and uniffiCloneHandle
        // refuses this object.
        this.handle = 0L
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the owner's reference, and each in-flight call adds 1. Example: an idle
    // client is at 1; a call entering makes it 2; destroy during the call drops it to 1; the
    // call's finally drops it to 0 and cleans.
    private val callCounter: AtomicLong = AtomicLong(1L)

    val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If a call is still running, the count stays above zero and the cleanup falls to
                // that call's finally block instead.
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // Destroy's compareAndSet already lets only the first caller decrement, so repeated close
        // calls do nothing further.
        this.destroy()
    }

    // Pins the handle while block runs; it throws IllegalStateException without running block once
    // the count is 0 or at Long.MAX_VALUE.
    internal inline fun<R> preventHandleFree(block: () -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means the last decrement has already happened and clean was called, so the
            // handle may already be freed.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The finally block runs even if block throws, so a failing call still releases its
            // count.
            return block()
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Frees the native handle when the client is cleaned up.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (this.handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            // Eight bytes hold the handle as the serializer writes it for the native free
            // function.
            val buf = Memory(UniffiFfiSerializerHandle.size())
            val cursor = UniffiBufferCursor(buf)
            UniffiFfiSerializerHandle.write(cursor, this.handle)
            UniffiLib.uniffi_ptr_remote_settings_fn_free_remotesettingsclient(buf)
        }
    }

    // Returns a second handle obtained from the native clone function, leaving this object's own
    // handle and counter unchanged.
    fun uniffiCloneHandle(): Long {
        if (this.handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val buf = Memory(UniffiFfiSerializerHandle.size())
        val cursor = UniffiBufferCursor(buf)
        UniffiFfiSerializerHandle.write(cursor, this.handle)
        // The native clone reads the handle from buf and overwrites the same buffer with the new
        // handle.
        UniffiLib.uniffi_ptr_remote_settings_fn_clone_remotesettingsclient(buf)
        // A fresh cursor restarts at the buffer's beginning, where the native call left its
        // result.
        val cursor2 = UniffiBufferCursor(buf)
        return UniffiFfiSerializerHandle.read(cursor2);
    }

    /**
     * Gets the Remote Settings collection name.
     */
    override fun collectionName(): String =
        FfiConverterString.lift(
    preventHandleFree {
        // One buffer carries both directions, so it is sized to the larger of the arguments (the
        // handle) and the reply (status followed by a RustBuffer).
        val buf = Memory(maxOf(UniffiFfiSerializerLong.size(), UniffiFfiSerializerRustBuffer.size() + UniffiFfiSerializerUniffiRustCallStatus.size()))
        val argsCursor = UniffiBufferCursor(buf)
        // The client's lowered value always goes first, ahead of any method arguments.
        UniffiFfiSerializerLong.write(argsCursor, FfiConverterTypeRemoteSettingsClient.lower(this))
        UniffiLib.uniffi_ptr_remote_settings_fn_method_remotesettingsclient_collection_name(buf)
        val returnCursor = UniffiBufferCursor(buf)
        // The reply layout puts the status before the payload, so the status is read and checked
        // before the RustBuffer is touched.
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(returnCursor)
        // This method declares no typed error, so it passes the null error handler.
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        UniffiFfiSerializerRustBuffer.read(returnCursor)
    }
    )

    /**
     * Returns the contents of the attachment of the given record.
     */
    @Throws(RemoteSettingsException::class) override fun getAttachment(record: RemoteSettingsRecord): kotlin.ByteArray =
        FfiConverterByteArray.lift(
    preventHandleFree {
        val buf = Memory(maxOf(UniffiFfiSerializerLong.size() + UniffiFfiSerializerRustBuffer.size(), UniffiFfiSerializerRustBuffer.size() + UniffiFfiSerializerUniffiRustCallStatus.size()))
        val argsCursor = UniffiBufferCursor(buf)
        UniffiFfiSerializerLong.write(argsCursor, FfiConverterTypeRemoteSettingsClient.lower(this))
        // The record follows the handle as a serialized RustBuffer, which is why the argument size
        // adds a RustBuffer to the Long.
        UniffiFfiSerializerRustBuffer.write(argsCursor, FfiConverterTypeRemoteSettingsRecord.lower(record))
        UniffiLib.uniffi_ptr_remote_settings_fn_method_remotesettingsclient_get_attachment(buf)
        val returnCursor = UniffiBufferCursor(buf)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(returnCursor)
        // Uses RemoteSettingsException's handler, matching the @Throws annotation on this method.
        uniffiCheckCallStatus(RemoteSettingsException.ErrorHandler, status)
        UniffiFfiSerializerRustBuffer.read(returnCursor)
    }
    )

    // The optional converter can lift the returned RustBuffer to null as well as to a value.
    override fun getLastModifiedTimestamp():  kotlin.ULong? =
        FfiConverterOptionalULong.lift(
    preventHandleFree {
        val buf = Memory(maxOf(UniffiFfiSerializerLong.size(), UniffiFfiSerializerRustBuffer.size() + UniffiFfiSerializerUniffiRustCallStatus.size()))
        val argsCursor = UniffiBufferCursor(buf)
        UniffiFfiSerializerLong.write(argsCursor, FfiConverterTypeRemoteSettingsClient.lower(this))
        UniffiLib.uniffi_ptr_remote_settings_fn_method_remotesettingsclient_get_last_modified_timestamp(buf)
        val returnCursor = UniffiBufferCursor(buf)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(returnCursor)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        UniffiFfiSerializerRustBuffer.read(returnCursor)
    }
    )

    /**
     * Fetches the records of this collection.
     */
    override fun getRecords(syncIfEmpty: Boolean):  List<RemoteSettingsRecord>? =
        FfiConverterOptionalSequenceTypeRemoteSettingsRecord.lift(
    preventHandleFree {
        // Arguments are the handle plus one byte for the flag; the reply is still status plus
        // RustBuffer.
        val buf = Memory(maxOf(UniffiFfiSerializerLong.size() + UniffiFfiSerializerByte.size(), UniffiFfiSerializerRustBuffer.size() + UniffiFfiSerializerUniffiRustCallStatus.size()))
        val argsCursor = UniffiBufferCursor(buf)
        UniffiFfiSerializerLong.write(argsCursor, FfiConverterTypeRemoteSettingsClient.lower(this))
        // The Boolean is lowered to a single byte.
        UniffiFfiSerializerByte.write(argsCursor, FfiConverterBoolean.lower(syncIfEmpty))
        UniffiLib.uniffi_ptr_remote_settings_fn_method_remotesettingsclient_get_records(buf)
        val returnCursor = UniffiBufferCursor(buf)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(returnCursor)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        UniffiFfiSerializerRustBuffer.read(returnCursor)
    }
    )

    /**
     * Fetches the records of this collection as a map keyed by string.
     */
    override fun getRecordsMap(syncIfEmpty: Boolean):  Map<String, RemoteSettingsRecord>? =
        FfiConverterOptionalMapStringTypeRemoteSettingsRecord.lift(
    preventHandleFree {
        // Same call shape as getRecords, but the reply is lifted into an optional map from string
        // to record.
        val buf = Memory(maxOf(UniffiFfiSerializerLong.size() + UniffiFfiSerializerByte.size(), UniffiFfiSerializerRustBuffer.size() + UniffiFfiSerializerUniffiRustCallStatus.size()))
        val argsCursor = UniffiBufferCursor(buf)
        UniffiFfiSerializerLong.write(argsCursor, FfiConverterTypeRemoteSettingsClient.lower(this))
        UniffiFfiSerializerByte.write(argsCursor, FfiConverterBoolean.lower(syncIfEmpty))
        UniffiLib.uniffi_ptr_remote_settings_fn_method_remotesettingsclient_get_records_map(buf)
        val returnCursor = UniffiBufferCursor(buf)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(returnCursor)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        UniffiFfiSerializerRustBuffer.read(returnCursor)
    }
    )

    @Throws(RemoteSettingsException::class) override fun resetStorage() =
        preventHandleFree {
        // No value comes back, so the buffer only needs room for the handle or the status.
        val buf = Memory(maxOf(UniffiFfiSerializerLong.size(), UniffiFfiSerializerUniffiRustCallStatus.size()))
        val argsCursor = UniffiBufferCursor(buf)
        UniffiFfiSerializerLong.write(argsCursor, FfiConverterTypeRemoteSettingsClient.lower(this))
        UniffiLib.uniffi_ptr_remote_settings_fn_method_remotesettingsclient_reset_storage(buf)
        val returnCursor = UniffiBufferCursor(buf)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(returnCursor)
        uniffiCheckCallStatus(RemoteSettingsException.ErrorHandler, status)
        // Unit is the result because the reply carries only the status.
        Unit
    }

    // Uses the same status-only reply as resetStorage, checked with the null error handler.
    override fun shutdown() =
        preventHandleFree {
        val buf = Memory(maxOf(UniffiFfiSerializerLong.size(), UniffiFfiSerializerUniffiRustCallStatus.size()))
        val argsCursor = UniffiBufferCursor(buf)
        UniffiFfiSerializerLong.write(argsCursor, FfiConverterTypeRemoteSettingsClient.lower(this))
        UniffiLib.uniffi_ptr_remote_settings_fn_method_remotesettingsclient_shutdown(buf)
        val returnCursor = UniffiBufferCursor(buf)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(returnCursor)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        Unit
    }

    // Like resetStorage, errors from this call are handled through RemoteSettingsException's
    // handler.
    @Throws(RemoteSettingsException::class) override fun sync() =
        preventHandleFree {
        val buf = Memory(maxOf(UniffiFfiSerializerLong.size(), UniffiFfiSerializerUniffiRustCallStatus.size()))
        val argsCursor = UniffiBufferCursor(buf)
        UniffiFfiSerializerLong.write(argsCursor, FfiConverterTypeRemoteSettingsClient.lower(this))
        UniffiLib.uniffi_ptr_remote_settings_fn_method_remotesettingsclient_sync(buf)
        val returnCursor = UniffiBufferCursor(buf)
        val status = UniffiFfiSerializerUniffiRustCallStatus.read(returnCursor)
        uniffiCheckCallStatus(RemoteSettingsException.ErrorHandler, status)
        Unit
    }

    companion object
}
