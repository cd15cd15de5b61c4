/*
 * Checks four pieces against hand-built input: the memory cache driven by a clock the test sets,
 * the updates manager fed by a stub release fetcher, the yarn.lock parser, and the OSV client
 * answering through a fake registry whose replies record each request. The cache and manager tests
 * run inside runBlocking. The cache also runs its loads in that scope, so a load only moves
 * forward while the test is suspended. Expected values are worked from each test's inputs, such as
 * 0-based positions in a generated pom or query counts per batch.
 */
package app.versions

import com.altatix.cache.MemoryPolicy
import com.altatix.client.Json
import com.altatix.client.libraryupdates.LibraryUpdatesRequest
import com.altatix.client.libraryupdates.LibraryUpdatesResponse
import com.altatix.libraryupdates.DefaultLibraryUpdatesManager
import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.Releases
import com.altatix.libraryupdates.advisory.Severity
import com.altatix.libraryupdates.installed.InstalledPackage
import com.altatix.libraryupdates.installed.YarnLockfile
import com.altatix.libraryupdates.registry.RegistryAnswer
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The memory cache's bounds, the manager's lookup rules, the yarn.lock reader and the OSV client. */
class CacheAndLookupRulesTest {

    @Nested
    inner class Cache {
        /**
         * Fake clock in nanoseconds; the cache reads it through its ticker at every put and
         * lookup, so a test moves time just by assigning it.
         */
        private var nanos = 0L
        private val second = 1_000_000_000L

        /**
         * Every cache here has a 10-second ttl and weighs a value by its string length, so "aaaa"
         * weighs 4 bytes against maxBytes.
         */
        private fun cache(scope: CoroutineScope, maxEntries: Int = 10, maxBytes: Long = 1000, idle: Duration? = null) =
            MemoryCache<String, String>(scope, MemoryPolicy(maxEntries, Duration.ofSeconds(10), idle, maxBytes), { nanos }) { it.length.toLong() }

        @Test
        fun leastRecentlyUsedGoesPastMaxEntries() = runBlocking {
            val cache = cache(this, maxEntries = 2)
            cache.get("a") { "A" }
            cache.get("b") { "B" }
            // Reading a moves it behind b in access order, so when c makes three entries against a
            // limit of two, b is the least recently used one and is dropped.
            cache.get("a")
            cache.get("c") { "C" }
            assertEquals(listOf("A", null, "C"), listOf(cache.get("a"), cache.get("b"), cache.get("c")))
        }

        @Test
        fun leastRecentlyUsedGoesPastMaxBytes() = runBlocking {
            // Three 4-byte values weigh 12 against a limit of 10; dropping the oldest, a, brings
            // the total back to 8, so b and c stay.
            val cache = cache(this, maxBytes = 10)
            cache.get("a") { "aaaa" }
            cache.get("b") { "bbbb" }
            cache.get("c") { "cccc" }
            assertEquals(listOf(null, "bbbb", "cccc"), listOf(cache.get("a"), cache.get("b"), cache.get("c")))
        }

        @Test
        fun readsDoNotExtendTheTtl() = runBlocking {
            val cache = cache(this)
            cache.get("a") { "A" }
            nanos = 9 * second
            assertEquals("A", cache.get("a"))
            // At exactly 10 seconds the entry is gone because expiry compares the age with >=; the
            // read at 9 seconds left the written time at 0.
            nanos = 10 * second
            assertNull(cache.get("a"))
        }

        @Test
        fun idleTtlCountsFromTheLastRead() = runBlocking {
            // Each read restarts the 3-second idle clock: 2 seconds after writing, then 2 seconds
            // after that read, then at 7 seconds it is 3 since the read at 4, which expires the
            // entry well before the 10-second ttl.
            val cache = cache(this, idle = Duration.ofSeconds(3))
            cache.get("a") { "A" }
            nanos = 2 * second
            assertEquals("A", cache.get("a"))
            nanos = 4 * second
            assertEquals("A", cache.get("a"))
            nanos = 7 * second
            assertNull(cache.get("a"))
        }

        @Test
        fun concurrentCallersShareOneLoad() = runBlocking {
            val cache = cache(this)
            val gate = CompletableDeferred<Unit>()
            var loads = 0
            // The first caller registers the lazy load and starts it by awaiting; the loader
            // counts and then waits on the gate, while the yields let the other two callers find
            // the same pending load, so all three receive v1 and loads stays at 1.
            val callers = List(3) { async { cache.get("k") { loads++; gate.await(); "v$loads" } } }
            repeat(3) { yield() }
            gate.complete(Unit)
            assertEquals(listOf("v1", "v1", "v1"), callers.awaitAll())
            assertEquals(1, loads)
        }

        @Test
        fun failedLoadIsNotCached() = runBlocking {
            val cache = cache(this)
            // The loader's IllegalStateException reaches the caller through the kept result, and
            // since only a success is stored, the next get runs its own loader.
            assertThrows<IllegalStateException> { cache.get("k") { error("down") } }
            assertEquals("up", cache.get("k") { "up" })
        }
    }

