/*
 * A String passed or returned on its own crosses as a RustBuffer of bare UTF-8. Nested inside
 * another buffer it is an i32 byte count followed by the UTF-8 bytes.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterString : FfiConverter<String, RustBuffer> {
    override fun lift(value: RustBuffer): String {
        try {
            val bytes = ByteArray(value.len.toInt())
            value.asByteBuffer().get(bytes)
            return bytes.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun lower(value: String): RustBuffer {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val rbuf = RustBuffer.alloc(bytes.size.toULong())
        rbuf.asByteBuffer(rbuf.capacity).put(bytes)
        return RustBuffer(rbuf.capacity, bytes.size.toLong(), rbuf.data)
    }

    override fun read(buf: ByteBuffer): String = FfiConverterByteArray.read(buf).toString(Charsets.UTF_8)

    override fun allocationSize(value: String): ULong = 4UL + value.toByteArray(Charsets.UTF_8).size.toULong()

    override fun write(value: String, buf: ByteBuffer) = FfiConverterByteArray.write(value.toByteArray(Charsets.UTF_8), buf)
}
