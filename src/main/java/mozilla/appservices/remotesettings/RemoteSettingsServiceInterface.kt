/*
 * Declares the operations RemoteSettingsService implements, so callers can depend on or substitute
 * this type.
 */
package mozilla.appservices.remotesettings

public interface RemoteSettingsServiceInterface {
    
    fun `clientUrl`(): String
    
    fun `makeClient`(`collectionName`: String): RemoteSettingsClient
    
    fun `setTelemetry`(`telemetry`: RemoteSettingsTelemetry)
    
    fun `sync`(): List<String>
    
    fun `updateConfig`(`config`: RemoteSettingsConfig)
    
    companion object
}
