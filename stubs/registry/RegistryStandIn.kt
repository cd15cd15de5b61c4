/*
 * Stand-in for the public package registries and OSV, for the example; built with the tests, not shipped.
 *
 * Clients rewrite `https://<host>/<path>?<query>` onto `<base>/<host>/<path>?<query>`, so every
 * request path starts with the real host name. All answers are computed from one JSON data file:
 *
 * {
 *   "releases": {                     // ecosystem id -> package name -> releases, oldest first
 *     "npm": {"left-pad": ["1.0.0", "1.3.0"], "@scope/pkg": ["2.0.0"]},
 *     "maven": {"com.google.guava:guava": ["31.0-jre"]},        // name is group:artifact
 *     "gradle-plugin": {"org.example.plugin": ["1.0"]},          // name is the plugin id
 *     "pypi": {…}, "cargo": {…}, "go": {"github.com/Azure/sdk": ["v1.0.0"]}, "pub": {…},
 *     "gem": {…}, "composer": {"vendor/name": […]}, "nuget": {"Newtonsoft.Json": […]},
 *     "swift": {"https://github.com/apple/swift-nio.git": ["2.0.0"]}   // name is the git URL
 *   },
 *   "advisories": [ OSV vulnerability records, exactly as OSV serves them ]
 * }
 *
 * Any release list may instead be written `{"versions": [...], "yanked": [...]}`; only the cargo
 * index reports the yanked flag, the other registries simply list every version.
 *
 * Run: `<port> <data-file>`; it binds 127.0.0.1 only and serves until killed.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.system.exitProcess
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/** One package as found in the data file, under the name the data file spells it with. */
private class Pkg(val name: String, val versions: List<String>, val yanked: Set<String>)

/** One HTTP answer; an empty [body] is sent with no body at all. */
private class Answer(val status: Int, val type: String, val body: String)

private val notFound = Answer(404, "text/plain", "")

/**
 * Serves registry and OSV answers computed from [data] (the parsed data file).
 * [main] starts it with `RegistryStandIn.fromFile(path).start(port)`.
 */
class RegistryStandIn(private val data: JsonNode) {
    private val json = JsonMapper.builder().build()

    /** Binds 127.0.0.1:[port] (0 picks a free port), starts serving and returns the server. */
    fun start(port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        // Default executor: requests are handled one at a time, which is plenty for one editor.
        server.createContext("/") { exchange -> exchange.use { respond(it) } }
        server.start()
        return server
    }

    private fun respond(exchange: HttpExchange) {
        // Without the catch-all the JDK server just drops the connection, which hides the cause.
        val answer = try { route(exchange) } catch (e: JacksonException) {
            Answer(400, "text/plain", "bad JSON: ${e.originalMessage}")
        } catch (e: Exception) { Answer(500, "text/plain", e.toString()) }
        val bytes = answer.body.toByteArray()
        exchange.responseHeaders.set("Content-Type", answer.type)
        exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange): Answer {
        // Match the raw path so an encoded `%2F` (npm scopes) cannot split a name; groups are decoded after.
        val path = exchange.requestURI.rawPath
        fun match(pattern: String) = Regex(pattern).matchEntire(path)?.groupValues?.drop(1)?.map(::decode)
        if (exchange.requestMethod == "POST") return when (path) {
            "/api.osv.dev/v1/querybatch" -> osvBatch(json.readTree(exchange.requestBody))
            "/api.osv.dev/v1/query" -> osvQuery(json.readTree(exchange.requestBody))
            else -> notFound
        }
        if (exchange.requestMethod != "GET") return Answer(405, "text/plain", "")
        match("""/(?:repo1\.maven\.org|dl\.google\.com/android)/maven2/(.+)/([^/]+)/maven-metadata\.xml""")
            ?.let { (group, artifact) -> return maven(group.replace('/', '.'), artifact) }
        match("""/plugins\.gradle\.org/m2/(.+)/([^/]+)\.gradle\.plugin/maven-metadata\.xml""")
            ?.let { (group, id) -> return gradlePlugin(group.replace('/', '.'), id) }
        match("""/registry\.npmjs\.org/-/package/(.+)/dist-tags""")?.let { return npm(it[0]) }
        match("""/pypi\.org/rss/project/([^/]+)/releases\.xml""")?.let { return pypi(it[0]) }
        match("""/index\.crates\.io/(.+)/([^/]+)""")?.let { (prefix, name) -> return cargo(prefix, name) }
        match("""/proxy\.golang\.org/(.+)/@v/list""")?.let { return go(it[0]) }
        match("""/pub\.dev/api/packages/([^/]+)""")?.let { return pub(it[0]) }
        match("""/rubygems\.org/api/v1/versions/([^/]+)\.json""")?.let { return gem(it[0]) }
        match("""/repo\.packagist\.org/p2/([^/]+/[^/]+)\.json""")?.let { return composer(it[0]) }
        match("""/api\.nuget\.org/v3-flatcontainer/([^/]+)/index\.json""")?.let { return nuget(it[0]) }
        match("""/api\.osv\.dev/v1/vulns/([^/]+)""")?.let { return osvVuln(it[0]) }
        // git asks for info/refs first; every other git request (HEAD, objects) falls to 404.
        match("""/(.+)/info/refs""")?.let { return gitRefs("https://${it[0]}") }
        return notFound
    }

