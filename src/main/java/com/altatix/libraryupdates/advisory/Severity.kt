package com.altatix.libraryupdates.advisory

/** Advisory severity, from worst to least. */
enum class Severity(val id: String) {
    /**
     * Declaration order is the ranking, because WORST_FIRST sorts by ordinal. Reordering changes
     * the sort.
     */
    CRITICAL("critical"),
    HIGH("high"),
    MODERATE("moderate"),
    LOW("low");

    companion object {
        /** Accepts a case-insensitive id; treats `MEDIUM` as `moderate`. Null when unmappable. */
        fun parse(value: String?): Severity? = when (value?.uppercase()) {
            "CRITICAL" -> CRITICAL
            "HIGH" -> HIGH
            "MODERATE", "MEDIUM" -> MODERATE
            "LOW" -> LOW
            else -> null
        }
    }
}
