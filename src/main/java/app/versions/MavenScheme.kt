/*
 * Leaves ordering to Maven's `ComparableVersion`, while stability and stream come from its own
 * tokenizer. The tokenizer turns digit runs into `BigInteger` and letter runs into lowercase
 * strings. `isStable` rejects any string token listed in `knownQualifiers`. `normalize` names the
 * stream as the first other word, or null when there is none.
 */
package app.versions

import org.apache.maven.artifact.versioning.ComparableVersion

/** Java/Maven comparator, wrapping Maven's own [ComparableVersion]. */
object MavenScheme : VersionComparator {
    /**
     * Together with `sp`, these are skipped by `normalize`, so `1.0-final` and `1.0` both give
     * null.
     */
    private val releaseQualifiers = setOf("", "ga", "final", "release")

    /** Qualifiers that mark a pre-release. */
    private val knownQualifiers = setOf(
        "alpha", "a", "beta", "b", "milestone", "m", "rc", "cr", "snapshot",
        "dev", "eap", "ea", "preview", "pre", "canary", "nightly", "incubating", "experimental",
    )

    override fun compare(left: String, right: String) =
        ComparableVersion(left).compareTo(ComparableVersion(right))

    /**
     * Tokens are lowercased, so `1.0-RC1` (1, 0, rc, 1) is not stable.
     */
    override fun isStable(version: String) =
        tokenStrings(version).none { it in knownQualifiers }

    private fun tokenStrings(version: String) =
        tokenize(version).filterIsInstance<String>()

    /** Starts with a digit and holds no whitespace or range syntax. */
    override fun isValid(version: String) =
        version.isNotEmpty() && version[0].isDigit() && version.none { it.isWhitespace() || it in "[](),$" }

    /**
     * Example: `2.0-jre` tokenizes to 2, 0, `jre` and yields `jre`. `2.0-rc1` holds only `rc` and
     * yields null.
     */
    override fun normalize(version: String): String? = tokenStrings(version)
        .firstOrNull { it !in knownQualifiers && it !in releaseQualifiers && it != "sp" }

    /**
     * Splits on `.`, `-`, `_` and `+` and on digit/letter boundaries.
     */
    private fun tokenize(version: String): List<Any> {
        val out = ArrayList<Any>()
        val current = StringBuilder()
        var currentIsDigit = false
        version.forEachIndexed { index, c ->
            if (c == '.' || c == '-' || c == '_' || c == '+') {
                flushToken(current, out, currentIsDigit)
            } else {
                // A kind change splits a token without any separator: `rc1` becomes `rc` and 1.
                val switchesKind = current.isNotEmpty() && c.isDigit() != currentIsDigit
                if (switchesKind) {
                    flushToken(current, out, currentIsDigit)
                    current.append(c)
                } else {
                    current.append(c)
                }
            }
            // Only letters and digits update the recorded kind, so other characters never change
            // it.
            if (c.isLetterOrDigit()) currentIsDigit = c.isDigit()
        }
        // Emits the last token, since no separator follows it.
        flushToken(current, out, currentIsDigit)
        return out
    }

    private fun flushToken(current: StringBuilder, out: MutableList<Any>, isDigit: Boolean) {
        // Adjacent separators such as `1..0` leave nothing to flush, so no empty token is added.
        if (current.isEmpty()) return
        val raw = current.toString()
        // Digit runs become numbers, everything else a lowercase string.
        val token: Any = raw.takeIf { isDigit }?.toBigIntegerOrNull()
            ?: raw.lowercase()
        out.add(token)
        // Clearing lets the same builder collect the next token.
        current.clear()
    }
}
