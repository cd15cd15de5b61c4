package app.versions

import com.altatix.libraryupdates.PackageEcosystem
import com.altatix.libraryupdates.Releases

interface EcosystemReleaseSource {
    val ecosystem: PackageEcosystem

    /**
     * Takes only a name, since [ecosystem] fixes the ecosystem for this source.
     */
    suspend fun fetchEcosystemReleases(packageName: String): Releases?
}
