package app.versions

/** Where the caches are listed; the host implements it. */
interface CacheRegistry {
    fun register(name: String, cache: MemoryCache<*, *>)

    fun registerDisk(cache: DiskCache)
}
