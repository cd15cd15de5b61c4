/*
 * Answers a library-updates request by parsing the request text into sites, fetching releases once
 * per distinct package across those sites, and turning each site whose packages all got releases
 * into an update entry with line and column positions. Fetches run concurrently, share one
 * semaphore that caps how many run at once, and each has its own timeout. A site naming several
 * packages is judged on the versions those packages share.
 */
package com.altatix.libraryupdates

import app.versions.LibraryUpdatesClient
import app.versions.LineIndex
import app.versions.ParserRegistry
import app.versions.ReleaseFetcher
import app.versions.UpgradeFinder
import com.altatix.client.libraryupdates.LibraryUpdateResponse
import com.altatix.client.libraryupdates.LibraryUpdatesRequest
import com.altatix.client.libraryupdates.LibraryUpdatesResponse
import com.altatix.libraryupdates.version.WrittenVersion
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class DefaultLibraryUpdatesManager(
    private val lookup: ReleaseFetcher,
    private val readers: ParserRegistry = ParserRegistry(),
    private val parallelism: Int = 8,
    private val timeout: Duration = Duration.ofSeconds(8)
) : LibraryUpdatesClient {
    override suspend fun fetchLibraryUpdates(request: LibraryUpdatesRequest): LibraryUpdatesResponse {
        // Parsing runs on the Default dispatcher; sites whose written text does not parse as a
        // WrittenVersion are dropped here, so their packages are neither fetched nor counted.
        val sites = withContext(Dispatchers.Default) { readers.parseFile(request.file, request.text) }
            .filter { WrittenVersion.parse(it.written) != null }
        // A package used by several sites is fetched once, and this list's size is the checked
        // count.
        val allPackages = sites.flatMap { it.packages }.distinct()

        val throttle = Semaphore(parallelism)
        val found = coroutineScope {
            allPackages.map { pkg ->
                async {
                    // The timeout also covers the wait for a permit, so with slow lookups a
                    // package queued behind eight others can time out before its fetch starts.
                    val result = withTimeoutOrNull(timeout.toMillis()) {
                        // runCatching keeps a throwing lookup as a failed result instead of
                        // letting it fail the whole coroutineScope.
                        throttle.withPermit { runCatching { lookup.fetchReleases(pkg) } }
                    }
                    // A timeout or a failed lookup counts as unanswered; an answer without releases as unknown.
                    val looked: Looked = when {
                        result == null || result.isFailure -> Looked.Unanswered
                        else -> result.getOrNull()?.let { Looked.Found(it) } ?: Looked.Unknown
                    }
                    pkg to looked
                }
            }.awaitAll().toMap()
        }
        val positions = LineIndex(request.text)
        val updates = sites.mapNotNull { site ->
            val looked = site.packages.map { found[it] }
            // One unknown, unanswered or absent package drops the whole site, since its shared
            // versions cannot be worked out.
            if (looked.any { it !is Looked.Found }) {
                return@mapNotNull null
            }
            val releases = mergeReleases(looked.map { (it as Looked.Found).releases })
            // The ecosystem and lookup page come from the first package only.
            val ecosystem: PackageEcosystem = site.packages.first().ecosystem
            // A null upgrade drops the site.
            val upgrade = UpgradeFinder.findUpgrade(site, ecosystem, releases) ?: return@mapNotNull null
            // Both upgrade ends are converted to line and column through the index built over
            // request.text.
            val (fromLine, fromColumn) = positions.lineColumn(upgrade.from)
            val (toLine, toColumn) = positions.lineColumn(upgrade.to)
            LibraryUpdateResponse(
                site = site.label,
                ecosystemId = ecosystem.id,
                ecosystem = ecosystem.label,
                lookup = ecosystem.page(site.packages.first().name),
                packages = site.packages.map { it.name },
                written = upgrade.current,
                latest = upgrade.newest,
                compatible = upgrade.compatible,
                major = upgrade.major,
                fromLine = fromLine,
                fromColumn = fromColumn,
                toLine = toLine,
                toColumn = toColumn,
            )
        }

        return LibraryUpdatesResponse(
            file = request.file,
            updates = updates,
            checked = allPackages.size,
            unanswered = found.values.count { it == Looked.Unanswered },
        )
    }

    // One package keeps its own releases; several keep only the versions they all share,
    // in the first one's order. If any of them has no versions, only a latest that all agree on is kept.
    private fun mergeReleases(releases: List<Releases>): Releases {
        if (releases.size == 1) return releases.single()
        val sets = releases.filter { it.versions.isNotEmpty() }
        if (sets.size != releases.size) return Releases(emptyList(), latest = releases.mapNotNull { it.latest }.distinct().singleOrNull())
        // For versions [1.0, 1.1, 2.0] and [1.1, 2.0, 3.0], shared is {1.1, 2.0}, and the result
        // keeps the first list's order: [1.1, 2.0].
        val shared = sets.drop(1).fold(sets.first().versions.toSet()) { acc, rs -> acc intersect rs.versions.toSet() }
        return Releases(versions = sets.first().versions.filter { it in shared })
    }

    /**
     * Found, Unknown and Unanswered separate an answer, an answer with no releases, and a failure
     * or timeout.
     */
    private sealed interface Looked {
        data class Found(val releases: Releases) : Looked
        data object Unknown : Looked
        data object Unanswered : Looked
    }
}
