/*
 * Declares a suspending lookup of releases by package id, whose answer may be null.
 */
package app.versions

import com.altatix.libraryupdates.PackageId
import com.altatix.libraryupdates.Releases

interface ReleaseFetcher {
    suspend fun fetchReleases(packageId: PackageId): Releases?
}
