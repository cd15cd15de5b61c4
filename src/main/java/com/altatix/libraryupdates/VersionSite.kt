package com.altatix.libraryupdates

/** One version declaration, named by what it versions, located by what it writes. */
data class VersionSite(
    val packages: List<PackageId>,
    val written: String,
    val start: Int,
    val end: Int,
    val label: String
)
