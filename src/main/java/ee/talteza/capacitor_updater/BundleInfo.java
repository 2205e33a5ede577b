package ee.talteza.capacitor_updater;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** A web bundle: the builtin one (no folder) or one downloaded and unzipped into the app's files. */
public class BundleInfo {
    private final String versionName;
    final File folder;

    BundleInfo(String versionName, File folder) {
        this.versionName = versionName;
        this.folder = folder;
    }

    public String getVersionName() {
        return versionName;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("version", versionName);
        map.put("path", folder == null ? "builtin" : folder.getPath());
        return map;
    }
}
