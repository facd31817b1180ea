/*
 * Encodes a string-to-string map as an i32 entry count followed by each key and its value.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterMapStringString : FfiConverterRustBuffer<Map<String, String>> {
    override fun read(buf: ByteBuffer): Map<String, String> {
        val len = buf.getInt()
        // buildMap is given len as its capacity. If a key repeats, the later value wins. Each key
        // is read before its value, matching write.
        return buildMap<String, String>(len) {
            repeat(len) {
                val k = FfiConverterString.read(buf)
                this[k] = FfiConverterString.read(buf)
            }
        }
    }

    /**
     * For example, {"a": "bc"} takes 4 + (4 + 1) + (4 + 2) = 15 bytes.
     */
    override fun allocationSize(value: Map<String, String>): ULong =
        4UL + value.map { (k, v) -> FfiConverterString.allocationSize(k) + FfiConverterString.allocationSize(v) }.sum()

    override fun write(value: Map<String, String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // Entries go out in the map's iteration order, and read takes them back in that same
        // order.
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterString.write(v, buf)
        }
    }
}
