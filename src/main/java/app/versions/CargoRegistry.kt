package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.Releases

/** Versions from crates.io's sparse index, which serves one JSON line per published version. */
internal class CargoRegistry(
    private val client: HttpGetClient,
) : EcosystemReleaseSource {
    override val ecosystem = PackageEcosystem.CARGO

    override suspend fun fetchEcosystemReleases(packageName: String): Releases? {
        // Only crate names reach the request path; the index files them under their lowercase name.
        if (!crateNameRegex.matches(packageName)) return null
        val name = packageName.lowercase()
        // The index folders a crate by its name's length: 1/a, 2/ab, 3/a/abc, ab/cd/abcd….
        val prefix = when (name.length) {
            1, 2 -> "${name.length}"
            3 -> "3/${name[0]}"
            else -> "${name.substring(0, 2)}/${name.substring(2, 4)}"
        }
        val url = "https://index.crates.io/$prefix/$name"
        val body = RegistryResponseReader.registryBody(client.fetchGet(url), url) ?: return null
        // Yanked versions can no longer be chosen by a new lock, so they are not offered.
        val versions = body.lines().filter { it.isNotBlank() }
            .map(RegistryResponseReader::parseJson)
            .filterNot { it.path("yanked").asBoolean(false) }
            .mapNotNull { it.get("vers")?.asString() }
        return Releases(versions)
    }

    private companion object {
        val crateNameRegex = Regex("[A-Za-z][A-Za-z0-9_-]{0,63}")
    }
}
