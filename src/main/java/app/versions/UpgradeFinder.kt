package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.Releases
import com.altatix.libraryupdates.Upgrade
import com.altatix.libraryupdates.VersionSite
import com.altatix.libraryupdates.version.WrittenVersion

object UpgradeFinder {
    /**
     * Finds the newest release the written version can move to. The newest release
     * on the written version's own major is offered as a secondary suggestion when
     * it differs from that.
     */
    fun findUpgrade(site: VersionSite, ecosystem: PackageEcosystem, releases: Releases): Upgrade? {
        val parsed = WrittenVersion.parse(site.written) ?: return null
        val comparator = VersionComparator.forEcosystem(ecosystem)

        val written = parsed.version
        if (!comparator.isValid(written)) return null
        val writtenIsPrerelease = !comparator.isStable(written)
        // Candidates must share this stream. A null stream matches only releases that have none.
        val writtenStream = comparator.normalize(written)

        // Releases this pin may follow: well-formed, of the same stream, pre-releases
        // only for a pre-release pin, and on Go only within the same major.
        val permitted = (releases.versions + listOfNotNull(releases.latest)).distinct()
            .filter {
                comparator.isValid(it) && (writtenIsPrerelease || comparator.isStable(it)) &&
                    comparator.normalize(it) == writtenStream
            }
            .filter { ecosystem != PackageEcosystem.GO || majorPart(it) == majorPart(written) }

        // When nothing qualifies, or the shaped newest release is not above the written one, no
        // upgrade is returned, and no secondary either. For example, `1.5` against `1.5.3` in a
        // range ecosystem shapes to `1.5`.
        val newestRelease = permitted.maxWithOrNull(comparator.comparator())
            ?: return null

        // Keep the suggestion in the shape the user wrote.
        val primary = formatLike(newestRelease, written, ecosystem)
            ?.takeIf { comparator.compare(it, written) > 0 }
            ?: return null

        // The newest release on the written major, unless it equals the primary suggestion.
        val newestOnMajor = permitted
            .filter { majorPart(it) == majorPart(written) }
            .maxWithOrNull(comparator.comparator())
        // On Go every permitted release already shares the written major, so this equals the
        // primary and is dropped.
        val secondary = newestOnMajor
            ?.let { formatLike(it, written, ecosystem) }
            ?.takeIf {
                comparator.compare(it, written) > 0 && comparator.compare(it, primary) != 0
            }

        // Offsets are into the site's text, and the end covers exactly the written version.
        val rawStart = site.start + parsed.offset
        return Upgrade(
            site = site, current = written, newest = primary, compatible = secondary,
            from = rawStart, to = rawStart + written.length,
        )
    }

    /**
     * Shapes a release like the written version: where a partial version is a range
     * and the written one has no `-` or `+`, only as many parts as were written with
     * numbers are kept; a leading `v` follows the written version.
     */
    private fun formatLike(latest: String, written: String, ecosystem: PackageEcosystem): String? {
        // Written `v1.5` with latest `v2.3.1` in a range ecosystem gives `v2.3`. Written `w18`
        // counts 0 parts and keeps the full tag.
        val writtenDims = countNumericParts(written)
        val core = latest.removePrefix("v").let { tag ->
            val latestParts = tag.split('.')
            when {
                ecosystem.partialIsRange && written.none { it == '-' || it == '+' } &&
                    writtenDims in 1 until countNumericParts(tag) -> latestParts.take(writtenDims).joinToString(".")
                else -> tag
            }
        }
        // The prefix follows only the written version: written `1.2` with latest `v1.3` gives
        // `1.3`.
        return if (written.startsWith("v")) "v$core" else core
    }

    /** How many leading dot-separated parts look like numbers: `1.5.19` -> 3, `w18` -> 0. */
    private fun countNumericParts(version: String): Int = version.removePrefix("v").split('.')
        .takeWhile { it.isNotEmpty() && it.all(Char::isDigit) }.size

    /** The major component of a version, tolerating a leading `v`: "v14.20.0" -> "14". */
    private fun majorPart(version: String) = version.removePrefix("v").takeWhile(Char::isDigit)
}
