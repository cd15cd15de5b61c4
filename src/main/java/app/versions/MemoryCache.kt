package app.versions

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * An in-memory cache bounded by [policy]'s entry count and by the byte weight [weigh] gives each
 * value. The least recently used entries go first when a bound is passed. An entry expires
 * `ttl` after it was written and, when `idleTtl` is set, after that long unread. Time comes from
 * [ticker] in nanoseconds when one is given, else from the system's monotonic clock.
 */
class MemoryCache<K : Any, V : Any>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    private val ticker: (() -> Long)? = null,
    private val weigh: (V) -> Long,
) {
    private class Entry<V>(val value: V, val weight: Long, val written: Long, var read: Long)

    // Access order, so the first entry is the least recently used one.
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)
    private val loading = HashMap<K, Deferred<Result<V>>>()
    private var bytes = 0L

    private fun now(): Long = ticker?.invoke() ?: System.nanoTime()

    /** The live value for [key], or null. */
    fun get(key: K): V? = synchronized(this) { live(key, now())?.value }

    /**
     * The live value for [key], or else what [loader] gives. The loader runs in the cache's scope,
     * once for all the callers that wait for the same key, so a caller that gives up does not
     * cancel it for the others. A failed load is not cached and fails each waiting caller.
     */
    suspend fun get(key: K, loader: suspend () -> V): V {
        val load = synchronized(this) {
            live(key, now())?.let { return it.value }
            // Started lazily by await below, so it cannot finish before it is registered here.
            loading.getOrPut(key) {
                scope.async(start = CoroutineStart.LAZY) {
                    // A failure is kept in the result, so it does not cancel the cache's scope.
                    val result = runCatching { loader() }
                    synchronized(this@MemoryCache) {
                        loading.remove(key)
                        result.onSuccess { put(key, it) }
                    }
                    result
                }
            }
        }
        return load.await().getOrThrow()
    }

    private fun live(key: K, now: Long): Entry<V>? {
        val entry = entries[key] ?: return null
        val idle = policy.idleTtl
        if (now - entry.written >= policy.ttl.toNanos() || (idle != null && now - entry.read >= idle.toNanos())) {
            remove(key)
            return null
        }
        entry.read = now
        return entry
    }

    private fun put(key: K, value: V) {
        remove(key)
        val time = now()
        val entry = Entry(value, weigh(value), time, time)
        entries[key] = entry
        bytes += entry.weight
        val iterator = entries.entries.iterator()
        while (iterator.hasNext() && (entries.size > policy.maxEntries || bytes > policy.maxBytes)) {
            bytes -= iterator.next().value.weight
            iterator.remove()
        }
    }

    private fun remove(key: K) {
        entries.remove(key)?.let { bytes -= it.weight }
    }
}
