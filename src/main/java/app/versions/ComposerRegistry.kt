/*
 * Looks up PHP package versions on Packagist by lowercasing the name, checking it against a
 * vendor/name pattern, fetching that package's JSON and collecting each entry's version string. An
 * invalid name or an absent body yields null.
 */
package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.Releases

/**
 * Fetches PHP release versions from Packagist. The package name must be `vendor/name`.
 */
internal class ComposerRegistry(
    private val client: HttpGetClient,
) : EcosystemReleaseSource {
    override val ecosystem = PackageEcosystem.COMPOSER

    override suspend fun fetchEcosystemReleases(packageName: String): Releases? {
        val normalized = packageName.lowercase()
        if (!composerNameRegex.matches(normalized)) return null
        val url = "https://repo.packagist.org/p2/$normalized.json"
        val answer = client.fetchGet(url = url, accept = "application/json")
        val body = RegistryResponseReader.registryBody(answer, url) ?: return null
        val versions =
            JsonLists.mapArray(RegistryResponseReader.parseJson(body).path("packages").path(normalized)) {
                it.get("version")?.asString()
            }.filterNotNull()
        return Releases(versions)
    }

    private companion object {
        val composerNameRegex =
            Regex("[a-z0-9](?:[_.-]?[a-z0-9]+)*/[a-z0-9](?:(?:[_.]|-{1,2})?[a-z0-9]+)*")
    }
}
