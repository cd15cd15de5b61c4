/*
 * Parses a Gemfile as Ruby, walks every node of the tree and picks out gem calls that have no
 * receiver. Each call yields a site on its single version string, in traversal order.
 */
package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.VersionSite

/** Locates the version literal of each `gem` call in a `Gemfile`. */
internal class GemfileParser : VersionSiteLookup {
    override fun isSupported(fileName: String) = fileName == "Gemfile" || fileName == "gems.rb"

    override fun getVersionSites(text: String): List<VersionSite> {
        val tree = ParserRegistry.parse("ruby", text)
        val ex = ValueExtractor(tree, LineIndex(text))
        return tree.root()
            .descendants()
            .filter { it.isGemCall(tree) }
            .mapNotNull { gemSite(ex, it) }
            .toList()
    }

    /**
     * A receiver, as in obj.gem, disqualifies the call.
     */
    private fun SyntaxNode.isGemCall(tree: SyntaxTree) = type() == "call" &&
        childByField("method")?.let { tree.text(it) } == "gem" &&
        childByField("receiver") == null

    private fun gemSite(ex: ValueExtractor, call: SyntaxNode): VersionSite? {
        // Only string arguments count, so keyword options such as require: false are ignored.
        val strings = call.childByField("arguments")?.children().orEmpty().filter { it.type() == "string" }
        val name = ex.extractQuoted(strings.firstOrNull() ?: return null)?.first ?: return null
        // gem "rails", ">= 6", "< 8" has two constraint strings and gives no site.
        val version = strings.drop(1).singleOrNull() ?: return null // exactly one version string after the name
        return ex.siteOf(version, listOf(PackageId(PackageEcosystem.GEM, name)))
    }
}
