/*
 * Pins down how each version scheme orders versions, decides validity and stability and names a
 * Maven stream. It also covers how WrittenVersion splits an operator from a version and how
 * UpgradeFinder picks newest and compatible upgrades. Ordering checks go through
 * VersionComparator.forEcosystem and compare each adjacent pair both ways. Upgrade checks build a
 * VersionSite whose span starts at offset 10 and pass Releases holding the listed versions and an
 * optional latest. They then read back the newest and compatible versions and the major flag.
 */
package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageEcosystem.GEM
import com.altatix.libraryupdates.PackageEcosystem.GO
import com.altatix.libraryupdates.PackageEcosystem.MAVEN
import com.altatix.libraryupdates.PackageEcosystem.NPM
import com.altatix.libraryupdates.PackageEcosystem.PYPI
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.Releases
import com.altatix.libraryupdates.VersionSite
import com.altatix.libraryupdates.version.WrittenVersion
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test

/** Ordering, stability and stream rules of each version scheme, the written-version parser and the upgrade choice. */
class VersionRulesTest {
    private fun scheme(ecosystem: PackageEcosystem) = VersionComparator.forEcosystem(ecosystem)

    /** Asserts that [ascending] is strictly increasing, pair by pair, in both directions. */
    private fun assertAscending(ecosystem: PackageEcosystem, vararg ascending: String) {
        val s = scheme(ecosystem)
        // Comparing each adjacent pair in both orders catches a comparator that is not
        // antisymmetric, as well as one that misorders.
        ascending.toList().zipWithNext().forEach { (low, high) ->
            assertTrue(s.compare(low, high) < 0, "$low < $high")
            assertTrue(s.compare(high, low) > 0, "$high > $low")
        }
    }

    private fun assertSame(ecosystem: PackageEcosystem, a: String, b: String) =
        assertEquals(0, scheme(ecosystem).compare(a, b), "$a == $b")

    @Nested
    inner class Maven {
        // Pre-release qualifiers order alpha, beta, milestone, rc, then snapshot, all below the
        // bare release. A service pack sorts above the release, and 1.10 sorts above 1.0.1
        // numerically.
        @Test
        fun qualifiersOrderAroundTheRelease() =
            assertAscending(MAVEN, "1.0-alpha1", "1.0-beta", "1.0-M2", "1.0-rc1", "1.0-SNAPSHOT", "1.0", "1.0-sp1", "1.0.1", "1.10")

        @Test
        fun validRejectsRangesPropertiesAndNonDigitStarts() {
            // Version ranges, property references, a trailing blank and plain words are all
            // invalid.
            listOf("[1.0,2.0)", "(,1.0]", "\${v}", "1.0 ", "latest", "").forEach { assertFalse(MavenScheme.isValid(it), it) }
            listOf("1.2.3", "31.0-jre").forEach { assertTrue(MavenScheme.isValid(it), it) }
        }

        @Test
        fun preReleasesAreNotStable() {
            listOf("1.0-RC1", "2.0.0-M3", "1.0-SNAPSHOT").forEach { assertFalse(MavenScheme.isStable(it), it) }
            listOf("1.2.3", "31.0-jre", "1.0.Final").forEach { assertTrue(MavenScheme.isStable(it), it) }
        }

        // normalize returns the stream qualifier a version belongs to, like jre or android. It
        // returns null for plain versions, pre-releases and RELEASE or sp suffixes.
        @Test
        fun normalizeNamesTheStream() {
            assertEquals("jre", MavenScheme.normalize("31.1-jre"))
            assertEquals("android", MavenScheme.normalize("31.1-android"))
            listOf("1.2", "1.0-rc1", "1.0.RELEASE", "1.0-sp2").forEach { assertNull(MavenScheme.normalize(it), it) }
        }
    }

