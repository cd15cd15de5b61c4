package com.altatix.libraryupdates.registry

/** An answer from a registry: [status] and [body]. */
data class RegistryAnswer(val status: Int, val body: String) {

    /** It answered, and the body is the data asked for. */
    val ok: Boolean get() = status in 200..299

    /** The registry does not have it, or refuses to tell (404, 410, 401, 403). */
    val unknown: Boolean get() = status == 404 || status == 410 || status == 401 || status == 403
}
