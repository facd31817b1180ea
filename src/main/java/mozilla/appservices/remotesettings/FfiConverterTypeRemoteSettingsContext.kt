/*
 * Serializes a RemoteSettingsContext to and from a byte buffer as ten fields in a fixed sequence:
 * nine optional strings followed by an optional string-to-string map. allocationSize adds up the
 * size of each field so a buffer can be sized before write fills it, and read consumes the same
 * sequence back. All three methods must agree on the field order, because nothing in the bytes
 * names a field.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteSettingsContext: FfiConverterRustBuffer<RemoteSettingsContext> {
    override fun read(buf: ByteBuffer): RemoteSettingsContext {
        // Arguments are positional, so this relies on the constructor taking the ten values in
        // exactly the order write emits them, with channel first and customTargettingAttributes
        // last.
        return RemoteSettingsContext(
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalMapStringString.read(buf),
        )
    }

    override fun allocationSize(value: RemoteSettingsContext) = (
            FfiConverterOptionalString.allocationSize(value.channel) +
            FfiConverterOptionalString.allocationSize(value.appVersion) +
            FfiConverterOptionalString.allocationSize(value.appId) +
            FfiConverterOptionalString.allocationSize(value.locale) +
            FfiConverterOptionalString.allocationSize(value.os) +
            FfiConverterOptionalString.allocationSize(value.osVersion) +
            FfiConverterOptionalString.allocationSize(value.formFactor) +
            FfiConverterOptionalString.allocationSize(value.country) +
            FfiConverterOptionalString.allocationSize(value.distribution) +
            FfiConverterOptionalMapStringString.allocationSize(value.customTargettingAttributes)
    )

    /**
     * Every field is written, null or not, so the layout never shifts. Reordering these calls
     * would make read assign values to the wrong fields.
     */
    override fun write(value: RemoteSettingsContext, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.channel, buf)
        FfiConverterOptionalString.write(value.appVersion, buf)
        FfiConverterOptionalString.write(value.appId, buf)
        FfiConverterOptionalString.write(value.locale, buf)
        FfiConverterOptionalString.write(value.os, buf)
        FfiConverterOptionalString.write(value.osVersion, buf)
        FfiConverterOptionalString.write(value.formFactor, buf)
        FfiConverterOptionalString.write(value.country, buf)
        FfiConverterOptionalString.write(value.distribution, buf)
        FfiConverterOptionalMapStringString.write(value.customTargettingAttributes, buf)
    }
}
