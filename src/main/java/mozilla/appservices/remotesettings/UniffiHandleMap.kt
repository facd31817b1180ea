/*
 * Holds Kotlin objects that native code refers to by handle. Its handles are odd, so they never
 * collide with the even handles of native objects.
 */
package mozilla.appservices.remotesettings

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(1L)

    fun insert(obj: T): Long = counter.getAndAdd(2L).also { map[it] = obj }

    fun get(handle: Long): T = map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")

    // A second handle to the same object; each is removed on its own.
    fun clone(handle: Long): Long = insert(get(handle))

    fun remove(handle: Long): T = map.remove(handle) ?: throw InternalException("UniffiHandleMap.remove: Invalid handle")
}
