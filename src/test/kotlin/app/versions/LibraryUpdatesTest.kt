package app.versions

import com.altatix.client.libraryupdates.LibraryUpdateResponse
import com.altatix.client.libraryupdates.LibraryUpdatesRequest
import com.altatix.libraryupdates.DefaultLibraryUpdatesManager
import com.altatix.libraryupdates.registry.CachedReleases
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Library updates for each manifest format, through the chain the host joins. */
class LibraryUpdatesTest {
    private fun updates(file: String, text: String, answers: Map<String, String>): List<LibraryUpdateResponse> = runBlocking {
        val releases = CachedReleases(RegistrySourceFactory.createSources(FakeRegistry(answers), ProcessRunner()), CoroutineScope(SupervisorJob()))
        DefaultLibraryUpdatesManager(releases).fetchLibraryUpdates(LibraryUpdatesRequest(file, text)).updates
    }

    /** Each update as `site written->latest/compatible @fromLine:fromColumn-toLine:toColumn`. */
    private fun List<LibraryUpdateResponse>.described() =
        map { "${it.site} ${it.written}->${it.latest}/${it.compatible} @${it.fromLine}:${it.fromColumn}-${it.toLine}:${it.toColumn}" }

    private fun mavenMetadata(vararg versions: String) =
        "<metadata><versioning><versions>${versions.joinToString("") { "<version>$it</version>" }}</versions></versioning></metadata>"

    private fun pypiFeed(vararg newestFirst: String) =
        "<rss><channel><title>x</title>${newestFirst.joinToString("") { "<item><title>$it</title></item>" }}</channel></rss>"

    private fun crateIndex(name: String, vararg versions: String, yanked: String = "") =
        (versions.map { """{"name":"$name","vers":"$it","yanked":false}""" } + """{"name":"$name","vers":"$yanked","yanked":true}""")
            .joinToString("\n")

    @Test
    fun packageJson() {
        val text = "{\n  \"dependencies\": {\n    \"left-pad\": \"^1.0.0\",\n    \"@scope/pkg\": \"~2.0.0\"\n  }\n}\n"
        val found = updates(
            "web/package.json", text,
            mapOf(
                "https://registry.npmjs.org/-/package/left-pad/dist-tags" to """{"latest":"1.3.0","next":"2.0.0-rc.1"}""",
                "https://registry.npmjs.org/-/package/@scope%2Fpkg/dist-tags" to """{"latest":"3.1.0"}""",
            ),
        )
        assertEquals(listOf("left-pad 1.0.0->1.3.0/null @2:18-2:23", "@scope/pkg 2.0.0->3.1.0/null @3:20-3:25"), found.described())
    }

    @Test
    fun cargoToml() {
        val text = "[package]\nname = \"x\"\nversion = \"0.1.0\"\n\n[dependencies]\nserde = \"1.0\"\ntokio = { version = \"1.2.0\", features = [\"full\"] }\n"
        val found = updates(
            "Cargo.toml", text,
            mapOf(
                "https://index.crates.io/se/rd/serde" to crateIndex("serde", "1.0.0", "1.0.200", yanked = "1.1.0"),
                "https://index.crates.io/to/ki/tokio" to crateIndex("tokio", "1.2.0", "1.40.0", yanked = "1.41.0"),
            ),
        )
        // serde "1.0" already covers 1.0.200, and the yanked versions are never offered.
        assertEquals(listOf("tokio 1.2.0->1.40.0/null @6:21-6:26"), found.described())
    }

    @Test
    fun pyprojectToml() {
        val text = "[project]\nname = \"x\"\ndependencies = [\"requests==2.0.0\", \"flask>=1,<2\"]\n\n" +
            "[tool.poetry.dependencies]\npython = \"^3.10\"\nhttpx = { version = \"^0.20.0\" }\n"
        val found = updates(
            "pyproject.toml", text,
            mapOf(
                "https://pypi.org/rss/project/requests/releases.xml" to pypiFeed("2.32.0", "2.31.0", "3.0.0b1"),
                "https://pypi.org/rss/project/flask/releases.xml" to pypiFeed("3.0.0"),
                "https://pypi.org/rss/project/httpx/releases.xml" to pypiFeed("0.27.0"),
            ),
        )
        assertEquals(listOf("requests 2.0.0->2.32.0/null @2:27-2:32", "httpx 0.20.0->0.27.0/null @6:22-6:28"), found.described())
    }

    @Test
    fun versionCatalog() {
        val text = "[versions]\nguava = \"31.0-jre\"\n\n[libraries]\n" +
            "guava = { module = \"com.google.guava:guava\", version.ref = \"guava\" }\n" +
            "junit = \"junit:junit:4.12\"\n"
        val found = updates(
            "gradle/libs.versions.toml", text,
            mapOf(
                "https://repo1.maven.org/maven2/com/google/guava/guava/maven-metadata.xml" to
                    mavenMetadata("31.0-jre", "33.0-jre", "33.0-android", "34.0-rc1-jre"),
                "https://repo1.maven.org/maven2/junit/junit/maven-metadata.xml" to mavenMetadata("4.12", "4.13.2"),
            ),
        )
        assertEquals(listOf("guava 31.0-jre->33.0-jre/null @1:9-1:17", "junit:junit 4.12->4.13.2/null @5:21-5:25"), found.described())
    }

    @Test
    fun goMod() {
        val text = "module example.com/x\n\ngo 1.21\n\nrequire (\n\tgithub.com/Azure/sdk v1.2.0\n\tgithub.com/c/d v0.1.0 // indirect\n)\n"
        val found = updates(
            "go.mod", text,
            mapOf(
                "https://proxy.golang.org/github.com/!azure/sdk/@v/list" to "v1.2.0\nv1.4.1\nv2.0.0\n",
                "https://proxy.golang.org/github.com/c/d/@v/list" to "v0.1.0\nv0.2.0\n",
            ),
        )
        assertEquals(listOf("github.com/Azure/sdk v1.2.0->v1.4.1/null @5:22-5:28"), found.described())
    }

    @Test
    fun requirementsTxt() {
        val text = "# pinned\nrequests==2.0.0\nflask>=1,<2\n"
        val found = updates(
            "requirements-dev.txt", text,
            mapOf(
                "https://pypi.org/rss/project/requests/releases.xml" to pypiFeed("2.32.0"),
                "https://pypi.org/rss/project/flask/releases.xml" to pypiFeed("3.0.0"),
            ),
        )
        assertEquals(listOf("requests 2.0.0->2.32.0/null @1:10-1:15"), found.described())
    }
}
