/*
 * Finds NuGet package versions in MSBuild project and props files and reports where each version
 * string sits in the source text, sorted by start offset. getVersionSites parses the XML, walks
 * PackageReference and PackageVersion elements and hands each to parseDependency. That method
 * takes the package name from Include, or else Update, and reads the version from a Version
 * attribute or else a Version child element. One LineIndex built over the content is shared by
 * every lookup, so a reported element line can be turned into text offsets.
 */
package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.VersionSite
import org.w3c.dom.Element

class MsBuildParser : VersionSiteLookup {
  override fun isSupported(fileName: String): Boolean =
    fileName.endsWith(".csproj") ||
      fileName.endsWith(".fsproj") ||
      fileName.endsWith(".vbproj") ||
      fileName.endsWith(".props")

  override fun getVersionSites(content: String): List<VersionSite> {
    val document = XmlHelper.parseDocument(content) ?: return emptyList()
    val lines = LineIndex(content)
    return buildList {
      // Both tag kinds go into one list before sorting, so the results follow file order rather
      // than being grouped by tag.
      listOf("PackageReference", "PackageVersion").forEach { tagName ->
        val nodes = document.getElementsByTagName(tagName)
        for (index in 0 until nodes.length) {
          val element = nodes.item(index) as? Element ?: continue
          parseDependency(lines, element)?.let(::add)
        }
      }
    }.sortedBy { it.start }
  }

  private fun parseDependency(lines: LineIndex, element: Element): VersionSite? {
    val name = element.getAttribute("Include").ifEmpty { element.getAttribute("Update") }
    if (name.isEmpty()) {
      return null
    }

    val id = PackageId(PackageEcosystem.NUGET, name)
    val inlineVersion = element.getAttribute("Version").trim()
    if (inlineVersion.isNotEmpty()) {
      val line = XmlHelper.lineOf(element) ?: return null
      // The attribute may sit on an earlier line than the one reported for the element.
      val searchStartLine = 1.coerceAtLeast(line - 8)
      val range =
        (line downTo searchStartLine).firstNotNullOfOrNull { candidateLine ->
          RangeLocator.locate(lines, candidateLine, "Version=\"", inlineVersion, "\"")
        }
          ?: return null
      // Adding one to the range's last index gives an end position just past the version text.
      return VersionSite(listOf(id), inlineVersion, range.first, range.last + 1, name)
    }

    // Only the first Version child counts; an element with neither a version attribute nor such a
    // child yields no site.
    val versionElement = XmlHelper.childElements(element, "Version").firstOrNull() ?: return null
    val version = versionElement.textContent.trim()
    if (version.isEmpty()) {
      return null
    }
    val line = XmlHelper.lineOf(versionElement) ?: return null
    // Here the version is matched between '>' and '<' on the child element's own reported line.
    val range = RangeLocator.locate(lines, line, ">", version, "<") ?: return null
    return VersionSite(listOf(id), version, range.first, range.last + 1, name)
  }
}
