package app.versions;

import com.altatix.libraryupdates.PackageEcosystem;
import com.altatix.libraryupdates.Releases;

import kotlin.coroutines.Continuation;

public interface EcosystemReleaseSource {
   PackageEcosystem getEcosystem();

   /**
    * Takes only a name, since getEcosystem fixes the ecosystem for this source.
    */
   Object fetchEcosystemReleases(String packageName, Continuation<? super Releases> continuation);
}
