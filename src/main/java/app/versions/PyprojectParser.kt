/*
 * Collects PyPI version sites from pyproject.toml across three layouts. Project dependencies and
 * optional or grouped dependency arrays hold requirement strings, which go to
 * PipRequirementsParser with the string's start so sites point into the whole file. Poetry
 * dependency tables give a version as a string or as the version key of an inline table. Sites
 * from all tables are sorted by start offset.
 */
package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.VersionSite

class PyprojectParser : VersionSiteLookup {

    /**
     * Orders by start only; sortedWith is stable, so equal starts keep their order.
     */
    private class StartComparator : Comparator<VersionSite> {
        override fun compare(a: VersionSite, b: VersionSite) = a.start.compareTo(b.start)
    }

    override fun isSupported(fileName: String) = fileName == "pyproject.toml"

    override fun getVersionSites(content: String): List<VersionSite> {
        val tree = ParserRegistry.parse("toml", content)
        val extractor = ValueExtractor(tree, LineIndex(content))
        val keys = TomlKeys(extractor)
        val sites = mutableListOf<VersionSite>()
        tree.root().children().filter { t -> t.type() == "table" }.forEach { table ->
            val header = keys.firstKey(table)
            if (header == listOf("project")) {
                keys.findPair(table, "dependencies")?.let { p -> keys.valueNode(p) }?.let { v -> sites.addAll(parseStringArray(v, extractor)) }
                return@forEach
            }
            if (header == listOf("project", "optional-dependencies") || header == listOf("dependency-groups")) {
                keys.pairs(table).mapNotNull { p -> keys.valueNode(p) }.forEach { v -> sites.addAll(parseStringArray(v, extractor)) }
                return@forEach
            }
            // Matches tool.poetry.dependencies and also group tables such as
            // tool.poetry.group.dev.dependencies, since only the first two keys and the last are
            // checked.
            if (header.take(2) == listOf("tool", "poetry") && header.last() == "dependencies") {
                keys.pairs(table).forEach { p ->
                    val name = keys.headerKey(p).firstOrNull() ?: return@forEach
                    // The python entry is the interpreter constraint, not a package.
                    if (name == "python") return@forEach
                    val value = keys.valueNode(p) ?: return@forEach
                    val string = if (value.type() == "inline_table") {
                        keys.findPair(value, "version")?.let { vp -> keys.valueNode(vp) }
                    } else value
                    if (string?.type() == "string") {
                        extractor.siteOf(string, listOf(PackageId(PackageEcosystem.PYPI, name)))?.let { s -> sites.add(s) }
                    }
                }
            }
        }
        return sites.sortedWith(StartComparator())
    }

    private fun parseStringArray(node: SyntaxNode, extractor: ValueExtractor): List<VersionSite> {
        // A value that is not an array, such as a single string, yields nothing.
        val items = if (node.type() == "array") node.children() else emptyList()
        return items.filter { n -> n.type() == "string" }
            .mapNotNull { n -> extractor.extractQuoted(n) }
            .flatMap { (text, range) -> PipRequirementsParser.parseLines(text, range.first) }
    }
}
