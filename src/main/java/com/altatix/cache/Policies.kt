package com.altatix.cache

import java.time.Duration

/**
 * Bounds of an in-memory cache: at most [maxEntries] entries weighing [maxBytes] together; an entry
 * expires [ttl] after it was written, or [idleTtl] after it was last read when that is set.
 */
data class MemoryPolicy(
    val maxEntries: Int,
    val ttl: Duration,
    val idleTtl: Duration? = null,
    val maxBytes: Long,
)

/** An on-disk entry older than [ttl] counts as absent. */
data class DiskPolicy(val ttl: Duration)
