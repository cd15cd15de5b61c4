package com.altatix.libraryupdates.advisory

import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.installed.InstalledPackage
import app.versions.VersionComparator

/**
 * Security advisory affecting one or more packages, with the fix versions published for each.
 */
data class Advisory(
    /** Primary advisory id. */
    val id: String,
    /** Short human-readable summary, when the source provides one. */
    val summary: String?,
    /** Worst known severity, when the source provides one. */
    val severity: Severity?,
    /** Other ids known to refer to the same vulnerability. */
    val aliases: List<String>,
    /** Fixed versions published per package. */
    val fixes: Map<PackageId, List<String>>,
) {
    /** Advisory page on OSV.dev. */
    val page: String get() = "https://osv.dev/vulnerability/$id"

    /**
     * Lowest fixed version strictly above [installed], per its ecosystem's version order.
     * Null if the source published no fix version above the installed one for this package.
     */
    fun fixedAbove(installed: InstalledPackage): String? {
        // Versions compare by the installed package's ecosystem, since version ordering differs
        // between ecosystems.
        val cmp = VersionComparator.forEcosystem(installed.id.ecosystem)
        // A package with no listed fixes yields an empty list and so null. Invalid fix versions
        // are dropped. Example: installed 1.2.0 with fixes 1.1.5, 1.3.0 and 2.0.0 gives 1.3.0.
        return fixes[installed.id].orEmpty()
            .filter { cmp.isValid(it) && cmp.compare(it, installed.version) > 0 }
            .minWithOrNull { a, b -> cmp.compare(a, b) }
    }

    /**
     * An unknown severity ranks as entries.size (4), after LOW (3). Ties sort by id.
     */
    companion object {
        /** Severity ranks first (critical → low → unspecified), then id. Deterministic output. */
        val WORST_FIRST: Comparator<Advisory> =
            compareBy<Advisory> { it.severity?.ordinal ?: Severity.entries.size }.thenBy { it.id }

        /** Advisory known only by its id: no summary, severity, aliases or fixes. */
        fun fromId(id: String): Advisory =
            Advisory(id = id, summary = null, severity = null, aliases = emptyList(), fixes = emptyMap())
    }
}
