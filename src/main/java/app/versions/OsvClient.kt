/*
 * Asks the OSV advisory database, through a RegistryClient, which vulnerability ids apply to
 * installed package versions, and fetches single advisory records. Installed packages are filtered
 * to supported ecosystems and sent in batches to the batch endpoint. Any result that carries a
 * page token is then followed through the single-query endpoint until the token runs out. Both
 * query paths share toQuery and extractVulnIds, and every answer goes through the parse extension,
 * which turns a non-ok status or a non-JSON body into a RegistryException. The companion's parse
 * maps a record's affected entries back to PackageIds through the reverse ecosystem table, so only
 * ecosystems listed in ecosystemNames survive in either direction.
 */
package app.versions

import com.altatix.client.Json
import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.advisory.Advisory
import com.altatix.libraryupdates.advisory.Severity
import com.altatix.libraryupdates.installed.InstalledPackage
import com.altatix.libraryupdates.registry.RegistryAnswer
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * The advisory database, OSV.
 *
 * Two questions and nothing else. Which advisories touch these installed
 * versions, asked in bulk; and what a single one says. Everything goes
 * through [RegistryClient].
 */
class OsvClient(
    private val client: RegistryClient,
    private val baseUrl: String = "https://api.osv.dev",
) {
    /**
     * The vulnerabilities affecting each package at its installed version.
     * Packages OSV has nothing on, and ecosystems it does not cover, are
     * absent from the result.
     *
     * Every package whose batch answer carries a page token is asked again on
     * its own, page by page, and the answers are folded together.
     */
    suspend fun queryVulnerabilities(
        packages: List<InstalledPackage>,
    ): Map<InstalledPackage, List<String>> {
        // distinct relies on InstalledPackage equality, so a package listed twice is queried once.
        // Packages whose ecosystem has no OSV name are dropped here, which keeps getValue in
        // toQuery from throwing.
        val queryable = packages.filter { it.id.ecosystem in ecosystemNames }.distinct()
        val found = mutableMapOf<InstalledPackage, List<String>>()
        // With BATCH_SIZE at 1000, 2500 queryable packages become three requests of 1000, 1000 and
        // 500. An empty list sends no request and returns an empty map.
        for (chunk in queryable.chunked(BATCH_SIZE)) {
            val body =
                Json.mapper.writeValueAsString(
                    Json.mapper
                        .createObjectNode()
                        .apply {
                            val queries = putArray("queries")
                            chunk.forEach { queries.add(toQuery(it)) }
                        },
                )
            val response =
                client.queryRegistry("$baseUrl/v1/querybatch", body).parse("querybatch")
            val results = response.path("results")
            // Results are matched to queries by position, so a missing or extra entry would pin
            // ids on the wrong package. A count mismatch fails the whole call instead.
            if (!results.isArray || results.size() != chunk.size) {
                throw RegistryException(
                    "The advisory database answered ${results.size()} of ${chunk.size}",
                )
            }
            for ((pkg, result) in chunk.zip(results)) {
                val ids = extractVulnIds(result).toMutableList()
                // An absent or empty token ends paging. Each follow-up page is a single query for
                // this package with the token added.
                var token = result.path("next_page_token").asString().takeIf { it.isNotEmpty() }
                while (token != null) {
                    val page =
                        client
                            .queryRegistry(
                                "$baseUrl/v1/query",
                                Json.mapper.writeValueAsString(toQuery(pkg).put("page_token", token)),
                            ).parse("query")
                    ids += extractVulnIds(page)
                    token = page.path("next_page_token").asString().takeIf { it.isNotEmpty() }
                }
                // Packages with no ids are left out rather than mapped to an empty list, and an id
                // repeated across pages is kept once, in first-seen order.
                if (ids.isNotEmpty()) found[pkg] = ids.distinct()
            }
        }
        return found
    }

    /**
     * The full record, or null when the database knows no such advisory.
     *
     * The id goes on the request path, so only ids that are advisory-shaped
     * reach it.
     */
    suspend fun fetchAdvisory(advisoryId: String): Advisory? {
        // Anything outside idPattern returns null without a request, the same result as an
        // advisory the database does not know.
        if (!idPattern.matches(advisoryId)) return null
        val response = client.fetchGet("$baseUrl/v1/vulns/$advisoryId", "application/json")
        // An answer flagged unknown yields null, while any other non-ok answer throws through
        // parse. A record without an id also ends as null.
        if (response.unknown) return null
        return parse(response.parse("vulns"))
    }

    private fun toQuery(installed: InstalledPackage): ObjectNode {
        val query = Json.mapper.createObjectNode()
        val pkg = query.putObject("package")
        pkg.put("name", installed.id.name)
        pkg.put("ecosystem", ecosystemNames.getValue(installed.id.ecosystem))
        query.put("version", installed.version)
        return query
    }

    /**
     * Entries without a non-empty id are skipped, and a missing vulns field yields an empty list,
     * because path returns a missing node rather than null.
     */
    private fun extractVulnIds(node: JsonNode): List<String> =
        node.path("vulns").mapNotNull { v -> v.path("id").asString().takeIf { it.isNotEmpty() } }

    private fun RegistryAnswer.parse(operation: String): JsonNode {
        if (!ok) throw RegistryException("The advisory database answered $operation with $status")
        // A body that fails to read is reported as not JSON, rather than surfacing the parser's
        // own exception.
        return runCatching { Json.mapper.readTree(body) }.getOrNull()
            ?: throw RegistryException("The advisory database's $operation answer is not JSON")
    }

    companion object {
        private const val BATCH_SIZE = 1000

        /** OSV's ecosystem names, by ecosystem. */
        private val ecosystemNames =
            mapOf(
                PackageEcosystem.NPM to "npm",
                PackageEcosystem.MAVEN to "Maven",
                PackageEcosystem.PYPI to "PyPI",
                PackageEcosystem.CARGO to "crates.io",
                PackageEcosystem.GO to "Go",
                PackageEcosystem.PUB to "Pub",
                PackageEcosystem.GEM to "RubyGems",
                PackageEcosystem.COMPOSER to "Packagist",
                PackageEcosystem.NUGET to "NuGet",
                PackageEcosystem.SWIFT to "SwiftURL",
            )

        /**
         * Reverse lookup used by parse. It depends on the names in ecosystemNames being unique,
         * since a duplicate name would keep only the last ecosystem.
         */
        private val ecosystemsByName = ecosystemNames.entries.associate { (ecosystem, name) -> name to ecosystem }

        /**
         * An id goes on the request path as-is, so only ids of this shape are
         * let through to a request.
         */
        private val idPattern = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,99}")

        /**
         * Turns an OSV vulnerability record into an [Advisory].
         * Null when the record has no id to show for itself.
         */
        fun parse(node: JsonNode): Advisory? {
            val id = node.path("id").asString().takeIf { it.isNotEmpty() } ?: return null

            val affected = linkedMapOf<PackageId, MutableList<String>>()
            for (entry in node.path("affected")) {
                // Affected entries in ecosystems outside the table, or without a package name, are
                // skipped.
                val ecosystem = ecosystemsByName[entry.path("package").path("ecosystem").asString()] ?: continue
                val name = entry.path("package").path("name").asString().takeIf { it.isNotEmpty() } ?: continue
                // Only fixed events are collected, across every range, so a package with no fix
                // yet gathers an empty list.
                val fixed =
                    entry
                        .path("ranges")
                        .flatMap { range ->
                            range.path("events").mapNotNull { event -> event.get("fixed")?.asString() }
                        }
                // Several entries naming the same package are merged into one list.
                affected.getOrPut(PackageId(ecosystem, name)) { mutableListOf() } += fixed
            }

            // Packages with no fixed version are dropped from affected, and duplicate versions
            // collapse. For example, two entries for one package, both fixed at 1.2.3, give a
            // single 1.2.3.
            return Advisory(
                id = id,
                summary = node.path("summary").asString().takeIf { it.isNotEmpty() },
                severity = Severity.parse(node.path("database_specific").path("severity").asString().takeIf { it.isNotEmpty() }),
                aliases = node.path("aliases").mapNotNull { alias -> alias.asString().takeIf { it.isNotEmpty() } },
                fixes = affected.filterValues { it.isNotEmpty() }.mapValues { it.value.distinct() },
            )
        }
    }
}
