package app.versions

import com.altatix.client.libraryupdates.LibraryUpdatesRequest
import com.altatix.client.libraryupdates.LibraryUpdatesResponse

interface LibraryUpdatesClient {
    /**
     * Suspending call: the response is returned directly or delivered through the continuation.
     */
    suspend fun fetchLibraryUpdates(request: LibraryUpdatesRequest): LibraryUpdatesResponse
}
