package app.versions

/**
 * A stand-in for a tree-sitter Groovy/Gradle-DSL grammar, reading only what [GradleFileScanner]
 * reads. No registry serves such a grammar, so this small hand-written parser builds the same
 * [SyntaxNode] shape the scanner expects:
 *
 * - the script is a `source_file` of `command`s;
 * - `name { … }` is a `block` whose first child is `unit(identifier)` and whose other children are
 *   the body's commands (a nested block stands in the body as a command of its own);
 * - `implementation 'g:a:1.0'` is `command(unit(identifier), string)`;
 * - `implementation("g:a:1.0")` is `command(unit(func(identifier, arg_block(string))))`;
 * - `id 'p' version '1.0'` is `command(unit(identifier), string, unit(identifier), string)`.
 *
 * Strings keep their quotes, offsets are UTF-8 byte offsets into the given bytes, and comments
 * are left out of the tree (the scanner ignores extras anyway). Anything else, such as
 * assignments, operators or closure parameters, is skipped token by token, so the parser never
 * throws and still finds the strings the scanner looks for.
 */
object GroovyDslParser {

    fun parse(bytes: ByteArray): SyntaxNode = Parser(tokenize(bytes)).sourceFile(bytes.size)

    private enum class Kind { IDENT, STRING, NUMBER, LPAREN, RPAREN, LBRACK, RBRACK, LBRACE, RBRACE, NEWLINE, SEMI, DOT, PUNCT, EOF }

    private class Tok(val kind: Kind, val start: Int, val end: Int)

    private fun tokenize(b: ByteArray): List<Tok> {
        // Bytes of multi-byte UTF-8 characters are all >= 0x80; they only occur in strings,
        // comments and identifiers, so working on bytes keeps offsets in bytes for free.
        fun at(k: Int): Int = if (k < b.size) b[k].toInt() and 0xFF else -1
        fun identPart(c: Int) = c == '_'.code || c == '$'.code || c >= 0x80 || Character.isLetterOrDigit(c)
        val out = ArrayList<Tok>()
        var i = 0
        while (i < b.size) {
            val c = at(i)
            val start = i
            val kind: Kind? = when {
                c == '\n'.code -> { i++; Kind.NEWLINE }
                c == ' '.code || c == '\t'.code || c == '\r'.code || c == 0x0C -> { i++; null }
                // A backslash before a newline joins the two lines.
                c == '\\'.code && at(i + 1) == '\n'.code -> { i += 2; null }
                // Line comments stop before their newline, which still ends the statement.
                c == '/'.code && at(i + 1) == '/'.code || i == 0 && c == '#'.code && at(1) == '!'.code -> {
                    while (i < b.size && at(i) != '\n'.code) i++
                    null
                }
                c == '/'.code && at(i + 1) == '*'.code -> {
                    i += 2
                    while (i < b.size && !(at(i) == '*'.code && at(i + 1) == '/'.code)) i++
                    i = minOf(i + 2, b.size)
                    null
                }
                c == '\''.code || c == '"'.code -> {
                    val (end, closed) = stringEnd(b, i)
                    i = end
                    // An unclosed string is no value to report; it is skipped like an operator.
                    if (closed) Kind.STRING else Kind.PUNCT
                }
                c in '0'.code..'9'.code -> {
                    // 1.0, 0x1F, 10L; a '.' counts only before a digit so `1..3` stays a range.
                    while (identPart(at(i)) || at(i) == '.'.code && at(i + 1) in '0'.code..'9'.code) i++
                    Kind.NUMBER
                }
                identPart(c) -> { while (identPart(at(i))) i++; Kind.IDENT }
                else -> {
                    i++
                    when (c.toChar()) {
                        '(' -> Kind.LPAREN
                        ')' -> Kind.RPAREN
                        '[' -> Kind.LBRACK
                        ']' -> Kind.RBRACK
                        '{' -> Kind.LBRACE
                        '}' -> Kind.RBRACE
                        ';' -> Kind.SEMI
                        '.' -> Kind.DOT
                        else -> Kind.PUNCT
                    }
                }
            }
            if (kind != null) out += Tok(kind, start, i)
        }
        out += Tok(Kind.EOF, b.size, b.size)
        return out
    }

    /**
     * End (exclusive) of the string opening at [i] ('…', "…", '''…''' or """…"""), and whether its
     * closing quote was found.
     */
    private fun stringEnd(b: ByteArray, i: Int): Pair<Int, Boolean> {
        fun at(k: Int): Int = if (k < b.size) b[k].toInt() and 0xFF else -1
        val q = at(i)
        val triple = at(i + 1) == q && at(i + 2) == q
        val quoteLen = if (triple) 3 else 1
        var j = i + quoteLen
        var depth = 0 // brace depth inside a GString's ${ … }, where quotes may nest
        while (j < b.size) {
            val c = at(j)
            when {
                c == '\\'.code -> j += 2
                depth > 0 -> { if (c == '{'.code) depth++ else if (c == '}'.code) depth--; j++ }
                q == '"'.code && c == '$'.code && at(j + 1) == '{'.code -> { depth = 1; j += 2 }
                // Groovy one-line strings cannot span lines, so an unclosed one ends with its line.
                !triple && c == '\n'.code -> return j to false
                c == q && (!triple || at(j + 1) == q && at(j + 2) == q) -> return j + quoteLen to true
                else -> j++
            }
        }
        return b.size to false
    }