    @Nested
    inner class Pep440 {
        /**
         * Dev releases sort lowest, then pre-releases, then post-releases. Local labels after `+`
         * sit between the release and its post releases, and the numeric local 5 outranks the
         * alphanumeric abc.1.
         */
        @Test
        fun phasesOrderDevPrePostAndLocal() = assertAscending(
            PYPI,
            "1.0.dev1", "1.0a1.dev1", "1.0a1", "1.0b2", "1.0rc1", "1.0rc1.post1", "1.0",
            "1.0+abc", "1.0+abc.1", "1.0+5", "1.0.post1.dev0", "1.0.post1", "1.1",
        )

        /**
         * An epoch of 1 beats any release number under the implicit epoch 0, even 2024.1.
         */
        @Test
        fun epochOutranksRelease() = assertAscending(PYPI, "2024.1", "1!1.0")

        /**
         * Padding zeros, spelled-out or separated pre-release tags, C for rc, a dash-number post
         * release and a leading v all compare equal to their canonical forms.
         */
        @Test
        fun spellingsNormalise() {
            assertSame(PYPI, "1.0", "1.0.0")
            assertSame(PYPI, "1.0-alpha.1", "1.0a1")
            assertSame(PYPI, "1.0C1", "1.0rc1")
            assertSame(PYPI, "1.0-1", "1.0.post1")
            assertSame(PYPI, "v1.0", "1.0")
        }

        /**
         * Anything PEP 440 cannot parse sorts below every parseable version and counts as neither
         * valid nor stable. Dev and rc versions are valid but unstable, while post releases are
         * stable.
         */
        @Test
        fun unparseableSortsFirstAndIsNeitherValidNorStable() {
            val s = scheme(PYPI)
            assertTrue(s.compare("nightly", "0.0.1") < 0)
            assertTrue(s.compare("0.0.1", "nightly") > 0)
            assertFalse(s.isValid("1.0-foo"))
            assertFalse(s.isStable("1.0-foo"))
            assertTrue(s.isValid("1.0"))
            listOf("1.0rc1", "1.0.dev3").forEach { assertFalse(s.isStable(it), it) }
            listOf("1.0", "1.0.post2").forEach { assertTrue(s.isStable(it), it) }
        }

        /**
         * When neither side parses, the comparison falls back to Maven's ordering, where the beta
         * qualifier ranks below the plain version.
         */
        @Test
        fun twoUnparseableVersionsUseMavenOrder() = assertAscending(PYPI, "x-1.0-beta", "x-1.0")
    }

    @Nested
    inner class Semver {
        @Test
        fun preReleasesSortBelowTheRelease() =
            assertAscending(GEM, "1.0.0.beta", "1.0.0.rc2", "1.0.0.rc10", "1.0.0", "1.0.0.1", "1.2", "1.10")

        @Test
        fun dashTailIsAPreRelease() = assertAscending(GEM, "1.0.0-rc.9", "1.0.0-rc.10", "1.0.0")

        @Test
        fun trailingZerosAreIgnored() = assertSame(GEM, "1.5", "1.5.0")

        /**
         * For gems, unlike npm, build metadata after `+` makes a version invalid, and so do
         * operators.
         */
        @Test
        fun stabilityAndPreRelease() {
            assertTrue(SemverScheme.isValid("1.0.0-beta.1"))
            listOf("~> 1.0", "1.0.0+build", " ").forEach { assertFalse(SemverScheme.isValid(it), it) }
            assertFalse(SemverScheme.isStable("1.0.0.pre"))
            assertTrue(SemverScheme.isStable("1.0.0"))
        }
    }

    @Nested
    inner class Dotted {
        /**
         * A numeric tag such as 1 ranks below an alphanumeric one, and dotted numeric identifiers
         * compare as numbers, so rc.10 ranks above rc.9.
         */
        @Test
        fun tagsOrderNumericallyAndBelowTheRelease() =
            assertAscending(NPM, "1.0.0-1", "1.0.0-alpha", "1.0.0-rc", "1.0.0-rc.9", "1.0.0-rc.10", "1.0.0", "1.0.1", "1.10")

        @Test
        fun prefixBuildAndMissingPartsAreIgnored() {
            assertSame(NPM, "v1.2.3", "1.2.3")
            assertSame(NPM, "1.2.3+build-7", "1.2.3")
            assertSame(NPM, "1.2", "1.2.0")
        }

        /**
         * Build metadata does not make a version unstable, but a dash tag does. Range syntax and
         * x-wildcards are invalid.
         */
        @Test
        fun stabilityAndPreRelease() {
            listOf("1.2.3", "v1.2-beta").forEach { assertTrue(DottedScheme.isValid(it), it) }
            listOf("^1.2", "1.x", "1.2 || 2").forEach { assertFalse(DottedScheme.isValid(it), it) }
            assertFalse(DottedScheme.isStable("2.0.0-rc.1"))
            assertTrue(DottedScheme.isStable("1.2.3+build-7"))
        }
    }

    @Nested
    inner class Written {
        /**
         * `===` must beat `==`, and `~=` must beat `~`. The third field is the offset of the
         * version within the input.
         */
        @Test
        fun longestOperatorWins() {
            assertEquals(WrittenVersion("===", "1.0", 3), WrittenVersion.parse("===1.0"))
            assertEquals(WrittenVersion("~>", "1.2", 2), WrittenVersion.parse("~>1.2"))
            assertEquals(WrittenVersion("~=", "1.4.2", 2), WrittenVersion.parse("~=1.4.2"))
        }

        /**
         * Leading blanks and the blank after the operator belong to the operator, so v1.2 starts
         * at offset 5. Trailing blanks are dropped.
         */
        @Test
        fun offsetCoversBlanksAroundTheOperator() =
            assertEquals(WrittenVersion("  >= ", "v1.2", 5), WrittenVersion.parse("  >= v1.2  "))

        @Test
        fun rejectsWildcardsRangesAndWords() =
            listOf("1.x", "2.X", "1.*", "x", ">=1.0,<2.0", "<1.0", "v", "")
                .forEach { assertNull(WrittenVersion.parse(it), it) }
    }

