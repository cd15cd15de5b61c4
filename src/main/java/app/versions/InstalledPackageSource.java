package app.versions;

import com.altatix.libraryupdates.installed.InstalledPackage;

import java.util.List;
import java.util.Map;

public interface InstalledPackageSource {
   String getManager();

   String getFileName();

   /**
    * Both parse methods take raw file content as a string, not a path.
    */
   List<InstalledPackage> listInstalledPackages(String content);

   Map<String, InstalledPackage> mapInstalledPackages(String content, String fileName, Map<String, String> variables);
}
