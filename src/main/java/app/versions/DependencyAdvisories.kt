package app.versions

import com.altatix.cache.MemoryPolicy
import com.altatix.libraryupdates.advisory.Advisory
import com.altatix.libraryupdates.installed.InstalledPackage
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Turns a set of installed packages into the advisories that affect them, and backs that with caching.
 *
 * Two caches are kept: one maps each package to the advisory ids that name it, the other holds the
 * full record of each advisory by id.
 */
class DependencyAdvisories(
    private val database: OsvClient,
    scope: CoroutineScope,
    timeSource: (() -> Long)? = null,
) : AdvisoryFetcher {

    /** Which advisory ids name each package. */
    private val packageCache = MemoryCache<InstalledPackage, List<String>>(
        scope = scope,
        policy = packageCachePolicy,
        ticker = timeSource,
        weigh = { ids -> STRING_LIST_HEADER + ids.sumOf { CHAR_LIST_HEADER + CHAR_SIZE * it.length } },
    )

    /** Full records by id, shared across packages. */
    private val advisoryCache = MemoryCache<String, Advisory>(
        scope = scope,
        policy = advisoryCachePolicy,
        ticker = timeSource,
        weigh = { advisory -> estimateSize(advisory) },
    )

    /**
     * Returns only packages that at least one advisory names, each list sorted worst first. A
     * record that cannot be fetched appears as an advisory built from its id alone.
     */
    override suspend fun fetchAdvisories(
        packages: Collection<InstalledPackage>,
    ): Map<InstalledPackage, List<Advisory>> {
        // Deduplicate so a package listed twice is queried and cached once.
        val requested = packages.distinct()

        val uncached = requested.filter { packageCache.get(it) == null }
        // When every package is cached, the database is not called at all.
        val queried = if (uncached.isEmpty()) emptyMap() else database.queryVulnerabilities(uncached)

        // Resolve every package to its ids, from the cache or else from the fresh query. Packages
        // absent from `queried` get no ids.
        val idsByPackage = requested.associateWith { installed ->
            packageCache.get(installed)
                ?: queried[installed].orEmpty().also { ids -> packageCache.get(installed) { ids } }
        }

        val advisories: Map<String, Advisory> = coroutineScope {
            val gate = Semaphore(ADVISORY_FETCH_CONCURRENCY)
            // An advisory shared by several packages is loaded once.
            idsByPackage.values.flatten().distinct()
                .map { id -> async { id to loadAdvisory(id, gate) } }
                .awaitAll()
                .toMap()
        }

        // Every id was loaded above, so getValue cannot miss. Packages with no ids are dropped
        // here.
        return idsByPackage.filterValues { ids -> ids.isNotEmpty() }
            .mapValues { (_, ids) ->
                ids.map(advisories::getValue).sortedWith(Advisory.WORST_FIRST)
            }
    }

    private suspend fun loadAdvisory(id: String, gate: Semaphore): Advisory {
        return try {
            // The permit is held for the whole cache load, so at most ADVISORY_FETCH_CONCURRENCY
            // database fetches run at once.
            gate.withPermit {
                advisoryCache.get(id) {
                    database.fetchAdvisory(id)
                        ?: throw RegistryException("The advisory database has no record of $id")
                }
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate; the generic catch below would otherwise turn it into a
            // fallback advisory and keep the coroutine running.
            throw e
        } catch (e: Exception) {
            // Fall back to an advisory known only by its id.
            Advisory.fromId(id)
        }
    }

    fun reportCaches(registry: CacheRegistry) {
        registry.register("Dependency advisories · by package", packageCache)
        registry.register("Dependency advisories · records", advisoryCache)
    }

    /** A rough memory footprint of an advisory, used as its cache weight. */
    private fun estimateSize(advisory: Advisory): Long {
        val strings = advisory.id.length +
            (advisory.summary?.length ?: 0) +
            advisory.aliases.sumOf { it.length } +
            advisory.fixes.entries.sumOf { (packageId, fixes) -> packageId.name.length + fixes.sumOf { it.length } }
        // For example, an id of 10 chars and a summary of 50 give 60 chars, so the weight is 128 +
        // 2 * 60 = 248.
        return ADVISORY_HEADER + CHAR_SIZE * strings
    }

    companion object {
        private val packageTtl: Duration = Duration.ofHours(6)
        private val advisoryTtl: Duration = Duration.ofHours(24)

        private val packageCachePolicy = MemoryPolicy(
            maxEntries = 100_000,
            ttl = packageTtl,
            maxBytes = 4L * 1024 * 1024,
        )

        private val advisoryCachePolicy = MemoryPolicy(
            maxEntries = 10_000,
            ttl = advisoryTtl,
            maxBytes = 4L * 1024 * 1024,
        )

        private const val ADVISORY_FETCH_CONCURRENCY = 8

        private const val STRING_LIST_HEADER = 48L
        private const val CHAR_LIST_HEADER = 40L
        private const val ADVISORY_HEADER = 128L
        private const val CHAR_SIZE = 2L
    }
}
