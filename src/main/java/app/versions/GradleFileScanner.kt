package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.VersionSite

/**
 * [VersionSiteLookup] for Gradle build scripts (`build.gradle` / `.gradle.kts`): dependency
 * coordinates in `dependencies { }` blocks and versions declared inline on plugin `id ... version ...`
 * entries. Results are ordered by their position in the file.
 */
public class GradleFileScanner(private val isKotlin: Boolean) : VersionSiteLookup {

    /**
     * ".gradle.kts" does not end with ".gradle", so the Groovy scanner never accepts Kotlin
     * scripts and the reverse.
     */
    override fun isSupported(fileName: String): Boolean = fileName.endsWith(if (isKotlin) KT_SUFFIX else GROOVY_SUFFIX)

    override fun getVersionSites(contents: String): List<VersionSite> =
        scanVersions(contents, if (isKotlin) "kotlin" else "groovy")

    private fun scanVersions(contents: String, language: String): List<VersionSite> {
        val document = ParserRegistry.parse(language, contents)
        val extractor = ValueExtractor(document, LineIndex(contents))
        // The two grammars name their quoted-string nodes differently.
        val stringNodeTypes = if (language == "kotlin") setOf("string_literal") else setOf("string")

        val found = mutableListOf<VersionSite>()
        for (node in document.root().descendants()) {
            // coordinate shorthand lives in `dependencies { }` call strings
            if (node.type() in stringNodeTypes && hasDependenciesBlock(node, extractor)) {
                siteFromCoordinate(node, extractor)?.let { found.add(it) }
            }
            // `version "..."` where it follows a plugin name, e.g. id "plug" version "1.2.3" /
            // kotlin("plugin") version "1.2.3" / id("plug") version "1.2.3"
            siteFromVersionRef(node, extractor, stringNodeTypes)?.let { found.add(it) }
        }
        // A site reached more than once is kept only for its first start offset, then the list is
        // put in file order.
        return found.distinctBy { it.start }.sortedBy { it.start }
    }

    private fun siteFromCoordinate(node: SyntaxNode, extractor: ValueExtractor): VersionSite? {
        val (value, range) = extractor.extractQuoted(node) ?: return null
        val parts = value.split(':')
        // Only exact group:name:version coordinates count, e.g. "a:b:1.0". Four-part coordinates,
        // empty parts and parts containing whitespace are rejected.
        if (parts.size != 3 || parts.any { it.isBlank() || it.any(Char::isWhitespace) }) return null

        val group = parts[0]
        val name = parts[1]
        val ref = parts[2]
        // The version is the last segment, so it ends where the content ends. Example: content
        // 10..16 gives refEnd 17, and "1.2" starts at 14.
        val refEnd = range.last + 1 // end of the quoted content
        return VersionSite(
            listOf(PackageId(PackageEcosystem.MAVEN, "$group:$name")),
            ref,
            refEnd - ref.length,
            refEnd,
            "$group:$name",
        )
    }

    /** Site for a plugin's `version "..."` entry, or null if this node isn't one. */
    private fun siteFromVersionRef(node: SyntaxNode, extractor: ValueExtractor, stringNodeTypes: Set<String>): VersionSite? {
        val children = node.children().filter { !it.isExtra() }
        val idx = children.indexOfFirst { nodeName(it, extractor) == "version" }
        // "version" needs a plugin reference before it and a value after it.
        if (idx < 1 || idx + 1 >= children.size) return null

        val valueNode = children[idx + 1].takeIf { it.type() in stringNodeTypes } ?: return null

        val name = if (node.type() == "infix_expression") {
            // kotlin("plugin") version "x"  /  id("plugin") version "x"
            val call = children[idx - 1].takeIf { it.type() == "call_expression" } ?: return null
            // The callee text decides the plugin id, so only the kotlin(...) and id(...) forms
            // qualify.
            val callee = call.children().firstOrNull()?.let(extractor::textOf)
            val argument = call.descendants().firstOrNull { it.type() in stringNodeTypes } ?: return null
            val arg = extractor.extractQuoted(argument)?.first ?: return null
            when (callee) {
                "kotlin" -> "org.jetbrains.kotlin.$arg"
                "id" -> arg
                else -> return null
            }
        } else {
            // id "plugin" version "x"
            val plugin = children[idx - 1].takeIf { it.type() in stringNodeTypes } ?: return null
            val pluginName = extractor.extractQuoted(plugin)?.first ?: return null
            // In the Groovy form the plugin string must itself follow an `id`.
            if (idx < 2 || nodeName(children[idx - 2], extractor) != "id") return null
            pluginName
        }
        return extractor.siteOf(valueNode, listOf(PackageId(PackageEcosystem.GRADLE_PLUGIN, name)), name)
    }

    /** Identifier text of the node; a `unit` node counts when its single child is an identifier. */
    private fun nodeName(node: SyntaxNode, extractor: ValueExtractor): String? =
        when (node.type()) {
            "identifier",
            "simple_identifier" -> extractor.textOf(node)
            "unit" -> node.children().singleOrNull()
                ?.takeIf { it.type() == "identifier" }
                ?.let { extractor.textOf(it) }
            else -> null
        }

    /**
     * Any enclosing call or block headed by `dependencies` counts, so strings in nested calls
     * inside it qualify too.
     */
    private fun hasDependenciesBlock(node: SyntaxNode, extractor: ValueExtractor): Boolean =
        node.ancestors().any { block ->
            if (block.type() == "call_expression" || block.type() == "block") {
                val child = block.children().firstOrNull()
                val callee = child?.let { nodeName(it, extractor) }
                callee == "dependencies"
            } else {
                false
            }
        }

    private companion object {
        private const val GROOVY_SUFFIX = ".gradle"
        private const val KT_SUFFIX = ".gradle.kts"
    }
}
