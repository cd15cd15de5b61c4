package app.versions

import com.altatix.client.libraryupdates.LibraryUpdatesRequest
import com.altatix.client.libraryupdates.LibraryUpdatesResponse

interface LibraryUpdatesClient {
    /**
     * The outdated versions the manifest in [request] declares.
     */
    suspend fun fetchLibraryUpdates(request: LibraryUpdatesRequest): LibraryUpdatesResponse
}
