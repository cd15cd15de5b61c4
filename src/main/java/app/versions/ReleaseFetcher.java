package app.versions;

import com.altatix.libraryupdates.PackageId;
import com.altatix.libraryupdates.Releases;

import kotlin.coroutines.Continuation;

public interface ReleaseFetcher {
   /**
    * Suspending call keyed by a full PackageId rather than a bare name.
    */
   Object fetchReleases(PackageId packageId, Continuation<? super Releases> continuation);
}
