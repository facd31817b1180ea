/*
 * Binds the native remote-settings library through JNA direct mapping. Every native function takes
 * one buffer: the arguments are written into it and the native side writes the call status and the
 * result back into the same memory. Loading the library also registers the telemetry callbacks, so
 * native code can report to Kotlin objects from the first call on.
 */
package mozilla.appservices.remotesettings

import com.sun.jna.Native
import com.sun.jna.Pointer

internal object UniffiLib {
    // Frees native objects whose wrappers became unreachable without destroy.
    val CLEANER = UniffiCleaner()

    init {
        Native.register(UniffiLib::class.java, "remote_settings")
        uniffiCallbackInterfaceRemoteSettingsTelemetry.register(this)
    }

    external fun uniffi_ptr_remote_settings_rustbuffer_alloc(buf: Pointer)
    external fun uniffi_ptr_remote_settings_rustbuffer_free(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_init_callback_vtable_remotesettingstelemetry(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_clone_remotesettingstelemetry(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_free_remotesettingstelemetry(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_method_remotesettingstelemetry_report_uptake(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_constructor_remotesettingsservice_new(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_clone_remotesettingsservice(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_free_remotesettingsservice(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_method_remotesettingsservice_client_url(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_method_remotesettingsservice_make_client(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_method_remotesettingsservice_set_telemetry(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_method_remotesettingsservice_sync(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_method_remotesettingsservice_update_config(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_clone_remotesettingsclient(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_free_remotesettingsclient(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_method_remotesettingsclient_collection_name(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_method_remotesettingsclient_get_attachment(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_method_remotesettingsclient_get_last_modified_timestamp(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_method_remotesettingsclient_get_records(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_method_remotesettingsclient_get_records_map(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_method_remotesettingsclient_reset_storage(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_method_remotesettingsclient_shutdown(buf: Pointer)
    external fun uniffi_ptr_remote_settings_fn_method_remotesettingsclient_sync(buf: Pointer)
}
