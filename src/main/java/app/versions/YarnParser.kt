package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.installed.InstalledPackage
import com.altatix.libraryupdates.installed.YarnLockfile
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Reads the versions a `yarn.lock` actually resolved, for both yarn classic and berry lockfiles.
 *
 * A berry lockfile can hold more than one source kind: registry packages (`npm:`) alongside
 * `portal:` / `link:` / `file:` / `workspace:` / `patch:` links. Only entries whose `resolution` is an
 * `npm:` package become an [InstalledPackage]; the others map to null and never surface.
 * A berry `foo@npm:^1.0.0` entry reports ecosystem = npm, name = foo, version = the entry's `version`.
 * Classic entries count only when resolved from an http(s) URL, and also report ecosystem = npm.
 */
internal class YarnParser : InstalledPackageSource {
    override val fileName = "yarn.lock"
    override val manager = "yarn"

    /**
     * A berry group key with several selectors maps each of them to the same package, so values
     * repeat; distinct keeps one copy, and the null entries for non-`npm:` links are dropped.
     */
    override fun listInstalledPackages(text: String): List<InstalledPackage> = parseLockfile(text)?.packages?.values?.filterNotNull()?.distinct().orEmpty()

    override fun mapInstalledPackages(text: String, source: String, requested: Map<String, String>): Map<String, InstalledPackage> {
        val lock = parseLockfile(text) ?: return emptyMap()
        return requested.mapNotNull { (name, range) ->
            // Berry keys a default-protocol range as `name@npm:<range>`; only berry lockfiles fall back to that key.
            val pkg = lock.packages["$name@$range"] ?: if (lock.berry) lock.packages["$name@npm:$range"] else null
            pkg?.let { name to it }
        }.toMap()
    }

    /**
     * [berry] marks a berry lockfile; it turns on the `name@npm:<range>` fallback lookup.
     */
    private class ParsedLock(val packages: Map<String, InstalledPackage?>, val berry: Boolean)

    /** Berry YAML first (it carries the `__metadata` marker), else a classic lockfile; null if neither. */
    private fun parseLockfile(text: String): ParsedLock? = parseBerryLock(text)?.let { ParsedLock(it, berry = true) }
        ?: YarnLockfile.parse(text)?.let { ParsedLock(convertYarnEntries(it), berry = false) }

    /**
     * Parse a berry lockfile, which carries a top-level `__metadata` key; null for anything else.
     * Maps each `name@<range>` selector to `InstalledPackage(NPM, name, version)` iff that entry's
     * `resolution` is an `npm:` registry package, or null for a workspace link (portal/link/file/
     * workspace/patch). A selector group key may list several comma-separated version ranges.
     */
    private fun parseBerryLock(text: String): Map<String, InstalledPackage?>? {
        // Text that is not valid YAML yields null here, so the caller falls back to the classic
        // parser instead of failing.
        val root = runCatching { yamlMapper.readTree(text) }.getOrNull() ?: return null
        // YAML that parses but lacks `__metadata` is not treated as berry, so it goes to the
        // classic parser.
        if (!root.isObject || !root.has("__metadata")) return null
        val out = mutableMapOf<String, InstalledPackage?>()
        for ((groupKey, value) in root.properties()) {
            if (groupKey == "__metadata" || !value.isObject) continue
            val resolution = value.path("resolution").asString() // "name@npm:1.1.0" / "name@portal:rel" / ...
            val at = resolution.indexOf("@npm:", 1) // first '@' is the scope's; require a real registry range
            // For "@scope/pkg@npm:1.0.0", at = 10 and the name is "@scope/pkg". With no `@npm:` at
            // all, indexOf gives -1 and the entry is null.
            val installed = if (at > 0) {
                InstalledPackage.create(PackageEcosystem.NPM, resolution.substring(0, at), value.path("version").asString())
            } else {
                null
            }
            // Key "foo@^1.0.0, foo@^1.2.0" gives two selectors, both mapped to the same entry;
            // trim drops the space after the comma.
            for (selector in groupKey.split(',')) out[selector.trim()] = installed
        }
        return out
    }

    /**
     * Non-map values, entries without a string `version`, and entries resolved from anything but
     * an http(s) URL all map to null.
     */
    private fun convertYarnEntries(entries: Map<String, Any>): Map<String, InstalledPackage?> = entries.mapValues { (key, value) ->
        (value as? Map<*, *>)?.let { entry ->
            (entry["resolved"] as? String)
                ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                ?.let {
                    (entry["version"] as? String)?.let { version ->
                        InstalledPackage.create(PackageEcosystem.NPM, name = packageNameOf(key), version = version)
                    }
                }
        }
    }

    /** `react@^16.8.0` / `@scope/pkg@^1.0.0` / `react@npm:^16.8.0` -> `react` / `@scope/pkg`. */
    private fun packageNameOf(selector: String): String = selector.indexOf('@', startIndex = 1).takeIf { it > 0 }?.let { selector.substring(0, it) } ?: selector

    private companion object {
        /** Jackson YAML reader for berry lockfiles, shared across instances. */
        private val yamlMapper = YAMLMapper()
    }
}
