package app.versions;

import com.altatix.libraryupdates.VersionSite;

import java.util.List;

public interface VersionSiteLookup {
   /**
    * A file name is matched without its folder; the sites are read from that file's text.
    */
   boolean isSupported(String fileName);

   List<VersionSite> getVersionSites(String content);
}
