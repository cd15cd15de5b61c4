/*
 * Orders and classifies PEP 440 version strings. parse normalizes the input into epoch, trimmed
 * release, pre, post, dev and local parts. compare then walks those parts in that order and
 * returns at the first difference. Strings the pattern rejects sort below parsed ones, and two
 * rejected strings fall back to Maven ordering. isStable and isValid reuse the same parse, so
 * changing the pattern changes all three answers.
 */
package com.altatix.libraryupdates.version

import app.versions.MavenScheme
import app.versions.VersionComparator
import java.math.BigInteger

/**
 * Compares PEP 440 versions when parsing succeeds and delegates inputs that neither side can parse to Maven ordering.
 */
object Pep440Scheme : VersionComparator {

    /**
     * Each spelling maps to the rank that phaseRank uses: alpha 0, beta 1, candidate 2, so 1.0rc1
     * sorts above 1.0b5.
     */
    private val preAliases = mapOf(
        "a" to 0, "alpha" to 0,
        "b" to 1, "beta" to 1,
        "rc" to 2, "c" to 2, "pre" to 2, "preview" to 2
    )

    private val postKeywords = setOf("post", "rev", "r")

    private data class Parsed(
        val epoch: BigInteger,
        val release: List<BigInteger>,
        val pre: Pair<Int, BigInteger>?,
        val post: BigInteger?,
        val dev: BigInteger?,
        val local: List<Any>
    )

    /**
     * parse reads these group indices: 1 is the epoch, 2 the release, 3 and 4 the pre label and
     * number, 5 an implicit post number after a hyphen, 6 and 7 the post label and number, 8 and 9
     * dev, and 10 the local segment.
     */
    private val versionPattern = Regex(
        """(?:(\d+)!)?(\d+(?:\.\d+)*)""" +
            """(?:[-_.]?(alpha|beta|preview|pre|rc|a|b|c)[-_.]?(\d*))?""" +
            """(?:(?:-(\d+))|(?:[-_.]?(post|rev|r)[-_.]?(\d*)))?""" +
            """(?:[-_.]?(dev)[-_.]?(\d*))?""" +
            """(?:\+([a-z0-9]+(?:[-_.][a-z0-9]+)*))?"""
    )

    private fun parse(input: String): Parsed? {
        // Fall back when the trimmed, lowercase input does not fully match PEP 440.
        val s = input.trim().lowercase().removePrefix("v")
        val m = versionPattern.matchEntire(s) ?: return null
        val g = m.groupValues
        val epoch = toBigIntegerOrZero(g[1])
        // Drop trailing zeros so that `1.0` orders the same as `1`.
        val release = g[2].split('.').map { BigInteger(it) }.toMutableList()
        // At least one element is kept, so 0.0 becomes [0].
        while (release.size > 1 && release.last() == BigInteger.ZERO) release.removeAt(release.size - 1)
        val pre = if (g[3].isNotEmpty()) {
            // getValue cannot miss here, because the pattern only admits labels that are keys of
            // preAliases; a missing number counts as zero, so 1.0a equals 1.0a0.
            Pair(preAliases.getValue(g[3]), toBigIntegerOrZero(g[4]))
        } else {
            null
        }
        val post = when {
            // A bare hyphen number, as in 1.0-1, is read as post release 1.
            g[5].isNotEmpty() -> BigInteger(g[5])
            g[6] in postKeywords -> toBigIntegerOrZero(g[7])
            else -> null
        }
        // The dev number is null only when no dev marker is present, so 1.0.dev parses with dev
        // zero.
        val dev = if (g[8].isNotEmpty()) toBigIntegerOrZero(g[9]) else null
        // Local segments keep numeric parts as numbers and the rest as strings.
        val local = if (g[10].isNotEmpty()) {
            g[10].split('-', '_', '.').map { it.toBigIntegerOrNull() ?: it }
        } else {
            emptyList()
        }
        return Parsed(epoch, release, pre, post, dev, local)
    }

    private fun toBigIntegerOrZero(s: String): BigInteger =
        if (s.isEmpty()) BigInteger.ZERO else BigInteger(s)

    private val MINUS_ONE = BigInteger.valueOf(-1L)

    override fun compare(v1: String, v2: String): Int {
        val a = parse(v1)
        val b = parse(v2)
        if (a == null || b == null) {
            // Two unparseable versions fall back to Maven ordering;
            // otherwise the unparseable one sorts first.
            return if (a == null && b == null) {
                MavenScheme.compare(v1, v2)
            } else if (a == null) {
                -1
            } else {
                1
            }
        }

        val epochCmp = a.epoch.compareTo(b.epoch)
        if (epochCmp != 0) return epochCmp

        val releaseSize = maxOf(a.release.size, b.release.size)
        for (i in 0 until releaseSize) {
            val x = a.release.getOrElse(i) { BigInteger.ZERO }
            val y = b.release.getOrElse(i) { BigInteger.ZERO }
            val cmp = x.compareTo(y)
            if (cmp != 0) return cmp
        }

        // Example: 1.0.dev1 ranks -1, 1.0a1 ranks 0, and both 1.0 and 1.0.post1 rank 3, so the
        // post and dev checks below separate the last two.
        val phaseCmp = phaseRank(a).compareTo(phaseRank(b))
        if (phaseCmp != 0) return phaseCmp
        if (a.pre != null && b.pre != null) {
            val preCmp = a.pre.second.compareTo(b.pre.second)
            if (preCmp != 0) return preCmp
        }

        // A missing post counts as -1, so 1.0 sorts below 1.0.post0.
        val postCmp = (a.post ?: MINUS_ONE).compareTo(b.post ?: MINUS_ONE)
        if (postCmp != 0) return postCmp

        // Within the same phase, having no dev marker sorts above any dev number, so 1.0a1.dev2
        // sorts below 1.0a1.
        val devCmp = when {
            a.dev == null && b.dev == null -> 0
            a.dev == null -> 1
            b.dev == null -> -1
            else -> a.dev.compareTo(b.dev)
        }
        if (devCmp != 0) return devCmp

        return compareLocal(a.local, b.local)
    }

    /**
     * Numeric segments outrank strings; when all shared segments tie, the longer list wins, so
     * +abc.1 sorts above +abc.
     */
    private fun compareLocal(a: List<Any>, b: List<Any>): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val cmp = when {
                a[i] is BigInteger && b[i] is BigInteger ->
                    (a[i] as BigInteger).compareTo(b[i] as BigInteger)

                a[i] is BigInteger -> 1
                b[i] is BigInteger -> -1

                else -> (a[i] as String).compareTo(b[i] as String)
            }
            if (cmp != 0) return cmp
        }
        return a.size.compareTo(b.size)
    }

    /**
     * A version with both post and dev, such as 1.0.post1.dev0, takes the else branch and ranks 3.
     */
    private fun phaseRank(p: Parsed): Int = when {
        p.pre != null -> p.pre.first

        // Dev-only builds rank below pre-releases; final and post releases rank highest.
        p.post == null && p.dev != null -> -1

        else -> 3
    }

    override fun isStable(version: String): Boolean {
        // Unparseable versions are not stable, and neither are pre-release and dev versions.
        val parts = parse(version) ?: return false
        // Post releases without a dev part count as stable.
        return parts.pre == null && parts.dev == null
    }

    override fun isValid(version: String): Boolean = parse(version) != null
}
