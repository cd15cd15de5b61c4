package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.Releases

/**
 * Enumerates a Go module's released versions from the public module proxy:
 * `GET https://proxy.golang.org/<escaped-module-path>/@v/list`, where each uppercase
 * letter of the module path is escaped as `!` plus its lowercase form. Only lines of the
 * form `v<digit>…` are kept.
 */
class GoProxyReleaseSource(private val proxy: HttpGetClient) : EcosystemReleaseSource {
    override val ecosystem = PackageEcosystem.GO

    override suspend fun fetchEcosystemReleases(name: String): Releases? {
        // Empty, `.` and `..` segments are rejected, along with characters outside the allowed
        // set, so the name cannot change the URL's path.
        if (!isValidModulePath(name)) return null
        // `github.com/Azure/sdk` becomes `github.com/!azure/sdk`.
        val escaped = name.flatMap { c -> if (c.isUpperCase()) listOf('!', c.lowercaseChar()) else listOf(c) }
            .joinToString("")
        val url = "https://proxy.golang.org/$escaped/@v/list"
        // A null registry body yields null. Blank lines are dropped by the filter.
        return RegistryResponseReader.registryBody(proxy.fetchGet(url), url)?.let { body ->
            Releases(
                body.lines()
                    .map(String::trim)
                    .filter { it.length > 1 && it[0] == 'v' && it[1].isDigit() },
            )
        }
    }

    private fun isValidModulePath(path: String): Boolean {
        if (path.isEmpty()) return false
        return path.split('/').all { segment ->
            segment.isNotEmpty() &&
                segment != "." &&
                segment != ".." &&
                segment.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "._~-" }
        }
    }
}
