package app.versions

import java.math.BigInteger

/**
 * Semantic-version comparison over numeric and alphabetic tokens; a `-` tail
 * marks a pre-release, which sorts below the plain release.
 */
object SemverScheme : VersionComparator {
    override fun compare(left: String, right: String): Int {
        val l = tokenize(left)
        val r = tokenize(right)
        for (i in 0 until maxOf(l.size, r.size)) {
            // A missing token counts as zero, so `1.0` (1) against `1.0-beta` (1, pre, beta) meets
            // zero against `pre` and ranks the release higher.
            val a = l.getOrNull(i) ?: BigInteger.ZERO
            val b = r.getOrNull(i) ?: BigInteger.ZERO
            val c = when {
                a is BigInteger && b is BigInteger -> a.compareTo(b)
                a is BigInteger -> 1 // a number outranks an alphabetic token
                b is BigInteger -> -1
                else -> (a as String).compareTo(b as String)
            }
            if (c != 0) return c
        }
        return 0
    }

    /** Stable: no letter left after expanding the `-` tail. */
    override fun isStable(version: String): Boolean =
        expandPrerelease(version).none(Char::isLetter)

    /** Non-blank and shaped like a semantic version. */
    override fun isValid(version: String): Boolean =
        version.isNotBlank() && semverPattern.matches(version)

    /** Digits, optional dot-separated parts and an optional `-` tail. */
    private val semverPattern = Regex("""\s*([0-9]+(?>\.[0-9a-zA-Z]+)*(-[0-9A-Za-z-]+(\.[0-9A-Za-z-]+)*)?)?\s*""")

    /** Turns a `-` pre-release tail into `.pre.` tokens. */
    private fun expandPrerelease(version: String): String =
        version.trim().replace("-", ".pre.")

    /**
     * Any other character, such as a dot, only separates tokens.
     */
    private val tokenPattern = Regex("[0-9]+|[A-Za-z]+")

    private fun tokenize(version: String): List<Any> {
        val segments = tokenPattern.findAll(expandPrerelease(version))
            .map { it.value.toBigIntegerOrNull() ?: it.value }.toList()
        // Trailing zeros are dropped, so `1.5` compares equal to `1.5.0`.
        val firstLetter = segments.indexOfFirst { it is String }.let { if (it < 0) segments.size else it }
        // The numeric core and the tail from the first word are trimmed separately, so
        // `1.0.0-rc.0` gives 1, pre, rc.
        return trimTrailingZeros(segments.subList(0, firstLetter)) +
            trimTrailingZeros(segments.subList(firstLetter, segments.size))
    }

    /**
     * Stops at the first token that is not a numeric zero.
     */
    private fun trimTrailingZeros(segment: List<Any>) =
        segment.dropLastWhile { it == BigInteger.ZERO }
}
