/*
 * Encodes a ByteArray as an i32 length followed by the bytes.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return bytes
    }

    override fun allocationSize(value: ByteArray): ULong = 4UL + value.size.toULong()

    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}