    @Nested
    inner class Upgrades {
        /**
         * The site spans offsets 10 to 10 plus the written length, so returned offsets can be
         * checked against that base.
         */
        private fun find(written: String, ecosystem: PackageEcosystem, vararg versions: String, latest: String? = null) =
            UpgradeFinder.findUpgrade(
                VersionSite(listOf(PackageId(ecosystem, "p")), written, 10, 10 + written.length, "p"),
                ecosystem, Releases(versions.toList(), latest),
            )

        /** newest/compatible/major, or null when there is no upgrade. */
        private fun summary(written: String, ecosystem: PackageEcosystem, vararg versions: String, latest: String? = null) =
            find(written, ecosystem, *versions, latest = latest)?.let { "${it.newest}/${it.compatible}/${it.major}" }

        @Test
        fun spanCoversTheVersionAfterTheOperator() {
            // The span is shifted past the caret, from 10 plus 1 to 11 plus the five characters of
            // 1.2.0, which gives 11 to 16.
            val upgrade = find("^1.2.0", NPM, "1.3.0")!!
            assertEquals("1.2.0" to (11 to 16), upgrade.current to (upgrade.from to upgrade.to))
        }

        /**
         * In npm, `1.5` is a range that already covers 1.5.3. Newer suggestions are cut to two
         * parts: 2.3.1 becomes 2.3, and 1.7.2 becomes 1.7. In Maven, `1.5` is an exact version, so
         * 1.5.3 is offered as written.
         */
        @Test
        fun partialIsShapedOnlyInRangeEcosystems() {
            assertEquals("2.3/1.7/true", summary("1.5", NPM, "1.5.3", "1.7.2", "2.3.1"))
            assertNull(summary("1.5", NPM, "1.5.3"))
            assertEquals("1.5.3/null/false", summary("1.5", MAVEN, "1.5.3"))
        }

        /**
         * Suggestions take the written version's prefix: v1.5 yields v2.3, and a bare pin strips
         * the v from v1.3.0.
         */
        @Test
        fun vPrefixFollowsTheWrittenVersion() {
            assertEquals("v2.3/null/true", summary("v1.5", NPM, "2.3.1"))
            assertEquals("1.3.0/null/false", summary("1.2.0", NPM, "v1.3.0"))
        }

        /**
         * compatible is filled only when the newest release crosses the written major. Otherwise
         * it stays null, and major is false.
         */
        @Test
        fun compatibleIsNewestOnTheWrittenMajor() {
            assertEquals("3.0.0/1.4.0/true", summary("1.2.0", NPM, "1.2.0", "1.4.0", "2.1.0", "3.0.0"))
            assertEquals("1.4.0/null/false", summary("1.2.0", NPM, "1.2.0", "1.4.0"))
        }

        /**
         * A stable pin ignores 2.0.0-rc.1 and takes the `latest` value, even though 1.1.0 is not
         * in the list. A pre-release pin may move to a newer pre-release instead.
         */
        @Test
        fun preReleasesOnlyForAPreReleasePin() {
            assertEquals("1.1.0/null/false", summary("1.0.0", NPM, "1.0.0", "2.0.0-rc.1", latest = "1.1.0"))
            assertEquals("2.0.0-rc.2/null/false", summary("2.0.0-rc.1", NPM, "2.0.0-rc.2", "1.1.0"))
        }

        /**
         * v2.0.0 and the +incompatible v3 build are left out, since Go upgrades never leave the
         * written major.
         */
        @Test
        fun goStaysOnTheWrittenMajor() =
            assertEquals("v1.4.0/null/false", summary("v1.2.0", GO, "v1.2.0", "v1.4.0", "v2.0.0", "v3.1.0+incompatible"))

        /**
         * Without a stream qualifier, the pin stays among versions that have none.
         */
        @Test
        fun mavenStaysOnTheWrittenStream() {
            assertEquals("31.1-jre/null/false", summary("31.0-jre", MAVEN, "31.1-jre", "31.2-android", "31.3-rc1-jre"))
            assertEquals("1.1/null/false", summary("1.0", MAVEN, "1.1", "2.0-jre"))
        }

        /**
         * Releases no newer than the pin, or no releases at all, give null rather than an upgrade.
         */
        @Test
        fun nothingNewerGivesNoUpgrade() {
            assertNull(summary("2.0.0", NPM, "1.0.0", "2.0.0", latest = "2.0.0"))
            assertNull(summary("1.0", MAVEN))
        }
    }
}
