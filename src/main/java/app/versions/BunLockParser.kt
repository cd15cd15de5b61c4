package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.installed.InstalledPackage
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Reads a Bun workspace `bun.lock`. The lockfile is read leniently, allowing `//`/`/* */`
 * comments and trailing commas.
 *
 * Each `packages` entry is an array whose first element is the `name@version` of the
 * installed artifact, so the installed version is read straight off there. An unreadable
 * lockfile yields an empty result.
 */
internal class BunLockParser : InstalledPackageSource {

    override val fileName: String = "bun.lock"
    override val manager: String = "bun"

    /**
     * Several `packages` keys can resolve to the same name and version, so duplicates are dropped
     * after mapping.
     */
    override fun listInstalledPackages(content: String): List<InstalledPackage> =
        parseTree(content)
            ?.path("packages")
            ?.takeIf { it.isObject }
            ?.properties()
            ?.mapNotNull { (_, value) -> value.toInstalledPackage() }
            ?.distinct()
            .orEmpty()

    override fun mapInstalledPackages(
        content: String,
        sourcePath: String,
        wanted: Map<String, String>,
    ): Map<String, InstalledPackage> {
        // An unreadable lockfile yields an empty map, and a wanted name with no matching entry is
        // left out rather than mapped to null.
        val root = parseTree(content) ?: return emptyMap()
        val packages = root.path("packages")
        // Try the workspace-qualified key `<workspace-name>/<dep>` first and fall back
        // to the bare `<dep>` key.
        val workspaceName = workspaceName(root, sourcePath)
        return wanted.mapNotNull { (name, _) ->
            val entry = workspaceName?.let { packages[it + "/" + name] } ?: packages[name]
            entry?.toInstalledPackage()?.let { name to it }
        }.toMap()
    }

    /** Reads `workspaces/<path>/name` from the lockfile; `null` for the root module or an unnamed workspace. */
    private fun workspaceName(root: JsonNode, sourcePath: String): String? {
        // An empty path means the root module, which has no `workspaces` entry to qualify keys
        // with.
        if (sourcePath.isEmpty()) return null // root module — no qualified keys
        return root.path("workspaces").path(sourcePath).path("name").asString()
            .ifEmpty { null }
    }

    /**
     * Slices the version off the first element at its **last** `@` (scoped names like
     * `@scope/pkg@1.0.0` keep their leading `@`, since `lastIndexOf` lands on the
     * version separator). `null` for an entry whose head isn't a string or has no
     * version separator.
     */
    private fun JsonNode.toInstalledPackage(): InstalledPackage? {
        // `path(0)` on a non-array entry yields a non-string node, so such entries are skipped.
        val head = path(0).takeIf { it.isString }?.asString() ?: return null
        val at = head.lastIndexOf('@')
        if (at <= 0) return null
        return InstalledPackage.create(PackageEcosystem.NPM, head.substring(0, at), head.substring(at + 1))
    }

    /** Parse-or-null; a non-object root (or invalid JSON) degrades to "unknown". */
    private fun parseTree(content: String): JsonNode? =
        runCatching { mapper.readTree(content) }.getOrNull()?.takeIf { it.isObject }

    private companion object {
        // Lenient: allows `//` comments and trailing commas.
        val mapper: JsonMapper = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_TRAILING_COMMA, JsonReadFeature.ALLOW_JAVA_COMMENTS)
            .build()
    }
}