    /** Finds [name] among [ecosystem]'s releases, comparing both sides through [fold]; none listed is unknown. */
    private fun find(ecosystem: String, name: String, fold: (String) -> String = { it }): Pkg? {
        val (key, node) = data.path("releases").path(ecosystem).properties()
            .firstOrNull { fold(it.key) == fold(name) } ?: return null
        val versions = strings(if (node.isObject) node.path("versions") else node)
        return if (versions.isEmpty()) null else Pkg(key, versions, strings(node.path("yanked")).toSet())
    }

    // JsonNode has its own map(Function), so node lists go through values() before Kotlin's map.
    private fun strings(node: JsonNode): List<String> = node.values().map { it.asString() }

    private fun maven(group: String, artifact: String): Answer =
        find("maven", "$group:$artifact")?.let { metadataXml(group, artifact, it.versions) } ?: notFound

    private fun gradlePlugin(group: String, id: String): Answer {
        // The marker artifact `<id>.gradle.plugin` lives in a group spelled like the id itself.
        if (group != id) return notFound
        val pkg = find("gradle-plugin", id) ?: return notFound
        return metadataXml(id, "$id.gradle.plugin", pkg.versions)
    }

    private fun metadataXml(group: String, artifact: String, versions: List<String>): Answer {
        val last = xml(versions.last())
        val body = buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n")
            append("  <groupId>${xml(group)}</groupId>\n  <artifactId>${xml(artifact)}</artifactId>\n")
            append("  <versioning>\n    <latest>$last</latest>\n    <release>$last</release>\n    <versions>\n")
            versions.forEach { append("      <version>${xml(it)}</version>\n") }
            append("    </versions>\n  </versioning>\n</metadata>\n")
        }
        return Answer(200, "text/xml; charset=utf-8", body)
    }

    private fun npm(name: String): Answer =
        find("npm", name)?.let { jsonAnswer(mapOf("latest" to it.versions.last())) } ?: notFound

    private fun pypi(name: String): Answer {
        val pkg = find("pypi", name, ::pypiName) ?: return notFound
        val body = buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
            append("  <title>PyPI recent updates for ${xml(pkg.name)}</title>\n")
            append("  <link>https://pypi.org/project/${xml(pkg.name)}/</link>\n")
            for (v in pkg.versions.asReversed()) {
                append("  <item><title>${xml(v)}</title>")
                append("<link>https://pypi.org/project/${xml(pkg.name)}/${xml(v)}/</link></item>\n")
            }
            append("</channel>\n</rss>\n")
        }
        return Answer(200, "text/xml; charset=utf-8", body)
    }

    private fun cargo(prefix: String, name: String): Answer {
        // The sparse index only answers under the lowercase name and its computed prefix.
        if (name != name.lowercase() || prefix != cargoPrefix(name)) return notFound
        val pkg = find("cargo", name) { it.lowercase() } ?: return notFound
        val lines = pkg.versions.map { v ->
            val cksum = digest("SHA-256", "${pkg.name}@$v")
            json.writeValueAsString(mapOf("name" to pkg.name, "vers" to v, "deps" to emptyList<Any>(),
                "cksum" to cksum, "features" to emptyMap<String, Any>(), "yanked" to (v in pkg.yanked)))
        }
        return Answer(200, "text/plain; charset=utf-8", lines.joinToString("\n", postfix = "\n"))
    }

    private fun go(escaped: String): Answer {
        // The proxy only accepts the `!x` escaped form; a raw capital letter is a client bug.
        if (escaped.any { it.isUpperCase() }) return notFound
        val module = escaped.replace(Regex("!([a-z])")) { it.groupValues[1].uppercase() }
        val pkg = find("go", module) ?: return notFound
        return Answer(200, "text/plain; charset=utf-8", pkg.versions.joinToString("") { "$it\n" })
    }

    private fun pub(name: String): Answer {
        val pkg = find("pub", name) ?: return notFound
        val versions = pkg.versions.map { mapOf("version" to it) }
        return jsonAnswer(mapOf("name" to pkg.name, "latest" to versions.last(), "versions" to versions))
    }

    private fun gem(name: String): Answer {
        val pkg = find("gem", name) ?: return notFound
        // RubyGems calls a version a prerelease when any part of it contains a letter.
        val entries = pkg.versions.asReversed().map { mapOf("number" to it, "prerelease" to it.any(Char::isLetter)) }
        return jsonAnswer(entries)
    }

    private fun composer(name: String): Answer {
        val pkg = find("composer", name) { it.lowercase() } ?: return notFound
        val entries = pkg.versions.asReversed().map { mapOf("name" to pkg.name, "version" to it) }
        return jsonAnswer(mapOf("packages" to mapOf(pkg.name to entries)))
    }

    private fun nuget(id: String): Answer {
        // The flat container serves lowercase ids and lowercase versions only.
        if (id != id.lowercase()) return notFound
        val pkg = find("nuget", id) { it.lowercase() } ?: return notFound
        return jsonAnswer(mapOf("versions" to pkg.versions.map { it.lowercase() }))
    }

    private fun gitRefs(url: String): Answer {
        val pkg = find("swift", url) { it.lowercase().removeSuffix("/").removeSuffix(".git") } ?: return notFound
        // text/plain (not the smart advertisement type) makes git fall back to the dumb protocol.
        val body = pkg.versions.joinToString("") { "${digest("SHA-1", it)}\trefs/tags/$it\n" }
        return Answer(200, "text/plain", body)
    }

    private fun osvBatch(body: JsonNode): Answer {
        val results = body.path("queries").values().map { query ->
            // The batch answer carries only each advisory's id and modified time.
            val vulns = affecting(query).map { v -> listOf("id", "modified").filter(v::has).associateWith(v::get) }
            if (vulns.isEmpty()) emptyMap() else mapOf("vulns" to vulns)
        }
        return jsonAnswer(mapOf("results" to results))
    }

    private fun osvQuery(body: JsonNode): Answer {
        // Everything fits on one page, so no next_page_token is ever given and page_token is ignored.
        val vulns = affecting(body)
        return jsonAnswer(if (vulns.isEmpty()) emptyMap<String, Any>() else mapOf("vulns" to vulns))
    }

    private fun osvVuln(id: String): Answer =
        data.path("advisories").firstOrNull { it.path("id").asString() == id }?.let(::jsonAnswer) ?: notFound

    /** Advisories naming the query's package with its version listed (any version when none is given). */
    private fun affecting(query: JsonNode): List<JsonNode> {
        val ecosystem = query.path("package").path("ecosystem").asString()
        val name = query.path("package").path("name").asString()
        val version = query.path("version").takeIf { it.isString }?.asString()
        // PyPI names compare in normalized form; the other OSV ecosystems compare exactly.
        val fold: (String) -> String = if (ecosystem == "PyPI") ::pypiName else { s -> s }
        return data.path("advisories").filter { record ->
            record.path("affected").any { a ->
                a.path("package").path("ecosystem").asString() == ecosystem &&
                    fold(a.path("package").path("name").asString()) == fold(name) &&
                    (version == null || a.path("versions").any { it.asString() == version })
            }
        }
    }

    private fun jsonAnswer(value: Any): Answer = Answer(200, "application/json", json.writeValueAsString(value))

    companion object {
        /** Reads the data file at [path]. */
        fun fromFile(path: Path): RegistryStandIn = RegistryStandIn(JsonMapper.builder().build().readTree(path))
    }
}

