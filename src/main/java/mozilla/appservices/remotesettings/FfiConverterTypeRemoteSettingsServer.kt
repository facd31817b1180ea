/*
 * Encodes RemoteSettingsServer as a 4-byte tag: 1 is Prod, 2 is Stage, 3 is Dev and 4 is Custom,
 * and only Custom is followed by its url string. read maps the tag back and throws on any other
 * value, write emits the tag, and allocationSize reserves 4 bytes plus the url size for Custom.
 */
package mozilla.appservices.remotesettings

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteSettingsServer : FfiConverterRustBuffer<RemoteSettingsServer> {
    override fun read(buf: ByteBuffer): RemoteSettingsServer {
        return when(buf.getInt()) {
            1 -> RemoteSettingsServer.Prod
            2 -> RemoteSettingsServer.Stage
            3 -> RemoteSettingsServer.Dev
            4 -> RemoteSettingsServer.Custom(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Prod, Stage and Dev carry no data, so each needs exactly the 4 tag bytes. A Custom server
     * needs 4 bytes plus FfiConverterString's size for its url.
     */
    override fun allocationSize(value: RemoteSettingsServer) = when(value) {
        is RemoteSettingsServer.Prod -> (
                4UL
                )
        is RemoteSettingsServer.Stage -> (
                4UL
                )
        is RemoteSettingsServer.Dev -> (
                4UL
                )
        is RemoteSettingsServer.Custom -> (
                4UL
                + FfiConverterString.allocationSize(value.url)
                )
    }

    override fun write(value: RemoteSettingsServer, buf: ByteBuffer) {
        when(value) {
            is RemoteSettingsServer.Prod -> {
                buf.putInt(1)
                Unit
            }
            is RemoteSettingsServer.Stage -> {
                buf.putInt(2)
                Unit
            }
            is RemoteSettingsServer.Dev -> {
                buf.putInt(3)
                Unit
            }
            is RemoteSettingsServer.Custom -> {
                buf.putInt(4)
                FfiConverterString.write(value.url, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
