/*
 * A byte buffer that the native library allocated, carried across the FFI as capacity, length and
 * data pointer. Values inside it are big-endian, as java.nio reads them. Allocation and freeing go
 * through the native library, which owns the memory.
 */
package mozilla.appservices.remotesettings

import com.sun.jna.Memory
import com.sun.jna.Pointer
import java.nio.ByteBuffer
import java.nio.ByteOrder

class RustBuffer(val capacity: Long, val len: Long, val data: Pointer?) {
    // JNA gives native byte order; the contents are big-endian. An empty buffer may have no data.
    internal fun asByteBuffer(size: Long = len): ByteBuffer =
        data?.getByteBuffer(0L, size)?.order(ByteOrder.BIG_ENDIAN) ?: ByteBuffer.allocate(0)

    companion object {
        fun default() = RustBuffer(0L, 0L, null)

        internal fun alloc(size: ULong): RustBuffer {
            val buf = Memory(UniffiFfiSerializerUniffiRustCallStatus.size() + UniffiFfiSerializerRustBuffer.size())
            UniffiFfiSerializerLong.write(UniffiBufferCursor(buf), size.toLong())
            UniffiLib.uniffi_ptr_remote_settings_rustbuffer_alloc(buf)
            val cursor = UniffiBufferCursor(buf)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, UniffiFfiSerializerUniffiRustCallStatus.read(cursor))
            return UniffiFfiSerializerRustBuffer.read(cursor)
        }

        internal fun free(buf: RustBuffer) {
            val mem = Memory(UniffiFfiSerializerUniffiRustCallStatus.size())
            UniffiFfiSerializerRustBuffer.write(UniffiBufferCursor(mem), buf)
            UniffiLib.uniffi_ptr_remote_settings_rustbuffer_free(mem)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, UniffiFfiSerializerUniffiRustCallStatus.read(UniffiBufferCursor(mem)))
        }
    }
}
