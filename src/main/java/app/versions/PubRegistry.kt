/*
 * Looks up Dart/Flutter package versions on pub.dev. It validates the name, fetches the package
 * JSON and keeps the versions that are not retracted, then pairs them with the version named under
 * latest.
 */
package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.Releases

/** Fetches Dart/Flutter release versions from pub.dev, skipping retracted ones. */
internal class PubRegistry(
    private val client: HttpGetClient,
) : EcosystemReleaseSource {
    override val ecosystem = PackageEcosystem.PUB

    override suspend fun fetchEcosystemReleases(packageName: String): Releases? {
        // Names outside the lowercase pattern return null without any request.
        if (!pubNameRegex.matches(packageName)) return null
        val url = "https://pub.dev/api/packages/$packageName"
        val answer = client.fetchGet(url = url, accept = "application/vnd.pub.v2+json")
        val body = RegistryResponseReader.registryBody(answer, url) ?: return null
        val root = RegistryResponseReader.parseJson(body)
        val versions =
            JsonLists.mapArray(root.path("versions")) { it }
                .filterNot { it.path("retracted").asBoolean(false) }
                .mapNotNull { it.get("version")?.asString() }
        // Latest stays null unless its version is a string node. It is read separately, so it may
        // name a version that was filtered out.
        val latest = root.path("latest").get("version")?.takeIf { it.isString }?.asString()
        return Releases(versions = versions, latest = latest)
    }

    private companion object {
        val pubNameRegex = Regex("[a-z_][a-z0-9_]*")
    }
}
