/*
 * Finds Maven version strings in a pom.xml and reports where each one sits in the text.
 * Dependencies and plugins, including those under dependencyManagement and pluginManagement, are
 * paired with their version elements. A literal version becomes its own site. Versions written as
 * ${name} are grouped by property, so one site inside <properties> covers every package that uses
 * that property. parseVersionSite does the final step in both cases, using a shared LineIndex to
 * locate the trimmed text on the element's reported line. Property sites and direct sites are then
 * merged and sorted by start offset.
 */
package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.VersionSite
import org.w3c.dom.Element

class PomParser : VersionSiteLookup {
  override fun isSupported(fileName: String): Boolean = fileName == "pom.xml"

  override fun getVersionSites(content: String): List<VersionSite> {
    val document = XmlHelper.parseDocument(content) ?: return emptyList()
    val lines = LineIndex(content)

    // Maps each child tag name of the root's <properties> elements to its element; if a tag
    // repeats, the later element replaces the earlier one.
    val properties = mutableMapOf<String, Element>()
    for (propertyRoot in XmlHelper.childElements(document, "properties")) {
      val propertyNodes = propertyRoot.childNodes
      for (index in 0 until propertyNodes.length) {
        val child = propertyNodes.item(index) as? Element ?: continue
        properties[child.tagName] = child
      }
    }

    // Dependency pairs come before plugin pairs here, but the final sort by start offset discards
    // that order.
    val references = collectDependencies(document) + collectPlugins(document)
    val direct = mutableListOf<VersionSite>()
    val deferred = mutableMapOf<String, MutableList<PackageId>>()

    for ((id, element) in references) {
      val raw = element.textContent.trim()
      // Versions given as "${property}" are resolved against the <properties> section.
      if (raw.startsWith("\${") && raw.endsWith("}")) {
        // For "${project.version}" the key becomes "project.version": the substring drops the
        // two-character prefix and the closing brace.
        deferred.getOrPut(raw.substring(2, raw.length - 1)) { mutableListOf() }.add(id)
        continue
      }
      parseVersionSite(lines, element, listOf(id), id.name)?.let(direct::add)
    }

    // A property that is absent from the map drops its packages. distinct removes repeats when one
    // package uses the property more than once, and the property name becomes the site's name.
    val indirect = deferred.mapNotNull { (propertyName, ids) ->
      properties[propertyName]?.let { element ->
        parseVersionSite(lines, element, ids.distinct(), propertyName)
      }
    }

    return (indirect + direct).sortedBy { it.start }
  }

  private fun parseVersionSite(
    lines: LineIndex,
    element: Element,
    ids: List<PackageId>,
    name: String,
  ): VersionSite? {
    val version = element.textContent.trim()
    // Text that still contains '$' is skipped, so a mixed value such as "${x}-SNAPSHOT", or a
    // property that refers to another property, produces no site.
    if (version.isEmpty() || version.contains('$')) {
      return null
    }
    val line = XmlHelper.lineOf(element) ?: return null
    val range = RangeLocator.locate(lines, line, ">", version, "<") ?: return null
    return VersionSite(ids, version, range.first, range.last + 1, name)
  }

  private fun collectDependencies(document: Element): List<Pair<PackageId, Element>> {
    // Reads the <dependencies> directly under the root plus those nested in
    // <dependencyManagement>.
    val dependenciesRoots =
      XmlHelper.childElements(document, "dependencies").toMutableList().apply {
        XmlHelper.childElements(document, "dependencyManagement").forEach { managementRoot ->
          addAll(XmlHelper.childElements(managementRoot, "dependencies"))
        }
      }

    return buildList {
      for (dependenciesRoot in dependenciesRoots) {
        for (dependency in XmlHelper.childElements(dependenciesRoot, "dependency")) {
          // An entry missing its groupId, artifactId or version element is skipped.
          val groupId = XmlHelper.childText(dependency, "groupId") ?: continue
          val artifactId = XmlHelper.childText(dependency, "artifactId") ?: continue
          val versionElement = XmlHelper.childElements(dependency, "version").firstOrNull() ?: continue
          // The package name joins the two parts with a colon, e.g. "junit:junit".
          add(PackageId(PackageEcosystem.MAVEN, "$groupId:$artifactId") to versionElement)
        }
      }
    }
  }

  private fun collectPlugins(document: Element): List<Pair<PackageId, Element>> {
    // Collects <plugins> under <build>, then the <plugins> nested in <build><pluginManagement>.
    val pluginRoots = XmlHelper.childElements(document, "build").flatMap { buildElement ->
      XmlHelper.childElements(buildElement, "plugins")
    }.toMutableList().apply {
      XmlHelper.childElements(document, "build").flatMap { buildElement ->
        XmlHelper.childElements(buildElement, "pluginManagement")
      }.forEach { managementRoot ->
        addAll(XmlHelper.childElements(managementRoot, "plugins"))
      }
    }

    return buildList {
      for (pluginRoot in pluginRoots) {
        for (plugin in XmlHelper.childElements(pluginRoot, "plugin")) {
          // A plugin with no groupId falls back to Maven's default plugin group, so
          // maven-compiler-plugin becomes "org.apache.maven.plugins:maven-compiler-plugin".
          val groupId = XmlHelper.childText(plugin, "groupId") ?: "org.apache.maven.plugins"
          val artifactId = XmlHelper.childText(plugin, "artifactId") ?: continue
          val versionElement = XmlHelper.childElements(plugin, "version").firstOrNull() ?: continue
          add(PackageId(PackageEcosystem.MAVEN, "$groupId:$artifactId") to versionElement)
        }
      }
    }
  }
}
