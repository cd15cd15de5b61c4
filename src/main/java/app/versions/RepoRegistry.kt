package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.Releases

/**
 * Versions from a Maven-repository `maven-metadata.xml` (its `<version>` elements).
 * Covers both Maven (Central, Google) and Gradle plugins (plugins.gradle.org, which serves the same layout).
 * [pathMapper] turns a registry coordinate into its repository path, or null when it can't be mapped.
 */
class RepoRegistry(
    override val ecosystem: PackageEcosystem,
    private val fetcher: HttpGetClient,
    private val baseUrls: List<String>,
    private val pathMapper: (String) -> String?,
) : EcosystemReleaseSource {

    override suspend fun fetchEcosystemReleases(name: String): Releases? {
        // An unmappable coordinate returns null before any request is sent.
        val path = pathMapper(name) ?: return null
        // Base URLs are tried in list order, and the first usable body wins. An artifact found
        // only on Google's repo is reached after Central yields nothing.
        for (base in baseUrls) {
            val url = "$base/$path/maven-metadata.xml"
            // When registryBody gives null, the next base URL is tried rather than giving up.
            val body = RegistryResponseReader.registryBody(fetcher.fetchGet(url), url) ?: continue
            // The text of every `<version>` element becomes one release string.
            return Releases(RegistryResponseReader.textsByTag(RegistryResponseReader.parseXml(body), "version"))
        }
        // Reached when every base fails, or when baseUrls is empty.
        return null
    }

    /**
     * `com.google.guava:guava` maps to `com/google/guava/guava`, and `org.jetbrains.kotlin.jvm`
     * maps to `org/jetbrains/kotlin/jvm/org.jetbrains.kotlin.jvm.gradle.plugin`. `a:b:c` and
     * `a..b:c` return null.
     */
    companion object {
        /**
         * `group:artifact` -> `group/with/slashes/artifact` for Maven Central and Google's repo. Only plain
         * segments of ASCII letters, digits, `_`, `-` and `.` are accepted, and no dot-only `.`/`..` segments.
         */
        fun maven(fetcher: HttpGetClient): RepoRegistry = RepoRegistry(
            PackageEcosystem.MAVEN, fetcher,
            baseUrls = listOf("https://repo1.maven.org/maven2", "https://dl.google.com/android/maven2"),
            pathMapper = { name ->
                val parts = name.split(':')
                if (parts.size != 2 || !isValidDottedName(parts[0]) || !isValidSegment(parts[1])) null
                else parts[0].replace('.', '/') + "/" + parts[1]
            },
        )

        /** `plugin.id` -> `plugin/id/plugin.id.gradle.plugin` on the Gradle plugin portal. Same coordinate checks. */
        fun gradlePlugins(fetcher: HttpGetClient): RepoRegistry = RepoRegistry(
            PackageEcosystem.GRADLE_PLUGIN, fetcher,
            baseUrls = listOf("https://plugins.gradle.org/m2"),
            pathMapper = { id ->
                if (!isValidDottedName(id)) null else id.replace('.', '/') + "/" + id + ".gradle.plugin"
            },
        )

        /** One path segment: ASCII letters/digits/`_`/`-` (and `.`), non-empty, not a dot-only `.`/`..` segment. */
        private fun isValidSegment(s: String): Boolean =
            s.isNotEmpty() && s != "." && s != ".." &&
                s.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "_-." }

        /** Dotted namespace / plugin id: `.`-separated segments, each non-empty and valid. */
        private fun isValidDottedName(s: String): Boolean = s.split('.').all(::isValidSegment)
    }
}
