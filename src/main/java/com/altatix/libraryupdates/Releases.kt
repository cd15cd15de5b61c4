package com.altatix.libraryupdates

/** What a registry knows about one package: its [versions] and, optionally, the [latest] one. */
data class Releases(val versions: List<String>, val latest: String? = null) {

    /** A rough byte estimate of this entry's size. */
    fun weight(): Long = 64 + versions.sumOf { 40 + 2L * it.length } + 2L * (latest?.length ?: 0)
}
