/*
 * Encodes a nullable String as a presence byte, 0 or 1, with the string's encoding appended only
 * when it is non-null.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterOptionalString : FfiConverterRustBuffer<String?> {
    override fun read(buf: ByteBuffer): String? {
        // The tag is consumed before the check, so the buffer position always advances by at least
        // one byte.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterString.read(buf)
    }

    override fun allocationSize(value: String?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterString.allocationSize(value)
        }
    }

    override fun write(
        value: String?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterString.write(value, buf)
        }
    }
}
