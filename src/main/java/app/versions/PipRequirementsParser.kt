/*
 * Turns pip requirement lines into version sites, keeping each requirement that pins exactly one
 * version with an allowed operator. offset shifts every reported range, so text cut from a larger
 * file maps back into it.
 */
package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.VersionSite

object PipRequirementsParser {

    private val versionOperators = setOf("==", ">=", "~=", "===")

    fun parseLines(content: String, offset: Int = 0): List<VersionSite> {
        // Adds a newline so the final line ends like the others.
        val text = if (content.endsWith("\n")) content else content + "\n"
        val tree = ParserRegistry.parse("requirements", text)
        val lines = LineIndex(text)
        return tree.root().descendants()
            .filter { it.type() == "requirement" }
            .mapNotNull { requirementToSite(tree, lines, text, offset, it) }
            .toList()
    }

    private fun requirementToSite(tree: SyntaxTree, lines: LineIndex, text: String, offset: Int, node: SyntaxNode): VersionSite? {
        val name = tree.text(node.childOfType("package") ?: return null).trim().takeIf { it.isNotEmpty() } ?: return null
        val children = node.childOfType("version_spec")?.children().orEmpty()
        // A spec such as >=1.0,<2.0 has two operator-version pairs and is dropped, since
        // singleOrNull needs exactly one.
        val spec = children.zipWithNext()
            .filter { (op, version) -> op.type() == "version_cmp" && version.type() == "version" }
            .singleOrNull() ?: return null
        val operator = tree.text(spec.first).trim()
        if (operator !in versionOperators) return null
        // Tree byte offsets become string indices here, so written and start/end line up with
        // text.
        val start = lines.charIndex(spec.second.startByte())
        val end = lines.charIndex(spec.second.endByte())
        return VersionSite(
            packages = listOf(PackageId(PackageEcosystem.PYPI, name)),
            written = text.substring(start, end),
            start = offset + start,
            end = offset + end,
            label = name,
        )
    }
}
