package app.versions

import com.altatix.client.advisories.AdvisoryResponse
import com.altatix.client.advisories.DependencyAdvisoriesRequest
import com.altatix.client.advisories.DependencyAdvisoriesResponse
import com.altatix.client.advisories.LockfileAdvisoriesResponse
import com.altatix.client.advisories.ProjectAdvisoriesResponse
import com.altatix.client.advisories.VulnerablePackageResponse
import com.altatix.libraryupdates.advisory.Advisory
import com.altatix.libraryupdates.installed.InstalledPackage
import com.altatix.libraryupdates.version.WrittenVersion
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reports advisories for the packages pinned by a project's lockfiles. For a single manifest the
 * lockfile is found via [LockfileRouter], the declarations are read via [ParserRegistry]
 * and each declared name is joined to its installed package; advisories come from [AdvisoryFetcher].
 */
class AdvisoryService(
    private val client: AdvisoryFetcher,
    private val projectFiles: () -> ProjectFiles?,
    private val router: LockfileRouter = LockfileRouter(),
    private val resolver: ParserRegistry = ParserRegistry(),
    private val fetchTimeout: Duration = Duration.ofSeconds(15),
    private val scanTimeout: Duration = Duration.ofSeconds(60),
) : DependencyAdvisoriesClient {
    fun isSupported(filename: String): Boolean = resolver.supports(filename)

    override suspend fun fetchDependencyAdvisories(request: DependencyAdvisoriesRequest): DependencyAdvisoriesResponse {
        val empty = DependencyAdvisoriesResponse(manifest = request.file, lockfile = null, resolved = 0, unscanned = true, vulnerable = emptyList())
        if (!isSupported(request.file)) return empty
        val files = projectFiles() ?: return empty
        val manifestDir = ProjectFiles.directoryOf(request.file)
        val lockfilePath =
            withContext(Dispatchers.IO) { router.findLockfile(manifestDir, files) } ?: return empty
        val reader = router.readerFor(lockfilePath) ?: return empty
        val lockfileContent =
            withContext(Dispatchers.IO) { files.readFile(lockfilePath, MAX_LOCKFILE_BYTES) }
                ?: return DependencyAdvisoriesResponse(request.file, lockfile = lockfilePath, resolved = 0, unscanned = true, vulnerable = emptyList())
        // The manifest's directory as seen from the lockfile's directory.
        val lockfileDir = ProjectFiles.directoryOf(lockfilePath)
        // Example: lockfile dir "web" and manifest dir "web/app" give "app". An empty lockfile dir
        // is the project root, so the manifest dir is used unchanged.
        val relativeDir =
            if (lockfileDir.isEmpty()) manifestDir else manifestDir.removePrefix(lockfileDir).removePrefix("/")
        val sites = withContext(Dispatchers.Default) {
            resolver.parseFile(request.file, request.text)
        }
        // Written version per declared package name; the first declaration of a name wins.
        val writtenByName = LinkedHashMap<String, String>()
        for (site in sites) {
            // first() throws if a site lists no packages.
            writtenByName.putIfAbsent(site.packages.first().name, site.written)
        }

        val installed =
            withContext(Dispatchers.Default) { reader.mapInstalledPackages(lockfileContent, relativeDir, writtenByName) }
        // The lockfile is reported even when no declared name matched an installed package.
        if (installed.isEmpty()) return empty.copy(lockfile = lockfilePath)
        // A timed-out or failed fetch still reports the resolved count but lists nothing as
        // vulnerable, and flags the manifest unscanned.
        val byPackage = fetchByPackage(installed.values, fetchTimeout)
            ?: return DependencyAdvisoriesResponse(request.file, lockfile = lockfilePath, resolved = installed.size, unscanned = true, vulnerable = emptyList())

        val index = LineIndex(request.text)
        val vulnerable = sites.mapNotNull { site ->
            val inst = installed[site.packages.first().name] ?: return@mapNotNull null
            val advisories = byPackage[inst] ?: return@mapNotNull null
            val (startLine, startColumn) = index.lineColumn(site.start)
            val (endLine, endColumn) = index.lineColumn(site.end)
            toVulnerableResponse(inst, advisories).copy(
                fixedVersion = suggestFix(site.written, inst, advisories),
                writtenVersion = site.written,
                startLine = startLine,
                startColumn = startColumn,
                endLine = endLine,
                endColumn = endColumn,
            )
        }
        return DependencyAdvisoriesResponse(request.file, lockfile = lockfilePath, resolved = installed.size, unscanned = false, vulnerable = vulnerable)
    }

    override suspend fun fetchProjectAdvisories(): ProjectAdvisoriesResponse {
        val files = projectFiles() ?: return ProjectAdvisoriesResponse(emptyList(), vulnerabilityScanEnabled = true)
        val lockfiles = files.listFiles().filter { router.supports(it) && !PackageFilter.isExcluded(it) }.sorted()
        // Read and parse each lockfile concurrently; every read is capped at MAX_LOCKFILE_BYTES.
        val scanned = coroutineScope {
            lockfiles.map { name ->
                async {
                    val content = withContext(Dispatchers.IO) { files.readFile(name, MAX_LOCKFILE_BYTES) }
                    val installed = content?.let {
                        // The !! throws if router.readerFor returns null for a name that passed
                        // router.supports.
                        withContext(Dispatchers.Default) { router.readerFor(name)!!.listInstalledPackages(it) }
                    }
                    // An unreadable lockfile stays in the result with zero packages instead of
                    // being dropped.
                    name to (installed ?: emptyList())
                }
            }.awaitAll()
        }
        // distinct makes a package pinned by several lockfiles get looked up once.
        val allInstalled = scanned.flatMap { it.second }.distinct()
        // With nothing to look up there is no fetch; the empty map leaves every lockfile without
        // vulnerable packages.
        val byPackage = if (allInstalled.isEmpty()) emptyMap() else fetchByPackage(allInstalled, scanTimeout)
        // When byPackage is null, every lockfile still reports its installed count but lists no
        // vulnerable packages.
        val lockfileResults = scanned.map { (name, installed) ->
            val vulnerable = installed
                .mapNotNull { byPackage?.get(it)?.let { advisories -> toVulnerableResponse(it, advisories) } }
                .sortedWith(Comparator.comparingInt<VulnerablePackageResponse> { worstSeverityRank(it) }
                    .thenBy { it.name }.thenBy { it.version })
            LockfileAdvisoriesResponse(name, router.readerFor(name)!!.manager, installed.size, vulnerable)
        }.sortedWith(
            Comparator.comparingInt<LockfileAdvisoriesResponse> { it.vulnerable.size }.reversed()
                .thenBy { it.lockfile },
        )
        // This is false only when the fetch timed out or failed. A project with no installed
        // packages keeps the empty map and reports true.
        return ProjectAdvisoriesResponse(lockfileResults, vulnerabilityScanEnabled = byPackage != null)
    }

    /**
     * Fetches advisories for [packages], bounded by [timeout]. Returns the per-package map, or `null`
     * when the fetch timed out or failed.
     */
    private suspend fun fetchByPackage(
        packages: Collection<InstalledPackage>,
        timeout: Duration,
    ): Map<InstalledPackage, List<Advisory>>? =
        withTimeoutOrNull(timeout.toMillis()) { runCatching { client.fetchAdvisories(packages) } }?.getOrNull()

    private fun toVulnerableResponse(pkg: InstalledPackage, advisories: List<Advisory>): VulnerablePackageResponse =
        VulnerablePackageResponse(
            name = pkg.id.name,
            version = pkg.version,
            advisories = advisories.sortedWith(Advisory.WORST_FIRST).map { a ->
                AdvisoryResponse(
                    id = a.id,
                    summary = a.summary,
                    severity = a.severity?.id,
                    aliases = a.aliases,
                    fixed = a.fixedAbove(pkg),
                    url = a.page,
                )
            },
        )

    private companion object {
        // 64 MiB.
        private const val MAX_LOCKFILE_BYTES = 64L * 1024 * 1024

        private val severityOrder: List<String> = listOf("critical", "high", "moderate", "low")

        private fun worstSeverityRank(response: VulnerablePackageResponse): Int =
            response.advisories.minOfOrNull { ar ->
                val rank = ar.severity?.let { severityOrder.indexOf(it) } ?: -1
                // A missing or unrecognised severity ranks after "low", and a package with no
                // advisories does too. Lower ranks sort first, so critical comes first.
                if (rank >= 0) rank else severityOrder.size
            } ?: severityOrder.size

        /**
         * Suggests [written] with its operator kept and the highest fixed version over all advisories;
         * null when an advisory has no fix or the suggestion equals [written].
         */
        fun suggestFix(written: String, installed: InstalledPackage, advisories: List<Advisory>): String? {
            // The return inside map leaves suggestFix itself, so a single advisory without a fix
            // above the installed version drops the whole suggestion.
            val fixes = advisories.map { it.fixedAbove(installed) ?: return null }
            val comparator = VersionComparator.forEcosystem(installed.id.ecosystem)
            // This is null only when advisories is empty.
            val newestNumeric = fixes.maxWithOrNull { a, b -> comparator.compare(a, b) } ?: return null
            val parsed = WrittenVersion.parse(written) ?: return null
            // Example: if the written version parses with operator "^" and the fixes are "1.2.5"
            // and "1.3.1", the candidate is "^1.3.1". An identical result returns null.
            val candidate = "${parsed.operator}$newestNumeric"
            return if (candidate != written) candidate else null
        }
    }
}
