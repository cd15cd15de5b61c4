package app.versions

import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.VersionSite

/**
 * Reads quoted host-language values out of a syntax tree and turns them into [VersionSite]s with
 * document-coordinate ranges.
 */
public class ValueExtractor internal constructor(
    private val document: SyntaxTree,
    private val offsets: LineIndex,
) {
    /**
     * The content of a quoted literal ([node] is a quoted-string node) plus its enclosed range in
     * the document, or null if its text is empty or contains interpolation. Text without a
     * recognized quoting is taken as it is.
     */
    public fun extractQuoted(node: SyntaxNode): Pair<String, IntRange>? {
        val text = document.text(node)
        // An empty node text gives no value.
        if (text.isEmpty()) return null

        // The length check keeps a lone quote character from matching as both its own opener and
        // closer.
        val quote = QUOTES.firstOrNull { q ->
            text.length >= 2 * q.length && text.startsWith(q) && text.endsWith(q)
        }
        val content = if (quote != null) text.substring(quote.length, text.length - quote.length) else text

        // can't characterize a templated value
        if ("\${" in content || "#{" in content) return null
        // In double quotes '$' begins a template. Single-quoted text keeps '$' literally.
        if (quote != null && quote.first() == '"' && '$' in content) return null

        // node offsets are in bytes, so the quote's inset is counted in bytes too
        val inset = quote?.toByteArray(Charsets.UTF_8)?.size ?: 0
        // Example: a node starting at byte 10 with a one-byte quote has its content begin at byte
        // 11.
        val start = offsets.charIndex(node.startByte() + inset)
        val end = offsets.charIndex(node.endByte() - inset)
        return content to (start until end)
    }

    /** The raw source text of [node]. */
    public fun textOf(node: SyntaxNode): String = document.text(node)

    /** A [VersionSite] for host-language quoted-string [node], or null if it can't be characterized. */
    public fun siteOf(
        node: SyntaxNode,
        locations: List<PackageId>,
        packageName: String = locations.first().name,
    ): VersionSite? {
        val (currentVersion, range) = extractQuoted(node) ?: return null
        // An exclusive end: range.last + 1 equals range.first when the content is empty.
        return VersionSite(locations, currentVersion, range.first, range.last + 1, packageName)
    }

    private companion object {
        // order matters: a triple quote must be tested before the single quote it contains
        val QUOTES = listOf("\"\"\"", "'''", "\"", "'")
    }
}
