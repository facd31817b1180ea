/*
 * Encodes a possibly null string-to-string map as one tag byte, 0 for null and 1 for present,
 * followed by the map's own encoding only when it is present.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterOptionalMapStringString : FfiConverterRustBuffer<Map<String, String>?> {
    override fun read(buf: ByteBuffer): Map<String, String>? {
        // Any nonzero tag counts as present, though write only ever emits 1.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterMapStringString.read(buf)
    }

    override fun allocationSize(value: Map<String, String>?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterMapStringString.allocationSize(value)
        }
    }

    override fun write(
        value: Map<String, String>?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterMapStringString.write(value, buf)
        }
    }
}
