package app.versions

import com.altatix.libraryupdates.installed.InstalledPackage

interface InstalledPackageSource {
    val manager: String

    val fileName: String

    /**
     * Both parse methods take raw file content as a string, not a path.
     */
    fun listInstalledPackages(content: String): List<InstalledPackage>

    /**
     * The installed package of each [wanted] name (mapped to its written range), for the manifest
     * in [sourcePath], relative to the lockfile's folder.
     */
    fun mapInstalledPackages(content: String, sourcePath: String, wanted: Map<String, String>): Map<String, InstalledPackage>
}
