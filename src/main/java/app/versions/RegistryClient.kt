package app.versions

import com.altatix.libraryupdates.registry.RegistryAnswer

interface RegistryClient : HttpGetClient {
    /**
     * Suspending POST of a JSON [body] to [url].
     */
    suspend fun queryRegistry(url: String, body: String): RegistryAnswer
}
