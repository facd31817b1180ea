/*
 * Encodes a list of strings as an i32 count followed by each string.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterSequenceString : FfiConverterRustBuffer<List<String>> {
    override fun read(buf: ByteBuffer): List<String> = List(buf.getInt()) { FfiConverterString.read(buf) }

    override fun allocationSize(value: List<String>): ULong =
        4UL + value.map { FfiConverterString.allocationSize(it) }.sum()

    override fun write(value: List<String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterString.write(it, buf) }
    }
}
