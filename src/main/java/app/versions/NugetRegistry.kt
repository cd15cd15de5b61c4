package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.Releases
import java.util.Locale
import tools.jackson.databind.JsonNode

/** Versions from the NuGet v3 flat-container API. */
class NugetRegistry(private val fetcher: HttpGetClient) : EcosystemReleaseSource {

    override val ecosystem = PackageEcosystem.NUGET

    override suspend fun fetchEcosystemReleases(name: String): Releases? {
        // Only accept NuGet-valid ids; the flat-container API expects lowercase ids.
        if (!NAME_REGEX.matches(name)) return null
        // ROOT locale keeps the lowercasing independent of the default locale. `Newtonsoft.Json`
        // becomes `newtonsoft.json`.
        val url = "https://api.nuget.org/v3-flatcontainer/${name.lowercase(Locale.ROOT)}/index.json"
        val body = RegistryResponseReader.registryBody(fetcher.fetchGet(url, "application/json"), url) ?: return null
        // path() rather than get(), so an absent `versions` field gives a missing node, not null.
        val node = RegistryResponseReader.parseJson(body).path("versions")
        return Releases(JsonLists.mapArray(node, JsonNode::asString))
    }

    /**
     * `Newtonsoft.Json` and `My_Pkg-2` match, while `.a`, `a..b` and `a-` do not.
     */
    private companion object {
        // NuGet package ids: letters/digits/`_`, with `.`/`-` between segments (rejects `/`, whitespace, `%`).
        val NAME_REGEX = Regex("[A-Za-z0-9_]+(?:[.-][A-Za-z0-9_]+)*")
    }
}
