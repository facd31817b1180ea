/*
 * Reads and writes a nullable Attachment as a one-byte presence flag, followed by the attachment's
 * own encoding when the flag is set.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeAttachment : FfiConverterRustBuffer<Attachment?> {
    override fun read(buf: ByteBuffer): Attachment? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeAttachment.read(buf)
    }

    override fun allocationSize(value: Attachment?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // One byte for the flag, on top of whatever the attachment itself needs.
            return 1UL + FfiConverterTypeAttachment.allocationSize(value)
        }
    }

    override fun write(
        value: Attachment?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeAttachment.write(value, buf)
        }
    }
}
