/*
 * Turns TOML key nodes into string key paths and finds pairs and their values in a table node.
 * findStringValue chains findPair, valueNode and the reader's extractQuoted, and returns null as
 * soon as a step finds nothing.
 */
package app.versions

class TomlKeys(
    private val reader: ValueExtractor,
) {
    private val keyTypes = setOf("bare_key", "quoted_key", "dotted_key")

    /**
     * Dotted keys are flattened recursively. Quoted keys lose their first and last character, so
     * `"a.b"` stays one segment.
     */
    fun keyPath(node: SyntaxNode): List<String> =
        when (node.type()) {
            "dotted_key" -> node.children().filter { it.type() in keyTypes }.flatMap { keyPath(it) }
            "quoted_key" -> listOf(reader.textOf(node).trim().let { it.substring(1, it.length - 1) })
            else -> listOf(reader.textOf(node).trim())
        }

    fun firstKey(table: SyntaxNode): List<String> =
        table
            .children()
            .firstOrNull { it.type() in keyTypes }
            ?.let { keyPath(it) }
            .orEmpty()

    fun pairs(table: SyntaxNode): List<SyntaxNode> = table.children().filter { it.type() == "pair" }

    /** The key path written among the children of [node]. */
    fun headerKey(node: SyntaxNode): List<String> =
        node.children().firstOrNull { it.type() in keyTypes }?.let { keyPath(it) }.orEmpty()

    /** A pair's value is its last child other than the key, skipping anonymous tokens. */
    fun valueNode(pair: SyntaxNode): SyntaxNode? {
        // The key is excluded by identity, so a value node equal to it is kept.
        val key = pair.children().firstOrNull { it.type() in keyTypes }
        return pair
            .children()
            .lastOrNull { it !== key && !it.isAnonymous() }
    }

    /**
     * The whole path must match: keys "tool", "x" match `tool.x = 1`, but not `tool = 1`.
     */
    fun findPair(
        table: SyntaxNode,
        vararg keys: String,
    ): SyntaxNode? = pairs(table).firstOrNull { headerKey(it) == keys.toList() }

    fun findStringValue(
        table: SyntaxNode,
        vararg keys: String,
    ): String? {
        val value = valueNode(findPair(table, *keys) ?: return null) ?: return null
        // Values that are not strings, such as integers or inline tables, give null.
        if (value.type() != "string") return null
        return reader.extractQuoted(value)?.first
    }
}
