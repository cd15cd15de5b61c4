/*
 * Parses go.mod text and turns every require_spec node found anywhere in the tree into a site on
 * its version token, skipping indirect entries and pseudo-versions. Byte offsets from the tree
 * become character offsets through LineIndex.
 */
package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.VersionSite

/**
 * Locates the version of each directly-required module in a `go.mod`.
 *
 * Indirect entries (`// indirect` trailing comment) and pseudo-versions (`v0.0.0-<timestamp>-<hash>`)
 * are skipped.
 */
internal class GoModParser : VersionSiteLookup {
    /** A pseudo-version's shape: `<base>-<yyyymmddhhmmss>-<12 hex>`; a `+build` qualifier stripped first. */
    private val pseudoVersionPattern = Regex("""\d{14}-[0-9a-f]{12}$""")

    override fun isSupported(fileName: String) = fileName == "go.mod"

    override fun getVersionSites(text: String): List<VersionSite> {
        val tree = ParserRegistry.parse("gomod", text)
        val lines = LineIndex(text)
        return tree.root()
            .descendants()
            .filter { it.isRequireSpec() }
            .mapNotNull { moduleSite(tree, lines, it) }
            .toList()
    }

    private fun SyntaxNode.isRequireSpec() = type() == "require_spec"

    private fun moduleSite(tree: SyntaxTree, lines: LineIndex, spec: SyntaxNode): VersionSite? {
        // Matches a comment child whose text, after dropping // and surrounding spaces, begins
        // with indirect.
        val indirect = spec.children().any { it.isComment() && tree.text(it).removePrefix("//").trim().startsWith("indirect") }
        if (indirect) return null // not a direct dependency
        // A spec lacking a module path or a version gives no site.
        val module = spec.childOfType("module_path") ?: return null
        val name = tree.text(module)
        val version = spec.childOfType("version") ?: return null
        // v0.0.0-20210101120000-abcdef123456 ends in the timestamp-hash shape and is skipped; for
        // v2.0.0+incompatible only v2.0.0 is tested, so that entry stays.
        if (pseudoVersionPattern.containsMatchIn(tree.text(version).substringBefore('+'))) return null
        return VersionSite(
            packages = listOf(PackageId(PackageEcosystem.GO, name)),
            written = tree.text(version),
            start = lines.charIndex(version.startByte()),
            end = lines.charIndex(version.endByte()),
            label = name,
        )
    }
}
