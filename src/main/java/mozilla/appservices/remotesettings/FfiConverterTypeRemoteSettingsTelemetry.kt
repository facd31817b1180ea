/*
 * Passes a RemoteSettingsTelemetry as a 64-bit handle, with read and write going through lift and
 * lower. A RemoteSettingsTelemetryImpl supplies its own cloned handle, while any other
 * implementation is stored in handleMap and the map's handle is sent instead.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteSettingsTelemetry: FfiConverter<RemoteSettingsTelemetry, Long> {
    internal val handleMap = UniffiHandleMap<RemoteSettingsTelemetry>()
    override fun lower(value: RemoteSettingsTelemetry): Long {
        if (value is RemoteSettingsTelemetryImpl) {
            // If the value is a Rust-implemented object, return the handle from the implementation.
            return value.uniffiCloneHandle()
        }
        // Otherwise the value is from an object that implements RemoteSettingsTelemetry.
        // We'll expose it Rust-side as a callback object.
        return handleMap.insert(value)
    }

    override fun lift(value: Long): RemoteSettingsTelemetry {
        // The low bit picks the path: an even handle is wrapped in a new
        // RemoteSettingsTelemetryImpl, and an odd one is resolved through handleMap.remove.
        if ((value and 1L) == 0L) {
            return RemoteSettingsTelemetryImpl(UniffiWithHandle, value)
        } else {
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): RemoteSettingsTelemetry {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: RemoteSettingsTelemetry) = 8UL

    override fun write(value: RemoteSettingsTelemetry, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
