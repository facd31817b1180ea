/*
 * Passes a ULong as the Long with the same 64 bits, and stores it in 8 bytes inside a buffer.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterULong : FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong = value.toULong()

    override fun lower(value: ULong): Long = value.toLong()

    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
