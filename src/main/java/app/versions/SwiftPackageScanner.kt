package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.VersionSite

class SwiftPackageScanner : VersionSiteLookup {
    /** Argument labels that carry the dependency version or its floor. */
    private val versionKeys = setOf("from", "exact")

    override fun isSupported(fileName: String): Boolean {
        // Only the exact file name matches, so any other manifest file name is not scanned.
        return fileName == "Package.swift"
    }

    override fun getVersionSites(content: String): List<VersionSite> {
        val tree = ParserRegistry.parse("swift", content)
        val reader = ValueExtractor(tree, LineIndex(content))
        // descendants visits every node, so a package call nested at any depth yields its own site.
        return tree.root().descendants()
            .filter { isPackageCall(reader, it) }
            .mapNotNull { toVersionSite(reader, it) }
            .toList()
    }

    /** The callee of a `call_expression`, recovered from its operand. */
    private fun prefixTargetName(call: SyntaxNode, reader: ValueExtractor): String? {
        val callee = call.children().firstOrNull() ?: return null
        // Only a callee parsed as prefix_expression counts, so a call written without that form is
        // never matched.
        if (callee.type() != "prefix_expression") return null
        return reader.textOf(callee.childByField("target") ?: return null)
    }

    /** The label written before a `value_argument`, for example `url`. */
    private fun argumentName(argument: SyntaxNode, reader: ValueExtractor): String? {
        return reader.textOf(argument.childByField("name") ?: return null).trim()
    }

    private fun isPackageCall(
        reader: ValueExtractor,
        node: SyntaxNode,
    ): Boolean {
        return node.type() == "call_expression" &&
            prefixTargetName(node, reader) == "package"
    }

    private fun toVersionSite(
        reader: ValueExtractor,
        call: SyntaxNode,
    ): VersionSite? {
        val arguments = call.childOfType("call_suffix")
            ?.childOfType("value_arguments")?.children().orEmpty()
            .filter { it.type() == "value_argument" }

        // A dependency without a url argument yields no site, and the whole call is skipped.
        val url = arguments.firstOrNull { argumentName(it, reader) == "url" }
            ?.childByField("value")?.let { reader.extractQuoted(it) }?.first
            ?: return null

        // The version label may also sit in a nested argument, e.g. `.upToNextMinor(from:)`.
        val floor = arguments.asSequence()
            .flatMap { it.descendants() }
            .firstOrNull { it.type() == "value_argument" && argumentName(it, reader) in versionKeys }
            ?.childByField("value")
            ?: return null
        // A version given as a variable or any other non-literal expression yields no site.
        if (floor.type() != "line_string_literal") return null

        return reader.siteOf(
            floor, listOf(PackageId(PackageEcosystem.SWIFT, url)), url.removeSuffix(".git").substringAfterLast('/'),
        )
    }
}
