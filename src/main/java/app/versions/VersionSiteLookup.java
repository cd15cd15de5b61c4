package app.versions;

import com.altatix.libraryupdates.VersionSite;

import java.util.List;

public interface VersionSiteLookup {
   /**
    * Both methods take the same name string as their key.
    */
   boolean isSupported(String name);

   List<VersionSite> getVersionSites(String name);
}
