package com.altatix.process

/** A command to run: its [args], and [environment] entries laid over the inherited environment. */
data class ProcessSpec(
    val args: List<String>,
    val environment: Map<String, String> = emptyMap(),
)
