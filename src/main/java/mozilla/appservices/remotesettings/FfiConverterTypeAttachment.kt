/*
 * Converts an Attachment as its five fields in order: filename, mimetype, location, hash and size.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterTypeAttachment : FfiConverterRustBuffer<Attachment> {
    override fun read(buf: ByteBuffer): Attachment {
        // The arguments are positional: the four strings, then the size, in the order write puts
        // them. The strings carry no names, so a different order would mix up the fields.
        return Attachment(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    /**
     * For example, "a.txt", "text/plain", "main/a.txt", "h" and size 3 take (4+5) + (4+10) +
     * (4+10) + (4+1) + 8 = 50 bytes.
     */
    override fun allocationSize(value: Attachment) = (
            FfiConverterString.allocationSize(value.filename) +
            FfiConverterString.allocationSize(value.mimetype) +
            FfiConverterString.allocationSize(value.location) +
            FfiConverterString.allocationSize(value.hash) +
            FfiConverterULong.allocationSize(value.size)
    )

    /**
     * The field order here must stay the same as in read.
     */
    override fun write(value: Attachment, buf: ByteBuffer) {
        FfiConverterString.write(value.filename, buf)
        FfiConverterString.write(value.mimetype, buf)
        FfiConverterString.write(value.location, buf)
        FfiConverterString.write(value.hash, buf)
        FfiConverterULong.write(value.size, buf)
    }
}
