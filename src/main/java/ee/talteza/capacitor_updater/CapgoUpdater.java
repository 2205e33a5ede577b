/*
 * Talks to the update server and keeps the app's bundles on disk. getLatest posts the app id and
 * current version as JSON and hands the reply, or an error map, to a Callback. download streams a
 * zip to versions/VERSION.zip under the files dir, unzips it into versions/VERSION and passes the
 * bundle to directUpdateFinish. The current version is the single current key in the
 * CapacitorUpdater preferences. The activity field must be set before use, since preferences,
 * files and the package name all come through it, and both network calls block the calling thread.
 */
package ee.talteza.capacitor_updater;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Asks the update server for the latest bundle, downloads a bundle's zip into the app's files
 * (versions/VERSION), unzips it and keeps which bundle is current. What it reports goes through
 * the abstract notify methods.
 */
public abstract class CapgoUpdater {
    protected final Logger logger;
    public Activity activity;

    public CapgoUpdater(Logger logger) {
        this.logger = logger;
    }

    public abstract void notifyDownload(String id, int percent);

    public abstract void directUpdateFinish(BundleInfo bundle);

    public abstract void notifyListeners(String eventName, Map<String, Object> data);

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("CapacitorUpdater", Context.MODE_PRIVATE);
    }

    /**
     * The version string becomes the folder name unchanged: 1.2.0 maps to versions/1.2.0, with its
     * zip beside it as versions/1.2.0.zip.
     */
    private File folderOf(String version) {
        return new File(activity.getFilesDir(), "versions/" + version);
    }

    /** The downloaded bundle made current, else the builtin one, versioned as the installed app. */
    public BundleInfo getCurrentBundle() {
        String version = prefs().getString("current", null);
        if (version != null) return new BundleInfo(version, folderOf(version));
        try {
            // With no stored version, this is the installed package's versionName with a null
            // folder, which toMap reports as path builtin.
            return new BundleInfo(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, null);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    void setCurrentBundle(BundleInfo bundle) {
        // commit writes synchronously, so a getCurrentBundle right after sees the new version.
        prefs().edit().putString("current", bundle.getVersionName()).commit();
    }

    /** Posts this app's current version to the update server; the reply, or the failure as error, message and statusCode, goes to the callback. */
    public void getLatest(String url, String channel, Callback callback) {
        Map<String, Object> res = new HashMap<>();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // With a null channel, putOpt leaves the key out, so the body holds just app_id and
            // version_name.
            JSONObject body = new JSONObject().put("app_id", activity.getPackageName())
                .put("version_name", getCurrentBundle().getVersionName()).putOpt("channel", channel);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            // Any status but 200 becomes response_error with the server's reason phrase: a 404
            // gives message Not Found and statusCode 404.
            if (code != HttpURLConnection.HTTP_OK) {
                res.put("error", "response_error");
                res.put("message", c.getResponseMessage());
                res.put("statusCode", code);
            } else {
                JSONObject reply;
                try (InputStream in = c.getInputStream()) {
                    reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                for (Iterator<String> keys = reply.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    res.put(key, reply.get(key));
                }
            }
        } catch (Exception e) {
            // Clears any keys already copied so the failure stands alone; a 200 body that is not
            // JSON also ends here, as network_error with statusCode 0.
            res.clear();
            res.put("error", "network_error");
            res.put("message", String.valueOf(e));
            res.put("statusCode", 0);
        }
        // Runs once, on the calling thread, after the connection work has finished.
        callback.callback(res);
    }

    /** Downloads the bundle's zip with progress, unzips it into versions/VERSION and hands the bundle to directUpdateFinish. */
    public void download(String url, String version) {
        File folder = folderOf(version);
        File zip = new File(folder.getPath() + ".zip");
        try {
            folder.getParentFile().mkdirs();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            long total = c.getContentLengthLong();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                byte[] buf = new byte[1024];
                long done = 0;
                int last = -1;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    // Percent of Content-Length read so far: for a 2048-byte zip, the two
                    // 1024-byte reads give 50 and then 100.
                    int percent = (int) (done * 100 / total);
                    // last starts at -1, so the first read always reports. After that only changed
                    // values go out, so there is at most one event per percent however many reads
                    // occur.
                    if (percent != last) notifyDownload(version, last = percent);
                }
            }
            unzip(zip, folder);
            zip.delete();
            logger.info("Bundle " + version + " downloaded to " + folder);
            // Reached only after unzip returned without error.
            directUpdateFinish(new BundleInfo(version, folder));
        } catch (IOException e) {
            logger.error("Download of " + version + " failed: " + e);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("version", version);
            data.put("error", String.valueOf(e));
            notifyListeners("downloadFailed", data);
        }
    }

    private static void unzip(File zip, File folder) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File f = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    f.mkdirs();
                } else {
                    // Parent folders are made for each file because a zip need not list its
                    // directory entries. Files.copy takes only the current entry's bytes from the
                    // stream, and REPLACE_EXISTING overwrites files from an earlier unzip of the
                    // same version.
                    f.getParentFile().mkdirs();
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
