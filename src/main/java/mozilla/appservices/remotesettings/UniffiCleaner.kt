/*
 * Runs an object's clean-up action once, either when clean() is called or after the object becomes
 * unreachable. Backed by java.lang.ref.Cleaner.
 */
package mozilla.appservices.remotesettings

import java.lang.ref.Cleaner

class UniffiCleaner {
    private val cleaner = Cleaner.create()

    fun interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): Cleanable = Cleanable(cleaner.register(value, cleanUpTask)::clean)
}
