/*
 * Converts a RemoteSettingsRecord to and from a byte buffer as five fields in a fixed order: the
 * id string, the lastModified unsigned long, the deleted boolean, an optional attachment and a
 * JSON object of fields. read, allocationSize and write walk the same sequence, and read passes
 * the values positionally to the constructor, so all of them must stay aligned.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteSettingsRecord: FfiConverterRustBuffer<RemoteSettingsRecord> {
    override fun read(buf: ByteBuffer): RemoteSettingsRecord {
        return RemoteSettingsRecord(
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeAttachment.read(buf),
            FfiConverterTypeRsJsonObject.read(buf),
        )
    }

    override fun allocationSize(value: RemoteSettingsRecord) = (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterULong.allocationSize(value.lastModified) +
            FfiConverterBoolean.allocationSize(value.deleted) +
            FfiConverterOptionalTypeAttachment.allocationSize(value.attachment) +
            FfiConverterTypeRsJsonObject.allocationSize(value.fields)
    )

    override fun write(value: RemoteSettingsRecord, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterULong.write(value.lastModified, buf)
        // A deleted record keeps the same layout, with its attachment and fields still written
        // after this flag.
        FfiConverterBoolean.write(value.deleted, buf)
        FfiConverterOptionalTypeAttachment.write(value.attachment, buf)
        FfiConverterTypeRsJsonObject.write(value.fields, buf)
    }
}
