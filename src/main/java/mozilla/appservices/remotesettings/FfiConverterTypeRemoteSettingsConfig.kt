/*
 * Converts a RemoteSettingsConfig as an optional server followed by an optional context.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteSettingsConfig : FfiConverterRustBuffer<RemoteSettingsConfig> {
    /**
     * Reads server first, then context, each through its own optional converter, matching the
     * order in write.
     */
    override fun read(buf: ByteBuffer): RemoteSettingsConfig {
        return RemoteSettingsConfig(
            FfiConverterOptionalTypeRemoteSettingsServer.read(buf),
            FfiConverterOptionalTypeRemoteSettingsContext.read(buf),
        )
    }

    /**
     * Both fields always go through their optional converters, null or not, so a null field is
     * still sized and never left out.
     */
    override fun allocationSize(value: RemoteSettingsConfig) = (
            FfiConverterOptionalTypeRemoteSettingsServer.allocationSize(value.server) +
            FfiConverterOptionalTypeRemoteSettingsContext.allocationSize(value.appContext)
    )

    /**
     * Server must come before context; swapping the two lines would make read fill the wrong
     * fields.
     */
    override fun write(value: RemoteSettingsConfig, buf: ByteBuffer) {
        FfiConverterOptionalTypeRemoteSettingsServer.write(value.server, buf)
        FfiConverterOptionalTypeRemoteSettingsContext.write(value.appContext, buf)
    }
}