    @Nested
    inner class Manager {
        /** A pom whose [artifacts] (group `g`) all write [version]; property `v` is 1.0. */
        private fun pom(vararg artifacts: String, version: String = "\${v}") = "<project>\n  <properties>\n    <v>1.0</v>\n  </properties>\n  <dependencies>\n" +
            artifacts.joinToString("") { "    <dependency><groupId>g</groupId><artifactId>$it</artifactId><version>$version</version></dependency>\n" } +
            "  </dependencies>\n</project>\n"

        private fun check(text: String, timeout: Duration = Duration.ofSeconds(8), answer: suspend (String) -> Releases?): LibraryUpdatesResponse =
            runBlocking {
                val fetcher = object : ReleaseFetcher {
                    override suspend fun fetchReleases(packageId: PackageId) = answer(packageId.name.substringAfter(':'))
                }
                DefaultLibraryUpdatesManager(fetcher, timeout = timeout).fetchLibraryUpdates(LibraryUpdatesRequest("pom.xml", text))
            }

        private fun LibraryUpdatesResponse.described() = updates.map { "${it.site} ${it.packages} ${it.written}->${it.latest} @${it.fromLine}:${it.fromColumn}" }

        /**
         * Column 7 is where 1.0 starts, after four spaces and <v>. Of the two lists, 1.1 is the
         * highest version both hold, 2.0 being a's alone and 1.2 b's alone, so the shared property
         * is expected to move to 1.1.
         */
        @Test
        fun sharedPropertyMovesOnlyToVersionsAllArtifactsHave() {
            val found = check(pom("a", "b")) {
                if (it == "a") Releases(listOf("1.0", "1.1", "2.0")) else Releases(listOf("1.0", "1.1", "1.2"))
            }
            assertEquals(listOf("v [g:a, g:b] 1.0->1.1 @2:7"), found.described())
        }

        @Test
        fun answersWithOnlyALatestKeepTheOneTheyAgreeOn() {
            // Here b gives an empty list and only 2.0 as its second argument, a version a's list
            // also has, so 2.0 is expected; when both give only second arguments that differ, 2.0
            // against 2.1, no update is expected.
            val agreed = check(pom("a", "b")) { if (it == "a") Releases(listOf("1.0", "2.0")) else Releases(emptyList(), "2.0") }
            assertEquals(listOf("v [g:a, g:b] 1.0->2.0 @2:7"), agreed.described())
            val split = check(pom("a", "b")) { Releases(emptyList(), if (it == "a") "2.0" else "2.1") }
            assertEquals(emptyList<String>(), split.described())
        }

        @Test
        fun failedOrSlowLookupsAreUnansweredAndUnknownOnesAreNot() {
            val found = check(pom("fails", "hangs", "unknown", "ok", version = "1.0"), timeout = Duration.ofMillis(200)) {
                when (it) {
                    "fails" -> error("registry down")
                    "hangs" -> awaitCancellation()
                    "unknown" -> null
                    else -> Releases(listOf("1.0", "1.1"))
                }
            }
            assertEquals(listOf("g:ok [g:ok] 1.0->1.1 @8:72"), found.described())
            assertEquals(4 to 2, found.checked to found.unanswered)
        }
    }

