package app.versions

import com.altatix.libraryupdates.registry.RegistryAnswer

/** The GET side of a registry client. */
interface HttpGetClient {
    /** Fetches [url]; a null [accept] sets no Accept header. */
    suspend fun fetchGet(url: String, accept: String? = null): RegistryAnswer
}
