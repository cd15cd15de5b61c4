package com.altatix.libraryupdates.installed

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.PackageId
import app.versions.VersionComparator

/**
 * A package at the exact version installed in the project.
 */
data class InstalledPackage(val id: PackageId, val version: String) {
    override fun toString(): String = "$id@$version"

    companion object {
        /** Null for an empty, whitespace-containing or dot-prefixed name, or a malformed or unaccepted version. */
        fun create(ecosystem: PackageEcosystem, name: String, version: String): InstalledPackage? {
            if (name.isEmpty()) return null
            if (name.any(Char::isWhitespace)) return null
            // Relative paths (`.`, `..`, `../foo`)
            if (name.startsWith(".")) return null
            // The isEmpty check must run before version[0] is read. A leading letter, as in v1.2,
            // is rejected.
            if (version.isEmpty() || !version[0].isDigit()) return null
            if (version.any { !it.isLetterOrDigit() && it !in ".-+_" }) return null
            // Only versions that the ecosystem's comparator treats as valid are accepted.
            if (!VersionComparator.forEcosystem(ecosystem).isValid(version)) return null
            return InstalledPackage(PackageId(ecosystem, name), version)
        }
    }
}
