/*
 * Finds Swift package version requirements in an Xcode project file, along with the text range of
 * each version. The body is parsed as a property list to pick out remote package references and
 * their requirement kind. The raw lines are then searched for the same object's block to locate
 * the version's offsets. The parse decides what to report, and the line scan decides where it
 * sits, with results sorted by start offset.
 */
package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.VersionSite
import com.dd.plist.NSDictionary
import com.dd.plist.PropertyListParser

/** `project.pbxproj` Swift-package references, read by parsing the file as a property list with dd-plist. */
class PbxProjectParser : VersionSiteLookup {
    override fun isSupported(filename: String) = filename == "project.pbxproj"

    override fun getVersionSites(body: String): List<VersionSite> {
        // A body that fails to parse, or whose root is not a dictionary, yields no sites instead
        // of an error.
        val root = runCatching { PropertyListParser.parse(body.toByteArray()) as? NSDictionary }.getOrNull() ?: return emptyList()
        val objects = root.objectForKey("objects") as? NSDictionary ?: return emptyList()
        val lineIndex = LineIndex(body)
        val lines = body.lineSequence().toList()
        return objects.keys.mapNotNull { name ->
            val dict = objects.objectForKey(name) as? NSDictionary ?: return@mapNotNull null
            // Only remote package references are used; every other object type is skipped.
            if (dict.objectForKey("isa")?.toString() != "XCRemoteSwiftPackageReference") return@mapNotNull null
            val url = dict.objectForKey("repositoryURL")?.toString() ?: return@mapNotNull null
            val requirement = dict.objectForKey("requirement") as? NSDictionary ?: return@mapNotNull null
            val kind = requirement.objectForKey("kind")?.toString()
            // Range kinds keep their lower bound under minimumVersion and exact pins keep theirs
            // under version; any other kind yields no site.
            val key = if (kind in versionKeys) "minimumVersion" else if (kind == "exactVersion") "version" else return@mapNotNull null
            val version = requirement.objectForKey(key)?.toString() ?: return@mapNotNull null
            // A reference whose text can't be located is dropped, even though the plist parse
            // found it.
            val range = findRequirementRange(lineIndex, lines, name, key, version) ?: return@mapNotNull null
            VersionSite(
                listOf(PackageId(PackageEcosystem.SWIFT, url)), version, range.first, range.last + 1,
                url.removeSuffix(".git").substringAfterLast('/'),
            )
        }.sortedWith(PbxStartComparator())
    }

    private fun findRequirementRange(
        lineIndex: LineIndex,
        lines: List<String>,
        name: String,
        key: String,
        version: String,
    ): IntRange? {
        // The package's requirement block, delimited by the header line and the matching `};`.
        val headerIndex = lines.indexOfFirst { it.trimStart().startsWith("$name ") && it.trimEnd().endsWith("= {") }
        if (headerIndex < 0) return null
        val blockIndent = lines[headerIndex].takeWhile { it.isWhitespace() }
        // The block ends at the first line that is exactly the header's indent plus };, so a
        // deeper-indented closer doesn't end it.
        val endIndex = (headerIndex + 1..<lines.size).firstOrNull { lines[it] == blockIndent + "};" } ?: return null
        // Within the block, find the `key = value;` line; the locator takes one-based line numbers.
        for (lineNumber in headerIndex + 1..endIndex) {
            // The bare value is tried first, then the quoted form.
            RangeLocator.locate(lineIndex, lineNumber + 1, "$key = ", version, ";")?.let { return it }
            RangeLocator.locate(lineIndex, lineNumber + 1, "$key = \"", version, "\";")?.let { return it }
        }
        return null
    }

    private val versionKeys = setOf(
        "upToNextMajorVersion", "upToNextMinorVersion",
    )
}
