package com.altatix.client.libraryupdates

/** A manifest handed in by the host: its [file] name or path and its [text]. */
data class LibraryUpdatesRequest(val file: String, val text: String)

/** The outdated versions of one manifest; [checked] packages were looked up and [unanswered] of them got no answer. */
data class LibraryUpdatesResponse(
    val file: String,
    val updates: List<LibraryUpdateResponse>,
    val checked: Int,
    val unanswered: Int,
)

/** One outdated version: what is [written] at the 0-based line/column range, the [latest] release and the [compatible] one on its own major. */
data class LibraryUpdateResponse(
    val site: String,
    val ecosystemId: String,
    val ecosystem: String,
    val lookup: String,
    val packages: List<String>,
    val written: String,
    val latest: String,
    val compatible: String?,
    val major: Boolean,
    val fromLine: Int,
    val fromColumn: Int,
    val toLine: Int,
    val toColumn: Int,
)
