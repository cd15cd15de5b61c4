/*
 * Looks up Ruby gem versions on rubygems.org. It validates the name, fetches the versions JSON
 * array and takes each element's number field. An invalid name or an absent body yields null.
 */
package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.Releases

/** Fetches Ruby gem release versions. */
internal class RubyGemsRegistry(
    private val client: HttpGetClient,
) : EcosystemReleaseSource {
    override val ecosystem = PackageEcosystem.GEM

    override suspend fun fetchEcosystemReleases(packageName: String): Releases? {
        if (!gemNameRegex.matches(packageName)) return null
        val url = "https://rubygems.org/api/v1/versions/$packageName.json"
        val answer = client.fetchGet(url = url, accept = "application/json")
        val body = RegistryResponseReader.registryBody(answer, url) ?: return null
        val versions =
            JsonLists.mapArray(RegistryResponseReader.parseJson(body)) { it.get("number")?.asString() }
                .filterNotNull()
                .distinct()
        return Releases(versions)
    }

    private companion object {
        val gemNameRegex = Regex("[A-Za-z0-9][A-Za-z0-9._-]*")
    }
}
