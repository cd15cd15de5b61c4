package app.versions

import com.altatix.libraryupdates.installed.InstalledPackage

interface InstalledPackageSource {
    val manager: String

    val fileName: String

    /**
     * Both parse methods take raw file content as a string, not a path.
     */
    fun listInstalledPackages(content: String): List<InstalledPackage>

    fun mapInstalledPackages(content: String, fileName: String, variables: Map<String, String>): Map<String, InstalledPackage>
}
