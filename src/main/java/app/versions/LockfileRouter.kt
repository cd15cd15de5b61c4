package app.versions

/** The lockfile formats read for installed versions, each known by its file name. */
class LockfileRouter(private val protocols: List<InstalledPackageSource> = listOf(YarnParser(), BunLockParser())) {
    fun supports(path: String): Boolean = protocol(path) != null

    /** The reader of the lockfile at [path], by its file name. */
    fun protocol(path: String): InstalledPackageSource? =
        protocols.firstOrNull { it.fileName == path.substringAfterLast('/') }

    /** The nearest lockfile in [manifestDir] or a folder above it, or null. */
    fun findLockfile(manifestDir: String, files: ProjectFiles): String? {
        val present = files.listFiles().toSet()
        var dir = manifestDir
        while (true) {
            protocols.map { if (dir.isEmpty()) it.fileName else "$dir/${it.fileName}" }
                .firstOrNull { it in present }
                ?.let { return it }
            if (dir.isEmpty()) return null
            dir = ProjectFiles.directoryOf(dir)
        }
    }
}
