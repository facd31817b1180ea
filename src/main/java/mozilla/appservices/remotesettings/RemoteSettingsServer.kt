/*
 * Chooses the server a request targets: one of three fixed singletons, or a Custom variant that
 * carries its own URL.
 */
package mozilla.appservices.remotesettings

/**
 * Defines the kind of server to target when making a remote settings request.
 */
sealed class RemoteSettingsServer {
    /**
     * The production server.
     */
    object Prod : RemoteSettingsServer()
    /**
     * The stage server.
     */
    object Stage : RemoteSettingsServer()
    /**
     * The dev server.
     */
    object Dev : RemoteSettingsServer()

    /**
     * As a data class, two Custom values with the same url compare equal.
     */
    data class Custom(val url: kotlin.String) : RemoteSettingsServer() {
        companion object
    }

    companion object
}
