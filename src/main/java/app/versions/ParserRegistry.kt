package app.versions

import com.altatix.libraryupdates.VersionSite

class ParserRegistry(private val parsers: List<VersionSiteLookup> = defaultParsers) {

    companion object {
        /**
         * Order matters, because the first parser whose isSupported accepts a name is the one
         * used.
         */
        private val defaultParsers: List<VersionSiteLookup> = listOf(
            TomlCatalogParser(),
            GradleFileScanner(isKts = true),
            GradleFileScanner(isKts = false),
            PomParser(),
            ManifestFileParser.packageJson,
            ManifestFileParser.composerJson,
            PubspecParser(),
            CargoParser(),
            PyprojectParser(),
            RequirementsTxtParser(),
            GoModParser(),
            GemfileParser(),
            MsBuildParser(),
            SwiftPackageScanner(),
            PbxProjectParser(),
        )
    }

    fun supports(path: String): Boolean = findParser(path) != null

    // Parser failures yield an empty list instead of propagating.
    fun parseFile(path: String, content: String): List<VersionSite> =
        findParser(path)?.let { p -> runCatching { p.getVersionSites(content) }.getOrDefault(emptyList()) } ?: emptyList()

    private fun findParser(path: String): VersionSiteLookup? {
        // Only the last path segment is matched, so the directory never affects which parser is
        // chosen.
        val name = path.substringAfterLast('/')
        return parsers.firstOrNull { it.isSupported(name) }
    }
}
