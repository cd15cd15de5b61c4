package app.versions

/**
 * A parsed document: its [root] node over the UTF-8 bytes of the text. Node offsets are byte
 * offsets into those bytes, as tree-sitter gives them.
 */
class SyntaxTree(private val bytes: ByteArray, private val root: SyntaxNode) {
    fun root(): SyntaxNode = root

    /** The source text a node covers. */
    fun text(node: SyntaxNode): String =
        String(bytes, node.startByte(), node.endByte() - node.startByte(), Charsets.UTF_8)
}

/**
 * One node of a [SyntaxTree]: its grammar [type], its byte range and its children, each under the
 * field name the grammar gives it, if any. A plain value, so a parser other than tree-sitter can
 * build one too.
 */
class SyntaxNode(
    private val type: String,
    private val startByte: Int,
    private val endByte: Int,
    private val children: List<SyntaxNode> = emptyList(),
    private val fieldNames: List<String?> = children.map { null },
    private val named: Boolean = true,
    private val extra: Boolean = false,
) {
    private var parent: SyntaxNode? = null

    init {
        children.forEach { it.parent = this }
    }

    fun type(): String = type

    fun startByte(): Int = startByte

    fun endByte(): Int = endByte

    /** All children, named and anonymous (punctuation, keywords). */
    fun children(): List<SyntaxNode> = children

    /** Anonymous nodes are the grammar's literal tokens, such as `=` or `,`. */
    fun isAnonymous(): Boolean = !named

    /** Extras, such as comments, may stand anywhere between the grammar's nodes. */
    fun isExtra(): Boolean = extra

    fun isComment(): Boolean = type == "comment"

    /** The first child under the grammar's field [name]. */
    fun childByField(name: String): SyntaxNode? = children.indices.firstOrNull { fieldNames[it] == name }?.let { children[it] }

    fun childOfType(type: String): SyntaxNode? = children.firstOrNull { it.type == type }

    /** This node and every node below it, in document order. */
    fun descendants(): Sequence<SyntaxNode> = sequence {
        yield(this@SyntaxNode)
        children.forEach { yieldAll(it.descendants()) }
    }

    /** The enclosing nodes, nearest first. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }
}
