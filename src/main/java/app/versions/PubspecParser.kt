/*
 * Finds the version constraints of Dart packages in pubspec.yaml. The first block mapping in the
 * tree is taken as the top level; under each dependency section key, every entry becomes a site
 * when its value is a scalar or a nested mapping holding a version scalar. Entries with no
 * version, such as path or git sources without one, are skipped.
 */
package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.VersionSite

class PubspecParser : VersionSiteLookup {

    private val dependencySections = setOf("dependencies", "dev_dependencies", "dependency_overrides")
    private val scalarStyles = setOf("plain_scalar", "double_quote_scalar", "single_quote_scalar")

    override fun isSupported(fileName: String) = fileName == "pubspec.yaml"

    override fun getVersionSites(content: String): List<VersionSite> {
        val tree = ParserRegistry.parse("yaml", content)
        val extractor = ValueExtractor(tree, LineIndex(content))
        val sites = mutableListOf<VersionSite>()
        val root = tree.root()
        // With no block mapping anywhere, the file yields no sites.
        val document = root.descendants().firstOrNull { n -> n.type() == "block_mapping" } ?: return emptyList()
        blockPairs(document).filter { p -> keyOf(p, extractor) in dependencySections }.forEach { p ->
            val mapping = p.childByField("value")?.descendants()?.firstOrNull { n -> n.type() == "block_mapping" } ?: return@forEach
            blockPairs(mapping).forEach { d ->
                val name = keyOf(d, extractor) ?: return@forEach
                siteFor(d, name, extractor)?.let { s -> sites.add(s) }
            }
        }
        return sites
    }

    // The version is either a scalar value or the "version" entry of a nested mapping.
    private fun siteFor(pair: SyntaxNode, name: String, extractor: ValueExtractor): VersionSite? {
        val value = pair.childByField("value") ?: return null
        // For http: ^1.2.0 the scalar is ^1.2.0; for a mapping with path: ../x and version: ^2.0.0
        // it is ^2.0.0; with no version key the entry gives null.
        val scalar = scalarChild(value) ?: run {
            value.descendants().firstOrNull { n -> n.type() == "block_mapping" }
                ?.let { m -> blockPairs(m).firstOrNull { p -> keyOf(p, extractor) == "version" } }
                ?.childByField("value")
                ?.let { v -> scalarChild(v) }
        } ?: return null
        return extractor.siteOf(scalar, listOf(PackageId(PackageEcosystem.PUB, name)))
    }

    private fun blockPairs(node: SyntaxNode): List<SyntaxNode> =
        node.children().filter { it.type() == "block_mapping_pair" }

    private fun scalarChild(node: SyntaxNode): SyntaxNode? {
        // Only a flow_node holds scalars; a nested mapping value gives null, which sends siteFor
        // to its mapping branch.
        if (node.type() != "flow_node") return null
        return node.children().firstOrNull { it.type() in scalarStyles }
    }

    private fun keyOf(node: SyntaxNode, extractor: ValueExtractor): String? {
        val key = node.childByField("key") ?: return null
        val scalar = scalarChild(key) ?: return null
        // Section and package names are compared using the first element of extractQuoted's pair.
        return extractor.extractQuoted(scalar)?.first
    }
}
