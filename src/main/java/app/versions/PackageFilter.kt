package app.versions

object PackageFilter {
    /** A lockfile inside installed dependencies (a `node_modules` folder) is not the project's own. */
    fun isExcluded(path: String): Boolean = "node_modules" in path.split('/')
}