/** Percent-decodes one path segment; `+` stays a plus, as it does in a URL path. */
private fun decode(segment: String): String = URLDecoder.decode(segment.replace("+", "%2B"), Charsets.UTF_8)

/** PEP 503 normalized name: lowercase, runs of `-`, `_` and `.` become one `-`. */
private fun pypiName(name: String): String = name.lowercase().replace(Regex("[-_.]+"), "-")

/** Directory of a crate's file in the sparse index, from its lowercase name. */
private fun cargoPrefix(name: String): String = when (name.length) {
    1 -> "1"
    2 -> "2"
    3 -> "3/${name[0]}"
    else -> "${name.substring(0, 2)}/${name.substring(2, 4)}"
}

private fun digest(algorithm: String, text: String): String =
    MessageDigest.getInstance(algorithm).digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

private fun xml(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** Entry point: `<port> <data-file>`. */
fun main(args: Array<String>) {
    if (args.size != 2) {
        System.err.println("usage: RegistryStandIn <port> <data-file>")
        exitProcess(2)
    }
    val server = RegistryStandIn.fromFile(Path.of(args[1])).start(args[0].toInt())
    // The server's dispatcher thread is not a daemon, so the JVM keeps serving after main returns.
    println("registry stand-in listening on http://127.0.0.1:${server.address.port}")
}
