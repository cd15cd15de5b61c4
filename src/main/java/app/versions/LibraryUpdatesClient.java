package app.versions;

import com.altatix.client.libraryupdates.LibraryUpdatesRequest;
import com.altatix.client.libraryupdates.LibraryUpdatesResponse;

import kotlin.coroutines.Continuation;

public interface LibraryUpdatesClient {
   /**
    * Suspending call: the response is returned directly or delivered through the continuation.
    */
   Object fetchLibraryUpdates(LibraryUpdatesRequest request, Continuation<? super LibraryUpdatesResponse> continuation);
}
