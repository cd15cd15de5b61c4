/*
 * Picks a version-site parser for a file by its base name and builds syntax trees for those
 * parsers. parseFile runs the first registered lookup that accepts the name and turns any
 * exception into an empty list. The companion's parse sends groovy to GroovyDslParser; every other
 * language goes through a fresh tree-sitter parser, whose native tree is copied into SyntaxNode
 * objects and then closed. Grammars are cached per name in a map shared by all callers.
 */
package app.versions

import com.altatix.libraryupdates.VersionSite
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSReader
import org.treesitter.TreeSitterJson
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterRuby
import org.treesitter.TreeSitterSwift
import org.treesitter.TreeSitterYaml

/**
 * Order matters: the first lookup whose isSupported accepts the base name wins, so a name two
 * lookups accept goes only to the earlier one.
 */
class ParserRegistry(private val parsers: List<VersionSiteLookup> = defaultParsers) {

    companion object {
        private val defaultParsers: List<VersionSiteLookup> = listOf(
            TomlCatalogParser(),
            GradleFileScanner(isKotlin = true),
            GradleFileScanner(isKotlin = false),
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

        /** Loaded once per language name; a language can serve any number of parsers. */
        private val languages = ConcurrentHashMap<String, TSLanguage>()

        /** The syntax tree of [text] in the grammar named [language]. */
        fun parse(language: String, text: String): SyntaxTree {
            // Encoded once; the same array feeds the reader and is kept in the SyntaxTree, so node
            // byte offsets index into it.
            val bytes = text.toByteArray(Charsets.UTF_8)
            if (language == "groovy") return SyntaxTree(bytes, GroovyDslParser.parse(bytes))
            val parser = TSParser()
            try {
                // computeIfAbsent loads each grammar at most once per name, even with concurrent
                // callers; a name that fails to load is not cached.
                parser.setLanguage(languages.computeIfAbsent(language, ::loadLanguage))
                // The reader hands tree-sitter the UTF-8 bytes, so node offsets are UTF-8 byte offsets.
                val reader = TSReader { buffer, offset, _ ->
                    val count = (bytes.size - offset).coerceIn(0, buffer.size)
                    // count is the bytes left past offset, capped at the buffer size: with 100000
                    // bytes and a 65536-byte buffer the first read copies 65536 and the next
                    // 34464.
                    System.arraycopy(bytes, offset, buffer, 0, count)
                    count
                }
                val tree = parser.parse(ByteArray(READ_CHUNK), null, reader, TSInputEncoding.TSInputEncodingUTF8)
                    ?: throw IllegalStateException("The $language parser gave no tree")
                // The tree is copied before use closes it, so the returned SyntaxTree is built
                // only from the copy.
                return tree.use { SyntaxTree(bytes, toNode(it.rootNode)) }
            } finally {
                parser.close()
            }
        }

        private const val READ_CHUNK = 64 * 1024

        /**
         * fieldNames stays parallel to children, so index i of both lists refers to the same
         * child, named or not.
         */
        private fun toNode(node: TSNode): SyntaxNode {
            val count = node.childCount
            return SyntaxNode(
                type = node.type,
                startByte = node.startByte,
                endByte = node.endByte,
                children = (0 until count).map { toNode(node.getChild(it)) },
                fieldNames = (0 until count).map { node.getFieldNameForChild(it) },
                named = node.isNamed,
                extra = node.isExtra,
            )
        }

        /**
         * Any name not bundled here, such as requirements or toml, falls through to a native
         * library looked up by name.
         */
        private fun loadLanguage(name: String): TSLanguage = when (name) {
            "json" -> TreeSitterJson()
            "yaml" -> TreeSitterYaml()
            "kotlin" -> TreeSitterKotlin()
            "ruby" -> TreeSitterRuby()
            "swift" -> TreeSitterSwift()
            // The build compiles these grammars from their C sources for this machine's CPU.
            else -> TSLanguage.load(grammarLibrary(name).toString(), "tree_sitter_$name")
        }

        /** The compiled grammar on disk; one inside a jar is copied to a temporary file first. */
        private fun grammarLibrary(name: String): Path {
            val resource = "grammars/${System.getProperty("os.arch")}/tree-sitter-$name.so"
            val url = ParserRegistry::class.java.classLoader.getResource(resource)
                ?: throw IllegalArgumentException("No grammar for $name")
            if (url.protocol == "file") return Path.of(url.toURI())
            // A native library cannot be loaded from inside a jar, so its bytes go to a temp file
            // deleted when the JVM exits.
            val copy = Files.createTempFile("tree-sitter-$name", ".so")
            copy.toFile().deleteOnExit()
            url.openStream().use { Files.copy(it, copy, StandardCopyOption.REPLACE_EXISTING) }
            return copy
        }
    }

    fun supports(path: String): Boolean = findParser(path) != null

    // Parser failures yield an empty list instead of propagating.
    fun parseFile(path: String, content: String): List<VersionSite> =
        findParser(path)?.let { p -> runCatching { p.getVersionSites(content) }.getOrDefault(emptyList()) } ?: emptyList()

    /**
     * Only the text after the last slash is matched, so a/b/pubspec.yaml and pubspec.yaml pick the
     * same parser.
     */
    private fun findParser(path: String): VersionSiteLookup? {
        val name = path.substringAfterLast('/')
        return parsers.firstOrNull { it.isSupported(name) }
    }
}
