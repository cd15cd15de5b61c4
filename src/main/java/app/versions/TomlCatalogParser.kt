/*
 * Collects library and plugin versions from a Gradle version catalog, along with the text range of
 * each version. The TOML tree is split into tables keyed by header. Entries in libraries and
 * plugins either carry their version inline and become sites at once, or point at an alias that is
 * gathered in refs. Once both tables are walked, each alias's string value in versions becomes one
 * site shared by every coordinate that references it. Inline and alias sites are then merged and
 * sorted by start offset.
 */
package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.VersionSite

/** Version sites in a Gradle `*.versions.toml` catalog. */
class TomlCatalogParser : VersionSiteLookup {
    override fun isSupported(filename: String) = filename.endsWith(".versions.toml")

    override fun getVersionSites(body: String): List<VersionSite> {
        val tree = ParserRegistry.parse("toml", body)
        val source = ValueExtractor(tree, LineIndex(body))
        val k = TomlKeys(source)
        val tables = tree.root().children().filter { it.type() == "table" }
            .associateBy { table -> k.firstKey(table).joinToString(".") }
        val versionPairs = tables["versions"]?.let { table ->
            k.pairs(table).associateBy { pair -> k.headerKey(pair).joinToString(".") }
        }.orEmpty()

        val out = mutableListOf<VersionSite>()
        // alias → coordinates that reference it through a `version.ref` key or `version = { ref = "..." }`
        val refs = linkedMapOf<String, MutableList<PackageId>>()

        listOf(
            "libraries" to PackageEcosystem.MAVEN,
            "plugins" to PackageEcosystem.GRADLE_PLUGIN,
        ).forEach { (tableName, ecosystem) ->
            tables[tableName]?.let { table ->
                k.pairs(table).forEach { pair -> addCatalogSite(k, source, out, refs, pair, ecosystem) }
            }
        }

        // [versions] entries supply the sites for the alias references collected above.
        val versionSites = refs.mapNotNull { (alias, ids) ->
            val value = versionPairs[alias]?.let { k.valueNode(it) }
            // An alias with no versions entry, or with a non-string value, produces no site.
            if (value == null || value.type() != "string") return@mapNotNull null
            // Calling distinct drops a coordinate that references the same alias more than once.
            source.siteOf(value, ids.distinct(), alias)
        }
        return (versionSites + out).sortedWith(CatalogStartComparator())
    }

    private fun addCatalogSite(
        k: TomlKeys,
        source: ValueExtractor,
        out: MutableList<VersionSite>,
        refs: LinkedHashMap<String, MutableList<PackageId>>,
        pair: SyntaxNode,
        ecosystem: PackageEcosystem,
    ) {
        val value = k.valueNode(pair) ?: return
        if (value.type() == "string") {
            val (literal, range) = source.extractQuoted(value) ?: return
            val parts = literal.split(":")
            // Maven shorthand needs group:artifact:version and plugin shorthand needs id:version,
            // so a Maven string such as g:a is skipped.
            if (parts.size != if (ecosystem == PackageEcosystem.MAVEN) 3 else 2) return
            val name = parts.dropLast(1).joinToString(":")
            val version = parts.last()
            // The version is taken as the literal's tail: with range.last at 40 and version 1.2,
            // start is 38 and end is 41.
            out += VersionSite(
                listOf(PackageId(ecosystem, name)), version,
                range.last + 1 - version.length, range.last + 1, name,
            )
            return
        }
        if (value.type() != "inline_table") return
        // A module key wins; otherwise group and name must both be present.
        val name = if (ecosystem == PackageEcosystem.MAVEN) {
            k.findStringValue(value, "module")
                ?: k.findStringValue(value, "group")?.let { group -> k.findStringValue(value, "name")?.let { "$group:$it" } }
        } else {
            k.findStringValue(value, "id")
        } ?: return
        val id = PackageId(ecosystem, name)
        // A `version.ref` dotted key, or `version = { ref = "..." }`.
        val alias = k.findStringValue(value, "version", "ref")
            ?: k.findPair(value, "version")?.let { k.valueNode(it) }
                ?.takeIf { it.type() == "inline_table" }?.let { k.findStringValue(it, "ref") }
        if (alias != null) {
            // Referenced versions are resolved only after every table is read, since one alias can
            // serve several coordinates.
            refs.getOrPut(alias) { mutableListOf() }.add(id)
            return
        }
        val inline = k.findPair(value, "version")?.let { k.valueNode(it) }
        // A version that is neither a reference nor a string gives no site.
        if (inline != null && inline.type() == "string") source.siteOf(inline, listOf(id), name)?.let { out += it }
    }
}
