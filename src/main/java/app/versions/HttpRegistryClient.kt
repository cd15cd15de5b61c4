/*
 * Sends registry GET and JSON POST requests through one shared java.net.http client and turns each
 * response into a RegistryAnswer of status code and UTF-8 text. Both public methods only build a
 * request and hand it to send. send adds the timeout, User-Agent and gzip Accept-Encoding headers,
 * awaits the asynchronous call and decompresses the body when the server marks it gzip.
 */
package app.versions

import com.altatix.libraryupdates.registry.RegistryAnswer
import java.io.ByteArrayInputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.future.await

/** Fetches registry responses over real HTTP with `java.net.http` (no third-party client). */
class HttpRegistryClient(
    private val client: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(5))
        .build(),
    private val timeout: Duration = Duration.ofSeconds(10),
) : RegistryClient {

    override suspend fun fetchGet(url: String, accept: String?): RegistryAnswer {
        // URI.create throws IllegalArgumentException on a malformed url before any request is
        // sent.
        val builder = HttpRequest.newBuilder(URI.create(url)).GET()
        // A null accept means this code adds no Accept header.
        if (accept != null) builder.header("Accept", accept)
        return send(builder)
    }

    override suspend fun queryRegistry(url: String, body: String): RegistryAnswer {
        val builder = HttpRequest.newBuilder(URI.create(url))
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
        return send(builder)
    }

    private suspend fun send(builder: HttpRequest.Builder): RegistryAnswer {
        val request = builder
            .timeout(timeout)
            .header("User-Agent", "wtfcode-library-updates")
            .header("Accept-Encoding", "gzip")
            .build()

        // The JDK client doesn't decompress gzip bodies, so read bytes and decompress manually.
        val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).await()
        val bytes = response.body()
        // A missing Content-Encoding becomes "", so only an explicit gzip value, in any letter
        // case, is decompressed; any other encoding passes through as raw bytes.
        val body = if (response.headers().firstValue("Content-Encoding").orElse("").equals("gzip", ignoreCase = true))
            GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
        else
            bytes
        // Non-2xx statuses are not thrown; the status goes back with the body for the caller to
        // judge.
        return RegistryAnswer(response.statusCode(), String(body, Charsets.UTF_8))
    }
}
