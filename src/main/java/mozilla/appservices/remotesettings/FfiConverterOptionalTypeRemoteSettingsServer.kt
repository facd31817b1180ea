/*
 * Moves a nullable RemoteSettingsServer through the buffer as a presence byte plus, only when
 * present, the server's encoding, mirroring the other optional converters.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeRemoteSettingsServer : FfiConverterRustBuffer<RemoteSettingsServer?> {
    override fun read(buf: ByteBuffer): RemoteSettingsServer? {
        if (buf.get().toInt() == 0) {
            // A zero flag returns null without reading further, leaving the buffer just past that
            // byte.
            return null
        }
        return FfiConverterTypeRemoteSettingsServer.read(buf)
    }

    override fun allocationSize(value: RemoteSettingsServer?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeRemoteSettingsServer.allocationSize(value)
        }
    }

    override fun write(
        value: RemoteSettingsServer?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeRemoteSettingsServer.write(value, buf)
        }
    }
}
