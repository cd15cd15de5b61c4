package app.versions;

import com.altatix.libraryupdates.advisory.Advisory;
import com.altatix.libraryupdates.installed.InstalledPackage;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;

public interface AdvisoryFetcher {
   /**
    * Suspending batch call whose result maps each installed package to a list of advisories.
    */
   Object fetchAdvisories(Collection<InstalledPackage> packages, Continuation<? super Map<InstalledPackage, ? extends List<Advisory>>> continuation);
}
