/*
 * Compares versions shaped like `a.b.c-tag`. `parseParts` first strips whitespace, a leading `v`
 * and any `+build` suffix. It then turns the core into `BigInteger` parts and splits the tail
 * after the first `-` into dot tokens. `compare` orders the cores, then the tags, and `isStable`
 * and `isValid` use the same stripping.
 */
package app.versions

import java.math.BigInteger

/** Simple `a.b.c` comparison with an optional `-qualifier` tail. */
object DottedScheme : VersionComparator {
    override fun compare(left: String, right: String): Int {
        val (l, lTag) = parseParts(left)
        val (r, rTag) = parseParts(right)
        // Missing parts count as zero, so `1.2` and `1.2.0` tie and the comparison falls through
        // to the tags.
        for (i in 0 until maxOf(l.size, r.size)) {
            val a = l.getOrElse(i) { BigInteger.ZERO }
            val b = r.getOrElse(i) { BigInteger.ZERO }
            if (a.compareTo(b) != 0) return a.compareTo(b)
        }
        if (lTag.isEmpty() && rTag.isEmpty()) return 0
        if (lTag.isEmpty()) return 1 // 1.2.3 > 1.2.3-rc1
        if (rTag.isEmpty()) return -1
        // Compare tag tokens numerically where possible, so rc.10 > rc.9
        return compareQualifiers(lTag, rTag)
    }

    override fun isStable(version: String): Boolean {
        val (_, tag) = parseParts(version)
        return tag.isEmpty()
    }

    override fun isValid(version: String): Boolean =
        numericPattern.matchEntire(stripDecorations(version).substringBefore('-')) != null

    private val numericPattern = Regex("""\d+(\.\d+)*""")

    /** Drops surrounding whitespace, a leading `v` and any `+build` suffix. */
    private fun stripDecorations(version: String): String =
        version.trim().removePrefix("v").substringBefore('+')

    private fun parseParts(version: String): Pair<List<BigInteger>, List<String>> {
        val normalized = stripDecorations(version)
        val parts = normalized.substringBefore('-').split('.').map {
            // A non-numeric part, such as the `x` in `1.x`, becomes zero instead of failing.
            it.toBigIntegerOrNull() ?: BigInteger.ZERO
        }
        val tag = if (normalized.contains('-')) {
            // Only the first `-` splits, so `1.0-rc-2` yields the single token `rc-2`.
            normalized.substringAfter('-').split('.')
        } else emptyList()
        return parts to tag
    }

    private fun compareQualifiers(a: List<String>, b: List<String>): Int {
        for (i in 0 until maxOf(a.size, b.size)) {
            // A qualifier list that is a prefix of the other sorts first: `rc` against `rc.1`
            // gives -1.
            val x = a.getOrNull(i) ?: return -1
            val y = b.getOrNull(i) ?: return 1
            val xn = x.toBigIntegerOrNull()
            val yn = y.toBigIntegerOrNull()
            val c = when {
                xn != null && yn != null -> xn.compareTo(yn)
                xn != null -> -1 // numeric tokens sort before words
                yn != null -> 1
                else -> x.compareTo(y)
            }
            if (c != 0) return c
        }
        return 0
    }
}
