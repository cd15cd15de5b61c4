package app.versions

/** The lockfile formats read for installed versions, each known by its file name. */
class LockfileRouter(private val readers: List<InstalledPackageSource> = listOf(YarnParser(), BunLockParser())) {
    fun supports(path: String): Boolean = readerFor(path) != null

    /** The reader of the lockfile at [path], by its file name. */
    fun readerFor(path: String): InstalledPackageSource? =
        readers.firstOrNull { it.fileName == path.substringAfterLast('/') }

    /** The nearest lockfile in [manifestDir] or a folder above it, or null. */
    fun findLockfile(manifestDir: String, files: ProjectFiles): String? {
        val present = files.listFiles().toSet()
        var dir = manifestDir
        while (true) {
            readers.map { if (dir.isEmpty()) it.fileName else "$dir/${it.fileName}" }
                .firstOrNull { it in present }
                ?.let { return it }
            if (dir.isEmpty()) return null
            dir = ProjectFiles.directoryOf(dir)
        }
    }
}
