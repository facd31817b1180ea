/*
 * Walks an FFI call buffer. The cursor keeps an offset, and each serializer below reads or writes
 * one slot at it and moves it on. Long, Handle, Byte and Callback take an 8-byte slot each, a
 * RustBuffer 24 bytes (capacity, len, data pointer) and a call status 32 bytes (the code in an
 * 8-byte slot, then its error RustBuffer). Slots are in native byte order.
 */
package mozilla.appservices.remotesettings

import com.sun.jna.Callback
import com.sun.jna.CallbackReference
import com.sun.jna.Pointer

class UniffiBufferCursor(val pointer: Pointer) {
    var offset: Long = 0L

    // Returns the offset of the next slot and moves past it.
    fun advance(size: Long): Long = offset.also { offset += size }
}

object UniffiFfiSerializerLong {
    fun size() = 8L
    fun read(cursor: UniffiBufferCursor): Long = cursor.pointer.getLong(cursor.advance(size()))
    fun write(cursor: UniffiBufferCursor, value: Long) = cursor.pointer.setLong(cursor.advance(size()), value)
}

// Object handles travel in Long slots.
val UniffiFfiSerializerHandle = UniffiFfiSerializerLong

object UniffiFfiSerializerByte {
    fun size() = 8L
    fun read(cursor: UniffiBufferCursor): Byte = cursor.pointer.getByte(cursor.advance(size()))
    fun write(cursor: UniffiBufferCursor, value: Byte) = cursor.pointer.setByte(cursor.advance(size()), value)
}

object UniffiFfiSerializerRustBuffer {
    fun size() = 24L
    fun read(cursor: UniffiBufferCursor) = RustBuffer(
        UniffiFfiSerializerLong.read(cursor),
        UniffiFfiSerializerLong.read(cursor),
        cursor.pointer.getPointer(cursor.advance(8L)),
    )
    fun write(cursor: UniffiBufferCursor, value: RustBuffer) {
        UniffiFfiSerializerLong.write(cursor, value.capacity)
        UniffiFfiSerializerLong.write(cursor, value.len)
        cursor.pointer.setPointer(cursor.advance(8L), value.data)
    }
}

object UniffiFfiSerializerUniffiRustCallStatus {
    fun size() = UniffiFfiSerializerByte.size() + UniffiFfiSerializerRustBuffer.size()
    fun read(cursor: UniffiBufferCursor) =
        UniffiRustCallStatus(UniffiFfiSerializerByte.read(cursor), UniffiFfiSerializerRustBuffer.read(cursor))
    fun write(cursor: UniffiBufferCursor, value: UniffiRustCallStatus) {
        UniffiFfiSerializerByte.write(cursor, value.code)
        UniffiFfiSerializerRustBuffer.write(cursor, value.error_buf)
    }
}

// Writes the native function pointer of a JNA callback.
object UniffiFfiSerializerCallback {
    fun size() = 8L
    fun write(cursor: UniffiBufferCursor, value: Callback) =
        cursor.pointer.setPointer(cursor.advance(size()), CallbackReference.getFunctionPointer(value))
}