    @Nested
    inner class Yarn {
        @Test
        fun malformedInputGivesNull() {
            // Each input breaks the format one way: a three-space indent, a key line without its
            // colon, and a quoted value that never closes.
            assertNull(YarnLockfile.parse("a@1:\n   version \"1\"\n"))
            assertNull(YarnLockfile.parse("a@1\n  version \"1\"\n"))
            assertNull(YarnLockfile.parse("a@1:\n  version \"1.0"))
        }

        @Test
        fun classicEntryWithSeveralKeys() {
            // A key line naming two quoted keys is expected to map both keys to the same entry,
            // with the nested dependencies block as an inner map; the header comment and blank
            // lines give no entries.
            val text = "# yarn lockfile v1\n\n\n\"@babel/code@^7.0.0\", \"@babel/code@^7.10.4\":\n  dependencies:\n" +
                "    \"@babel/hl\" \"^7.10.4\"\n  version \"7.10.4\"\n\nlodash@^4.17.0:\n  version \"4.17.21\"\n"
            val entry = mapOf("dependencies" to mapOf("@babel/hl" to "^7.10.4"), "version" to "7.10.4")
            val expected = mapOf("@babel/code@^7.0.0" to entry, "@babel/code@^7.10.4" to entry, "lodash@^4.17.0" to mapOf("version" to "4.17.21"))
            assertEquals(expected, YarnLockfile.parse(text))
        }
    }

