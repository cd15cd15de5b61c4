package com.altatix.libraryupdates

/** One check finding: [current] at [site] is behind [newest]; [compatible] is an alternative target, null when there is none. */
data class Upgrade(
    val site: VersionSite,
    val current: String,
    val newest: String,
    val compatible: String?,
    val from: Int,
    val to: Int
) {
    /** True when a [compatible] target is set or [newest] has a different major segment than [current]. */
    val major: Boolean get() = compatible != null || majorOf(newest) != majorOf(current)

    /** The major segment of a version: the text before the first dot or hyphen, after any leading "v". */
    private fun majorOf(version: String): String =
        version.removePrefix("v").substringBefore('.').substringBefore('-')
}
