/*
 * Fetches a PyPI project's release RSS feed and treats the first title text of each item as a
 * version string. The project name must match the PyPI name pattern and is normalized before it
 * goes into the feed URL. An invalid name or an absent body yields null.
 */
package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.Releases
import org.w3c.dom.Element

/**
 * Fetches PyPI release versions from each project's release RSS feed.
 */
internal class PypiRegistry(
    private val client: HttpGetClient,
) : EcosystemReleaseSource {
    override val ecosystem = PackageEcosystem.PYPI

    override suspend fun fetchEcosystemReleases(packageName: String): Releases? {
        if (!pypiNameRegex.matches(packageName)) return null
        // The raw name is validated first and normalized only for the URL.
        val url = "https://pypi.org/rss/project/${normalizeName(packageName)}/releases.xml"
        val answer = client.fetchGet(url)
        val body = RegistryResponseReader.registryBody(answer, url) ?: return null
        val document = RegistryResponseReader.parseXml(body)
        val items = document.getElementsByTagName("item")
        val versions =
            (0 until items.length).mapNotNull { index ->
                val item = items.item(index) as? Element ?: return@mapNotNull null
                RegistryResponseReader.textsByTag(item, "title").firstOrNull()
            }
        return Releases(versions)
    }

    /** Lowercases the name and collapses runs of `-`, `_` and `.` into a single `-`. */
    private fun normalizeName(name: String): String {
        // A run of separators adds one dash, then is skipped until a normal character resets the
        // flag. For example, "Foo__Bar.baz" becomes "foo-bar-baz".
        val out = StringBuilder()
        var separator = false
        for (ch in name.lowercase()) {
            if (ch == '-' || ch == '_' || ch == '.') {
                if (!separator) out.append('-')
                separator = true
            } else {
                out.append(ch)
                separator = false
            }
        }
        return out.toString()
    }

    private companion object {
        /**
         * Names must start and end with a letter or digit. A single character is allowed.
         */
        val pypiNameRegex = Regex("[A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?")
    }
}
