package app.versions

/** Document-coordinate locator for a `[prefix]value[suffix]` match on a single line. */
public object RangeLocator {

    /**
     * The range of [value] for the `[prefix]value[suffix]` match on [line], or null if the match is
     * missing or ambiguous (it occurs more than once on the line).
     */
    public fun locate(
        index: LineIndex,
        line: Int,
        prefix: String,
        value: String,
        suffix: String,
    ): IntRange? {
        val text = index.lineText(line)
        val needle = prefix + value + suffix
        val found = text.indexOf(needle)
        // Searching again from found + 1 also catches overlapping repeats, and these count as
        // ambiguous.
        if (found < 0 || text.indexOf(needle, startIndex = found + 1) >= 0) return null
        val lineStart = index.lineStart(line) ?: return null
        // Example: line start 40, match at 5, prefix length 2 gives start 47.
        val start = lineStart + found + prefix.length
        return start until start + value.length
    }
}
