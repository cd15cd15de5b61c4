package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.version.Pep440Scheme
import java.util.Comparator

/**
 * Interface for version comparison and validation.
 * Each packaging ecosystem (Maven, npm, PyPI, etc.) is mapped to a scheme.
 *
 * The companion object [SchemeSelector] looks up the correct scheme
 * for a given [PackageEcosystem].
 */
interface VersionComparator {

    /** Compare two version strings. Returns negative if [a] < [b], zero if equal, positive if [a] > [b]. */
    fun compare(a: String, b: String): Int

    /** Whether [version] is syntactically valid under this scheme. */
    fun isValid(version: String): Boolean

    /** Whether [version] represents a stable (non-pre-release) version. */
    fun isStable(version: String): Boolean

    /** Normalize a version string to canonical form. The default implementation returns null. */
    fun normalize(version: String): String? = null

    /**
     * A Java Comparator backed by [compare].
     */
    fun comparator(): Comparator<String> = Comparator { a, b -> compare(a, b) }

    /**
     * Maps a [PackageEcosystem] to the appropriate [VersionComparator].
     */
    companion object SchemeSelector {
        /**
         * The when has no else branch, so adding a PackageEcosystem value stops compilation until
         * it is mapped here.
         */
        fun forEcosystem(ecosystem: PackageEcosystem): VersionComparator = when (ecosystem) {
            // Gradle plugins share the Maven scheme, so both order their versions the same way.
            PackageEcosystem.MAVEN,
            PackageEcosystem.GRADLE_PLUGIN -> MavenScheme

            // PyPI is the only ecosystem whose scheme comes from the library package rather than
            // app.versions.
            PackageEcosystem.PYPI -> Pep440Scheme

            PackageEcosystem.GEM -> SemverScheme

            // These ecosystems share DottedScheme; giving one its own scheme changes only that
            // ecosystem's ordering and stability checks.
            PackageEcosystem.NPM,
            PackageEcosystem.CARGO,
            PackageEcosystem.GO,
            PackageEcosystem.PUB,
            PackageEcosystem.COMPOSER,
            PackageEcosystem.NUGET,
            PackageEcosystem.SWIFT -> DottedScheme
        }
    }

}
