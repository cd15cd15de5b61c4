package app.versions

import com.altatix.libraryupdates.registry.RegistryAnswer

interface RegistryClient : HttpClient2 {
    /**
     * Suspending lookup of one package name within the given registry.
     */
    suspend fun queryRegistry(registry: String, packageName: String): RegistryAnswer
}
