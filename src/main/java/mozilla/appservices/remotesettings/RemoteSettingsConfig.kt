/*
 * Configures a RemoteSettingsService: the server to talk to (null means Prod) and the application
 * context that server-side filters match against.
 */
package mozilla.appservices.remotesettings

data class RemoteSettingsConfig(
    var server: RemoteSettingsServer? = null,
    var appContext: RemoteSettingsContext? = null,
) {
    companion object
}
