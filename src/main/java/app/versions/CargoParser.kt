/*
 * Turns Cargo.toml text into a TOML syntax tree and reports where each dependency's version string
 * sits. Top-level tables come in two shapes: section tables holding one dependency per pair, and
 * dotted headers naming a single dependency. siteFor turns either shape into a site, and the
 * results are sorted by start offset.
 */
package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.VersionSite

/** Locates the version literal of each dependency in a `Cargo.toml`. */
internal class CargoParser : VersionSiteLookup {
    /** `[dependencies]` and its variants, plus any `[target.<cfg>.dependencies]` table. */
    private val manifestSections = setOf("dependencies", "dev-dependencies", "build-dependencies")

    override fun isSupported(fileName: String) = fileName == "Cargo.toml"

    override fun getVersionSites(text: String): List<VersionSite> {
        val tree = ParserRegistry.parse("toml", text)
        val ex = ValueExtractor(tree, LineIndex(text))
        val toml = TomlKeys(ex)
        val sites = mutableListOf<VersionSite>()
        for (table in tree.root().children().filter { it.type() == "table" }) {
            val key = toml.firstKey(table)
            when {
                // The header ends in a section name, as in [dependencies] or
                // [target.x.dependencies], so each pair's first key segment names a dependency.
                key.lastOrNull() in manifestSections ->
                    toml.pairs(table).mapNotNull { pair ->
                        siteFor(name = toml.headerKey(pair).firstOrNull(), value = toml.valueNode(pair), toml, ex)
                    }.forEach(sites::add)

                // For [dependencies.serde] the key is [dependencies, serde], so serde is the name
                // and the whole table is its value.
                key.size >= 2 && key[key.size - 2] in manifestSections ->
                    siteFor(name = key.last(), value = table, toml, ex)?.let(sites::add)
            }
        }
        return sites.sortedWith(SiteComparator())
    }

    private fun siteFor(name: String?, value: SyntaxNode?, toml: TomlKeys, ex: ValueExtractor): VersionSite? {
        name ?: return null
        value ?: return null
        // serde = "1.0" points the site at the literal itself; tables go through package renaming
        // below.
        return when (value.type()) {
            "string" -> ex.siteOf(value, listOf(PackageId(PackageEcosystem.CARGO, name)))

            "table", "inline_table" -> {
                // `path = ` / `git = ` entries have no registry coordinate to resolve.
                val pkg = toml.findStringValue(value, "package") ?: name
                // With foo = { package = "bar", version = "1" } the id is bar and the label is
                // foo; a missing or non-string version gives no site.
                toml
                    .findPair(value, "version")
                    ?.let(toml::valueNode)
                    ?.takeIf { it.type() == "string" }
                    ?.let { ex.siteOf(it, listOf(PackageId(PackageEcosystem.CARGO, pkg)), packageName = name) }
            }

            else -> {
                null
            }
        }
    }
}
