/*
 * The host's part, as an editor plays it: creates the library's classes as the program joins them,
 * runs the jobs on one manifest of a project folder and prints the answers as one JSON object.
 * Usage: <project folder> <manifest path inside it>. With REGISTRY_MIRROR set (a base URL such as
 * http://127.0.0.1:8787), every registry and OSV request goes there instead.
 */
package example

import app.versions.AdvisoryService
import app.versions.CacheRegistry
import app.versions.DependencyAdvisories
import app.versions.DiskCache
import app.versions.DiskCacheFactory
import app.versions.HttpRegistryClient
import app.versions.MemoryCache
import app.versions.OsvClient
import app.versions.PrefixedRegistryClient
import app.versions.ProcessRunner
import app.versions.ProjectFiles
import app.versions.RegistrySourceFactory
import com.altatix.client.Json
import com.altatix.client.advisories.DependencyAdvisoriesRequest
import com.altatix.client.libraryupdates.LibraryUpdatesRequest
import com.altatix.libraryupdates.DefaultLibraryUpdatesManager
import com.altatix.libraryupdates.registry.CachedReleases
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** Lists the caches the way a host's cache view would, on standard error so the JSON stays clean. */
private object PrintedCaches : CacheRegistry {
    override fun register(name: String, cache: MemoryCache<*, *>) = System.err.println("cache: $name")

    override fun registerDisk(cache: DiskCache) = System.err.println("cache: ${cache.name}")
}

fun main(args: Array<String>) {
    val folder = Path.of(args[0])
    val manifest = args[1]
    val mirror = System.getenv("REGISTRY_MIRROR")?.takeIf { it.isNotBlank() }
    val http = HttpRegistryClient()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val releases = CachedReleases(
        RegistrySourceFactory.createSources(if (mirror != null) PrefixedRegistryClient(mirror, http) else http, ProcessRunner()),
        scope,
    )
    releases.registerCaches(PrintedCaches, DiskCacheFactory(Path.of(System.getProperty("user.home"), ".cache", "library-updates")))
    val updates = DefaultLibraryUpdatesManager(releases)

    // OSV's URL is moved onto the mirror the way PrefixedRegistryClient moves every registry URL.
    val osv = if (mirror != null) OsvClient(http, "${mirror.trimEnd('/')}/api.osv.dev") else OsvClient(http)
    val advisories = DependencyAdvisories(osv, scope)
    advisories.reportCaches(PrintedCaches)
    val service = AdvisoryService(advisories, { ProjectFiles(folder) })

    val text = Files.readString(folder.resolve(manifest))
    val answers = runBlocking {
        mapOf(
            "updates" to updates.fetchLibraryUpdates(LibraryUpdatesRequest(manifest, text)),
            "advisories" to service.fetchDependencyAdvisories(DependencyAdvisoriesRequest(manifest, text)),
            "project" to service.fetchProjectAdvisories(),
        )
    }
    println(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(answers))
    scope.cancel()
}