    @Nested
    inner class Osv {
        private val base = "https://osv.test"
        private fun npm(name: String) = InstalledPackage.create(PackageEcosystem.NPM, name, "1.0.0")!!
        /**
         * Builds a vulns array of objects holding only an id, such as [{"id":"A"}].
         */
        private fun vulns(vararg ids: String) = ids.joinToString(",", "[", "]") { """{"id":"$it"}""" }

        /** One result per query, each naming the queried package, optionally one short. */
        private fun batchAnswers(bodies: MutableList<String>, missing: Int = 0) = { _: String, body: String ->
            bodies += body
            val names = Json.mapper.readTree(body).path("queries").toList().map { it.path("package").path("name").asString() }
            RegistryAnswer(200, names.drop(missing).joinToString(",", """{"results":[""", "]}") { """{"vulns":${vulns("OSV-$it")}}""" })
        }

        @Test
        fun batchesOfAThousandMatchedByPosition() = runBlocking {
            val bodies = mutableListOf<String>()
            val packages = List(1001) { npm("p$it") }
            val found = OsvClient(FakeRegistry(emptyMap(), batchAnswers(bodies)), base).queryVulnerabilities(packages)
            // 1001 packages are expected to go out as one batch of 1000 and one of 1; p1000 is the
            // first query of the second batch yet still gets OSV-p1000, so results are paired with
            // queries by position within each batch.
            assertEquals(listOf(1000, 1), bodies.map { Json.mapper.readTree(it).path("queries").size() })
            assertEquals(1001, found.size)
            assertEquals(listOf("OSV-p0", "OSV-p1000"), listOf(found[packages[0]]!!.single(), found[packages[1000]]!!.single()))
        }

        @Test
        fun resultCountMismatchFails() {
            val client = OsvClient(FakeRegistry(emptyMap(), batchAnswers(mutableListOf(), missing = 1)), base)
            // Two queries get one result back, since batchAnswers drops the first name, and the
            // client is expected to throw rather than pair them up.
            assertThrows<RegistryException> { runBlocking { client.queryVulnerabilities(listOf(npm("a"), npm("b"))) } }
        }

        @Test
        fun pagesAreFollowedAndIdsMergedDistinct() = runBlocking {
            val pages = mutableListOf<String>()
            val registry = FakeRegistry(emptyMap()) { url, body ->
                val token = Json.mapper.readTree(body).path("page_token").asString()
                pages += "${url.removePrefix(base)} $token"
                RegistryAnswer(200, when {
                    // The batch result carries next_page_token t1, after which the client is
                    // expected to ask /v1/query with t1, then with t2, and stop when an answer has
                    // no token; B comes back twice but is kept once.
                    url.endsWith("querybatch") -> """{"results":[{"vulns":${vulns("A", "B")},"next_page_token":"t1"}]}"""
                    token == "t1" -> """{"vulns":${vulns("B", "C")},"next_page_token":"t2"}"""
                    else -> """{"vulns":${vulns("D")}}"""
                })
            }
            val found = OsvClient(registry, base).queryVulnerabilities(listOf(npm("a")))
            assertEquals(mapOf(npm("a") to listOf("A", "B", "C", "D")), found)
            assertEquals(listOf("/v1/querybatch ", "/v1/query t1", "/v1/query t2"), pages)
        }

        @Test
        fun ecosystemsWithoutAnOsvNameAreDropped() = runBlocking {
            val bodies = mutableListOf<String>()
            val plugin = InstalledPackage.create(PackageEcosystem.GRADLE_PLUGIN, "org.x.plugin", "1.0")!!
            val found = OsvClient(FakeRegistry(emptyMap(), batchAnswers(bodies)), base).queryVulnerabilities(listOf(plugin, npm("a")))
            assertEquals(setOf(npm("a")), found.keys)
            // The gradle plugin gets no query at all, so the single body holds only the npm
            // package, with its name, ecosystem and version.
            assertEquals("""[{"package":{"name":"a","ecosystem":"npm"},"version":"1.0.0"}]""", Json.mapper.readTree(bodies.single()).path("queries").toString())
        }

        @Test
        fun advisoryIdsArePathSafeAndUnknownIsNull() = runBlocking {
            val registry = FakeRegistry(emptyMap())
            // An id containing a path step is expected to give null without any request, while a
            // plain id is fetched from /v1/vulns and gives null here.
            assertNull(OsvClient(registry, base).fetchAdvisory("../x"))
            assertEquals(emptyList<String>(), registry.asked.toList())
            assertNull(OsvClient(registry, base).fetchAdvisory("GHSA-1234"))
            assertEquals(listOf("$base/v1/vulns/GHSA-1234"), registry.asked.toList())
        }

        @Test
        fun recordGivesFixesPerPackageAndSeverity() {
            val record = Json.mapper.readTree(
                """{"id":"GHSA-1","summary":"s","aliases":["CVE-1"],"database_specific":{"severity":"MEDIUM"},"affected":[
                  {"package":{"ecosystem":"npm","name":"a"},"ranges":[{"events":[{"introduced":"0"},{"fixed":"1.2.3"}]},{"events":[{"introduced":"2.0"},{"fixed":"2.1.0"}]}]},
                  {"package":{"ecosystem":"npm","name":"a"},"ranges":[{"events":[{"fixed":"1.2.3"}]}]},
                  {"package":{"ecosystem":"npm","name":"nofix"},"ranges":[{"events":[{"introduced":"0"}]}]},
                  {"package":{"ecosystem":"Debian","name":"a"},"ranges":[{"events":[{"fixed":"9"}]}]}]}""",
            )
            // Severity MEDIUM under database_specific is expected as MODERATE. For npm a, the two
            // affected entries give 1.2.3, 2.1.0 and 1.2.3 again, kept once each in order; nofix
            // has no fixed event and the Debian entry is not npm, so neither appears in fixes.
            val advisory = OsvClient.parse(record)!!
            assertEquals(Severity.MODERATE to listOf("CVE-1"), advisory.severity to advisory.aliases)
            assertEquals(mapOf(PackageId(PackageEcosystem.NPM, "a") to listOf("1.2.3", "2.1.0")), advisory.fixes)
        }
    }
}
