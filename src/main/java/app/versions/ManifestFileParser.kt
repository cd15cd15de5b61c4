package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.VersionSite

/**
 * [VersionSiteLookup] for simple per-filetype manifests (e.g. package.json, composer.json) parsed
 * with the syntax tree. For each dependency map ([dependencyKeys]) it yields one site per
 * `"name": "range"` entry whose name passes [keyFilter], covering the quoted range.
 */
public class ManifestFileParser(
    private val fileName: String,
    private val ecosystem: PackageEcosystem,
    private val dependencyKeys: Set<String>,
    private val keyFilter: (String) -> Boolean = { true },
) : VersionSiteLookup {

    // The match is on the exact name, case included.
    override fun isSupported(fileName: String): Boolean = fileName == this.fileName

    override fun getVersionSites(contents: String): List<VersionSite> {
        val document = ParserRegistry.parse("json", contents)
        val extractor = ValueExtractor(document, LineIndex(contents))
        // A document whose top level is not an object yields no sites.
        val root = document.root().children().firstOrNull { it.type() == "object" } ?: return emptyList()

        return pairsOf(root)
            .filter { keyText(it, extractor) in dependencyKeys }
            .flatMap { section ->
                val deps = section.childByField("value")
                // A section that is null, an array or a scalar contributes nothing.
                if (deps == null || deps.type() != "object") {
                    emptyList<VersionSite>()
                } else {
                    pairsOf(deps).mapNotNull { dep ->
                        val key = keyText(dep, extractor) ?: return@mapNotNull null
                        // For composer.json this drops entries without '/', such as "php".
                        if (!keyFilter(key)) return@mapNotNull null
                        // Non-string values such as objects or numbers are skipped.
                        val value = dep.childByField("value")?.takeIf { it.type() == "string" } ?: return@mapNotNull null
                        // siteOf returns null for interpolated values, and mapNotNull drops them.
                        // The package name defaults to the key.
                        extractor.siteOf(value, listOf(PackageId(ecosystem, key)))
                    }
                }
            }
    }

    private fun pairsOf(root: SyntaxNode): List<SyntaxNode> = root.children().filter { it.type() == "pair" }

    private fun keyText(pair: SyntaxNode, extractor: ValueExtractor): String? =
        pair.childByField("key")?.let { extractor.extractQuoted(it)?.first }

    public companion object {
        public val packageJson: ManifestFileParser = ManifestFileParser(
            fileName = "package.json",
            ecosystem = PackageEcosystem.NPM,
            dependencyKeys = setOf("dependencies", "devDependencies", "peerDependencies", "optionalDependencies"),
        )

        /** Only requirement names containing a '/' are kept. */
        public val composerJson: ManifestFileParser = ManifestFileParser(
            fileName = "composer.json",
            ecosystem = PackageEcosystem.COMPOSER,
            dependencyKeys = setOf("require", "require-dev"),
            keyFilter = { name -> '/' in name },
        )
    }
}
