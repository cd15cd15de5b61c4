/*
 * Declares one suspending batch call that looks up advisories for a collection of installed
 * packages, keyed by package.
 */
package app.versions

import com.altatix.libraryupdates.advisory.Advisory
import com.altatix.libraryupdates.installed.InstalledPackage

interface AdvisoryFetcher {
    suspend fun fetchAdvisories(packages: Collection<InstalledPackage>): Map<InstalledPackage, List<Advisory>>
}
