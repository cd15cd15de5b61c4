/*
 * Hands any requirements*.txt file, such as requirements-dev.txt, whole to PipRequirementsParser
 * with no offset shift.
 */
package app.versions

import com.altatix.libraryupdates.VersionSite

class RequirementsTxtParser : VersionSiteLookup {

    override fun isSupported(fileName: String): Boolean =
        fileName.startsWith("requirements") && fileName.endsWith(".txt")

    override fun getVersionSites(content: String): List<VersionSite> =
        PipRequirementsParser.parseLines(content)
}
