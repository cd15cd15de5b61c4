package com.altatix.libraryupdates.registry

import com.altatix.cache.DiskPolicy
import com.altatix.cache.MemoryPolicy
import com.altatix.client.Json
import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.Releases
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import app.versions.CacheRegistry
import app.versions.DiskCache
import app.versions.DiskCacheFactory
import app.versions.EcosystemReleaseSource
import app.versions.JsonLists
import app.versions.MemoryCache
import app.versions.ReleaseFetcher
import tools.jackson.databind.JsonNode

/**
 * Cache of registry releases per artifact, held in memory and optionally backed by a disk tier.
 *
 * The underlying mechanics (entry bounds, expiry, loading) come from [MemoryCache]; this class
 * does not reimplement them.
 *
 * Answers without a release set (no source for the ecosystem, or the registry does not know the
 * artifact) are cached as well, so the same coordinate is not asked again until it expires.
 */
class CachedReleases(
    sources: List<EcosystemReleaseSource>,
    scope: CoroutineScope,
    ticker: (() -> Long)? = null,
) : ReleaseFetcher {

    /**
     * When two sources share an ecosystem, the later one in the list wins.
     */
    private val sourcesByEcosystem: Map<PackageEcosystem, EcosystemReleaseSource> =
        sources.associateBy { it.ecosystem }

    private val cache = MemoryCache<PackageId, Answer>(
        scope = scope,
        policy = memoryPolicy,
        ticker = ticker,
        // Byte footprint of one entry: the release set's weight, or a small floor for an unknown artifact.
        weigh = { answer -> answer.releases?.weight() ?: 64L },
    )

    /** Optional read-through disk tier. `null` (the default) keeps the cache memory-only. */
    private val diskCache = AtomicReference<DiskCache?>(null)

    override suspend fun fetchReleases(artifactId: PackageId): Releases? =
        cache.get(artifactId) { readFromDisk(artifactId) ?: loadReleases(artifactId) }.releases

    /** Plugs in a read-through disk tier. */
    fun setDiskCache(disk: DiskCache) {
        diskCache.set(disk)
    }

    /**
     * Registers this cache with a [CacheRegistry]. When [diskCacheFactory] yields a disk tier,
     * it is plugged in via [setDiskCache] and registered as well.
     */
    fun registerCaches(registry: CacheRegistry, diskCacheFactory: DiskCacheFactory?) {
        registry.register("Library updates \u00b7 registry versions", cache)
        if (diskCacheFactory != null) {
            val disk = diskCacheFactory.open(
                "Library updates \u00b7 registry versions \u00b7 on disk",
                1,
                DiskPolicy(ttl = diskTtl),
            )
            // When the factory yields no tier, the cache stays memory-only.
            if (disk != null) {
                setDiskCache(disk)
                registry.registerDisk(disk)
            }
        }
    }

    private suspend fun readFromDisk(artifactId: PackageId): Answer? {
        // The tier can be plugged in after construction, so it is read on every load. Entries
        // loaded earlier are not written to it.
        val disk = diskCache.get() ?: return null
        // Disk I/O runs on the IO dispatcher and is interrupted if the caller is cancelled.
        val bytes = runInterruptible(Dispatchers.IO) {
            disk.read(artifactId.ecosystem.id, artifactId.name)
        } ?: return null
        // A disk entry that fails to parse counts as a miss, so the answer is fetched from the
        // registry again and the entry is rewritten.
        return runCatching { deserialize(bytes) }.getOrNull()
    }

    private suspend fun loadReleases(artifactId: PackageId): Answer {
        // With no source for the ecosystem, the null answer is cached in memory only and never
        // written to disk.
        val source = sourcesByEcosystem[artifactId.ecosystem] ?: return Answer(null)
        val fetched = source.fetchEcosystemReleases(artifactId.name)
        val answer = Answer(fetched)
        val disk = diskCache.get()
        if (disk != null) {
            runInterruptible(Dispatchers.IO) {
                disk.write(artifactId.ecosystem.id, artifactId.name, serialize(answer))
            }
        }
        return answer
    }

    /** The JSON form of an answer as stored in the disk tier. */
    private fun serialize(answer: Answer): ByteArray {
        val node = Json.mapper.createObjectNode()
        // "known" is always written, so an artifact with zero versions stays distinct from one no
        // registry knows.
        node.put("known", answer.releases != null)
        answer.releases?.let { releases ->
            val versions = node.putArray("versions")
            for (version in releases.versions) {
                versions.add(version)
            }
            releases.latest?.let { node.put("latest", it) }
        }
        return Json.mapper.writeValueAsBytes(node)
    }

    private fun deserialize(bytes: ByteArray): Answer {
        val node = Json.mapper.readTree(bytes)
        // A missing or non-boolean "known" field reads as false and yields an unknown-artifact
        // answer rather than an empty release set.
        if (!node.path("known").asBoolean(false)) return Answer(null)
        val versions = JsonLists.mapArray(node.path("versions")) { it.asString() }
        val latestNode = node.get("latest")
        // A "latest" that is not a string is dropped.
        val latest = if (latestNode != null && latestNode.isString) latestNode.asString() else null
        return Answer(Releases(versions = versions, latest = latest))
    }

    /** Cached entry: `releases == null` means no registry knows the artifact. */
    private data class Answer(val releases: Releases?)

    companion object {
        /** Expiry of entries in the disk tier. */
        private val diskTtl: Duration = Duration.ofHours(12)

        /** Bounds for the in-memory tier; [Releases.weight] is what [memoryPolicy].maxBytes weighs. */
        private val memoryPolicy: MemoryPolicy = MemoryPolicy(
            maxEntries = 10_000,
            ttl = Duration.ofMinutes(30),
            idleTtl = Duration.ofHours(1),
            maxBytes = 8L * 1024 * 1024,
        )
    }
}
