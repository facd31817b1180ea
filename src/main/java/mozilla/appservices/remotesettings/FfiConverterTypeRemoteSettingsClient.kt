/*
 * Passes a RemoteSettingsClient across the boundary as a 64-bit handle: lower sends a cloned handle,
 * lift wraps a received handle in a new client.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteSettingsClient : FfiConverter<RemoteSettingsClient, Long> {
    override fun lower(value: RemoteSettingsClient): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): RemoteSettingsClient = RemoteSettingsClient(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer): RemoteSettingsClient = lift(buf.getLong())

    override fun allocationSize(value: RemoteSettingsClient) = 8UL

    override fun write(value: RemoteSettingsClient, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
