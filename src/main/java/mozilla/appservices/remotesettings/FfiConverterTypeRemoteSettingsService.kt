/*
 * Passes a RemoteSettingsService across the boundary as a single 64-bit handle. lower takes
 * value.uniffiCloneHandle(), lift wraps a received handle in a new object, and read and write
 * store the handle in 8 bytes through those same two methods.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteSettingsService: FfiConverter<RemoteSettingsService, Long> {
    override fun lower(value: RemoteSettingsService): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): RemoteSettingsService {
        return RemoteSettingsService(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): RemoteSettingsService {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: RemoteSettingsService) = 8UL

    override fun write(value: RemoteSettingsService, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
