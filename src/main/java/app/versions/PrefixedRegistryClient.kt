package app.versions

import com.altatix.libraryupdates.registry.RegistryAnswer
import java.net.URI

/** Rewrites registry URLs onto a base URL followed by the original host, path and query. */
internal class PrefixedRegistryClient(
    private val baseUrl: String,
    private val delegate: HttpGetClient = HttpRegistryClient(),
) : HttpGetClient {
    override suspend fun fetchGet(
        url: String,
        accept: String?,
    ): RegistryAnswer {
        val uri = URI.create(url)
        // Trailing slashes are trimmed so the join never doubles the slash.
        val base = baseUrl.trimEnd('/')
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        return delegate.fetchGet("$base/${uri.host}${uri.rawPath}$query", accept)
    }
}
