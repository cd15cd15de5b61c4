package app.versions;

import com.altatix.libraryupdates.registry.RegistryAnswer;

import kotlin.coroutines.Continuation;

public interface RegistryClient extends HttpClient2 {
   /**
    * Suspending lookup of one package name within the given registry.
    */
   Object queryRegistry(String registry, String packageName, Continuation<? super RegistryAnswer> continuation);
}
