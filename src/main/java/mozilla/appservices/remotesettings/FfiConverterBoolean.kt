/*
 * Passes a Boolean as one byte, 1 for true and 0 for false; any nonzero byte reads as true.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    override fun lift(value: Byte): Boolean = value.toInt() != 0

    override fun lower(value: Boolean): Byte = if (value) 1.toByte() else 0.toByte()

    override fun read(buf: ByteBuffer): Boolean = lift(buf.get())

    override fun allocationSize(value: Boolean) = 1UL

    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}
