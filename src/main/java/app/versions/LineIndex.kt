package app.versions

class LineIndex(
    private val text: String,
) {
    /**
     * For all-ASCII text byte and character offsets coincide, so the byte map is never built.
     */
    private val ascii = text.all { it.code < 0x80 }

    /** UTF-8 byte offset to UTF-16 index, built lazily. */
    private val byteToCharMap by lazy { buildByteToCharMap() }

    /** Character offset where each (0-based) line starts, built once. */
    private val lineStarts: IntArray by lazy { buildLineStarts() }

    fun charIndex(byteIndex: Int): Int {
        if (ascii) return byteIndex
        // Out-of-range offsets clamp to the ends; every byte of a multi-byte character maps to its
        // first index, e.g. "é" at 0 covers bytes 0 and 1.
        return byteToCharMap[byteIndex.coerceIn(0, byteToCharMap.size - 1)]
    }

    /** The 1-based [line] without its terminator, or `""` past the end. */
    fun lineText(line: Int): String {
        val start = lineStart(line) ?: return ""
        // The next line's start minus one drops the '\n'; the last line runs to the end of the
        // text.
        val end = lineStarts.getOrNull(line)?.minus(1) ?: text.length
        return text.substring(start, end).removeSuffix("\r")
    }

    /**
     * Lines are 1-based; 0, negatives and lines past the end give null.
     */
    fun lineStart(line: Int): Int? = lineStarts.getOrNull(line - 1)

    /** 0-based line and column containing [index]. */
    fun lineColumn(index: Int): Pair<Int, Int> {
        val match = lineStarts.binarySearch(index)
        val line = (if (match >= 0) match else -match - 2).coerceAtLeast(0)
        return line to (index - lineStarts[line])
    }

    private fun buildByteToCharMap(): IntArray {
        val bytes = text.toByteArray()
        val map = IntArray(bytes.size + 1)
        var byteOffset = 0
        var charOffset = 0
        while (charOffset < text.length) {
            val c = text[charOffset]
            val width =
                when {
                    c.code < 0x80 -> 1
                    c.code < 0x800 -> 2
                    c.isHighSurrogate() && charOffset + 1 < text.length && text[charOffset + 1].isLowSurrogate() -> 4
                    // A lone surrogate is encoded as a single replacement byte.
                    Character.isSurrogate(c) -> 1
                    else -> 3
                }
            for (k in 0 until width) map[byteOffset + k] = charOffset
            byteOffset += width
            // A surrogate pair is one 4-byte code point spanning two chars.
            charOffset += if (width == 4) 2 else 1
        }
        // The end-of-text byte offset maps to text.length.
        map[bytes.size] = text.length
        return map
    }

    private fun buildLineStarts(): IntArray {
        val starts = mutableListOf(0)
        text.forEachIndexed { i, c -> if (c == '\n') starts.add(i + 1) }
        return starts.toIntArray()
    }
}