    private class Parser(private val toks: List<Tok>) {
        private var pos = 0
        private var prevEnd = 0 // end of the last consumed token other than a newline
        private var prevKind = Kind.NEWLINE

        private fun peek(): Tok = toks[pos]

        private fun next(): Tok {
            val t = toks[pos]
            if (t.kind != Kind.EOF) pos++
            if (t.kind != Kind.NEWLINE) { prevEnd = t.end; prevKind = t.kind }
            return t
        }

        fun sourceFile(size: Int): SyntaxNode {
            val commands = mutableListOf<SyntaxNode>()
            while (peek().kind != Kind.EOF) {
                commands += body()
                // A '}' with no block to close is dropped and parsing goes on.
                if (peek().kind == Kind.RBRACE) next()
            }
            return SyntaxNode("source_file", 0, size, commands)
        }

        /** Commands up to the '}' closing the current block, or the end of input. */
        private fun body(): List<SyntaxNode> {
            val commands = mutableListOf<SyntaxNode>()
            while (true) {
                when (peek().kind) {
                    Kind.EOF, Kind.RBRACE -> return commands
                    Kind.NEWLINE, Kind.SEMI, Kind.RPAREN, Kind.RBRACK -> next()
                    else -> statement()?.let { commands += it }
                }
            }
        }

        /** One statement as a `command` of its units and strings; a lone block stands as itself. */
        private fun statement(): SyntaxNode? {
            val items = mutableListOf<SyntaxNode>()
            loop@ while (true) {
                val t = peek()
                when (t.kind) {
                    Kind.EOF, Kind.RBRACE -> break@loop
                    Kind.SEMI -> { next(); break@loop }
                    Kind.NEWLINE -> {
                        // A line ending in an operator or comma (`a =`, `x,`), or a next line
                        // starting with '.' (a method chain), continues the statement.
                        val following = toks.subList(pos, toks.size).first { it.kind != Kind.NEWLINE }
                        if (prevKind != Kind.PUNCT && prevKind != Kind.DOT && following.kind != Kind.DOT) break@loop
                        next()
                    }
                    Kind.RPAREN, Kind.RBRACK -> next()
                    else -> item()?.let { items += it }
                }
            }
            return when {
                items.isEmpty() -> null
                items.size == 1 && items[0].type() == "block" -> items[0]
                else -> SyntaxNode("command", items.first().startByte(), items.last().endByte(), items)
            }
        }

        /** One operand: a string, number, unit, group or closure; operators give null. */
        private fun item(): SyntaxNode? {
            val t = peek()
            return when (t.kind) {
                Kind.LBRACE -> braced("closure", null, t.start)
                Kind.LPAREN -> group(Kind.RPAREN, "arg_block")
                Kind.LBRACK -> group(Kind.RBRACK, "list")
                else -> {
                    next()
                    when (t.kind) {
                        Kind.STRING -> SyntaxNode("string", t.start, t.end)
                        Kind.NUMBER -> SyntaxNode("number", t.start, t.end)
                        Kind.IDENT -> afterIdentifier(t)
                        else -> null
                    }
                }
            }
        }

        /** `name { … }` is a block, `name(…)` a call (with an optional trailing closure), else a unit. */
        private fun afterIdentifier(t: Tok): SyntaxNode {
            val identifier = SyntaxNode("identifier", t.start, t.end)
            return when (peek().kind) {
                Kind.LBRACE -> braced("block", SyntaxNode("unit", t.start, t.end, listOf(identifier)), t.start)
                Kind.LPAREN -> {
                    val parts = mutableListOf(identifier, group(Kind.RPAREN, "arg_block"))
                    if (peek().kind == Kind.LBRACE) parts += braced("closure", null, peek().start)
                    SyntaxNode("unit", t.start, prevEnd, listOf(SyntaxNode("func", t.start, prevEnd, parts)))
                }
                else -> SyntaxNode("unit", t.start, t.end, listOf(identifier))
            }
        }

        /** `{ body }` from the '{' at [peek]; an unclosed one ends at the last token read. */
        private fun braced(type: String, head: SyntaxNode?, start: Int): SyntaxNode {
            next()
            val children = listOfNotNull(head) + body()
            if (peek().kind == Kind.RBRACE) next()
            return SyntaxNode(type, start, prevEnd, children)
        }

        /** `( … )` or `[ … ]`: operands up to [close]; newlines inside don't end anything. */
        private fun group(close: Kind, type: String): SyntaxNode {
            val start = next().start
            val items = mutableListOf<SyntaxNode>()
            while (true) {
                when (peek().kind) {
                    // A '}' means the brackets were never closed; leave it to the enclosing block.
                    Kind.EOF, Kind.RBRACE -> break
                    close -> { next(); break }
                    Kind.NEWLINE, Kind.SEMI, Kind.RPAREN, Kind.RBRACK -> next()
                    else -> item()?.let { items += it }
                }
            }
            return SyntaxNode(type, start, prevEnd, items)
        }
    }
}
