package app.versions

import com.altatix.client.libraryupdates.LibraryUpdatesRequest
import com.altatix.libraryupdates.DefaultLibraryUpdatesManager
import com.altatix.libraryupdates.registry.CachedReleases
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The caches as the host registers them: the registry versions with their disk tier, and the advisory caches. */
class CachesTest {
    @TempDir
    lateinit var tempDir: Path

    /** A [CacheRegistry] that records the names it is given. */
    private class Names : CacheRegistry {
        val names = mutableListOf<String>()

        override fun register(name: String, cache: MemoryCache<*, *>) {
            names += name
        }

        override fun registerDisk(cache: DiskCache) {
            names += cache.name
        }
    }

    private val distTags = "https://registry.npmjs.org/-/package/left-pad/dist-tags"

    /** As after a start of the host: new caches over [registry] with the disk tier in [tempDir]; the newest left-pad offered. */
    private fun latestAfterStart(registry: FakeRegistry, caches: CacheRegistry = Names()): String? = runBlocking {
        val releases = CachedReleases(RegistrySourceFactory.createSources(registry, ProcessRunner()), CoroutineScope(SupervisorJob()))
        releases.registerCaches(caches, DiskCacheFactory(tempDir))
        val manifest = "{\n  \"dependencies\": {\n    \"left-pad\": \"^1.0.0\"\n  }\n}\n"
        DefaultLibraryUpdatesManager(releases).fetchLibraryUpdates(LibraryUpdatesRequest("package.json", manifest))
            .updates.singleOrNull()?.latest
    }

    @Test
    fun registryVersionsOutliveARestartOnDiskWithinTheTtl() {
        val caches = Names()
        assertEquals("1.3.0", latestAfterStart(FakeRegistry(mapOf(distTags to """{"latest":"1.3.0"}""")), caches))
        assertEquals(listOf("Library updates · registry versions", "Library updates · registry versions · on disk"), caches.names)

        // The registry now answers nothing: the answer comes back from disk.
        val offline = FakeRegistry(emptyMap())
        assertEquals("1.3.0", latestAfterStart(offline))
        assertEquals(emptyList<String>(), offline.asked)

        // Past the disk TTL (12 h) the entry counts as absent, and the registry is asked again.
        val written = FileTime.from(Instant.now().minus(Duration.ofHours(13)))
        Files.walk(tempDir).use { paths -> paths.filter(Files::isRegularFile).forEach { Files.setLastModifiedTime(it, written) } }
        val newer = FakeRegistry(mapOf(distTags to """{"latest":"1.4.0"}"""))
        assertEquals("1.4.0", latestAfterStart(newer))
        assertEquals(listOf(distTags), newer.asked)
    }

    @Test
    fun advisoryCachesAreReported() {
        val caches = Names()
        DependencyAdvisories(OsvClient(FakeRegistry(emptyMap())), CoroutineScope(SupervisorJob())).reportCaches(caches)
        assertEquals(listOf("Dependency advisories · by package", "Dependency advisories · records"), caches.names)
    }
}
