package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.Releases
import java.net.URLEncoder

/**
 * Latest dist-tag release from the npm registry's dist-tags API, which returns only the tags map
 * rather than the full packument.
 * Scoped names keep their leading `@` literal (e.g. `@scope/pkg`).
 */
class NpmRegistry(private val fetcher: HttpGetClient) : EcosystemReleaseSource {

    override val ecosystem = PackageEcosystem.NPM

    override suspend fun fetchEcosystemReleases(name: String): Releases? {
        // Only accept npm-valid names, so the name can't alter the request path or add a query/fragment.
        if (!NAME_REGEX.matches(name)) return null
        // URLEncoder turns `/` into `%2F`, so `@scope/pkg` becomes the single path segment
        // `@scope%2Fpkg`. Only `@` is restored.
        val encoded = URLEncoder.encode(name, Charsets.UTF_8).replace("%40", "@") // keep leading '@'
        val url = "https://registry.npmjs.org/-/package/$encoded/dist-tags"
        val body = RegistryResponseReader.registryBody(fetcher.fetchGet(url, "application/json"), url) ?: return null
        val distTags = RegistryResponseReader.parseJson(body)
        // A missing or non-string `latest` tag yields null. All other tags are ignored.
        val latest = distTags.get("latest")?.takeIf { it.isString() }?.asString() ?: return null
        // The version list stays empty, and only the `latest` tag is reported.
        return Releases(emptyList(), latest)
    }

    private companion object {
        // Unscoped or scoped npm name (`@scope/pkg`); whitespace, `?`, `#`, `:` and a leading `.` are not allowed.
        val NAME_REGEX = Regex("(?:@[A-Za-z0-9~-][A-Za-z0-9._~-]*/)?[A-Za-z0-9~-][A-Za-z0-9._~-]*")
    }
}
