/*
 * Capacitor plugin that decodes base64 PNG data sent from JavaScript and saves it as an image in
 * an album subfolder of the shared Pictures directory, then resolves the call with the image's
 * content URI. savePng first checks whether the legacy storage permission is needed. Below Android
 * 10 it may wait for the permission dialog and continue in onStoragePermission. Both paths end in
 * doSave, which checks the name and payload, picks saveViaMediaStore or saveLegacy by API level,
 * and turns any exception from either into a SAVE_FAILED rejection.
 */
package com.wallet.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 保存 PNG 字节到 Pictures/Vernex/。
 *
 * 契约：
 *   savePng({ data: base64, fileName?: string }) -> { uri: string }
 *   失败 reject: NO_DATA / PERMISSION_DENIED / SAVE_FAILED / BAD_DATA
 *
 * Android 10+ 走 MediaStore（无需存储权限）；Android 9- 写到 public Pictures 后插入 MediaStore 记录。
 */
@CapacitorPlugin(
    name = "MediaSaver",
    permissions = {
        @Permission(strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }, alias = "storage"),
    }
)
public class MediaSaverPlugin extends Plugin {

    // Album subfolder name, used both as the MediaStore relative path segment and as the legacy
    // directory name, so both save paths write into the same folder.
    private static final String ALBUM = "Vernex";
    // Must equal the alias in the @Permission declaration above, because getPermissionState and
    // requestPermissionForAlias look the permission up by this string.
    static final String STORAGE = "storage";

    @PluginMethod
    public void savePng(PluginCall call) {
        if (needsLegacyPermission()) {
            if (getPermissionState(STORAGE) != PermissionState.GRANTED) {
                // The callback name must match the method name exactly; the outcome arrives later
                // in onStoragePermission, so this call must not continue here.
                requestPermissionForAlias(STORAGE, call, "onStoragePermission");
                return;
            }
        }
        doSave(call);
    }

    @PermissionCallback
    private void onStoragePermission(PluginCall call) {
        // Checked again after the dialog because the user may have refused, and rejecting here
        // keeps doSave from writing to public storage without permission.
        if (getPermissionState(STORAGE) != PermissionState.GRANTED) {
            call.reject("PERMISSION_DENIED");
            return;
        }
        doSave(call);
    }

    private boolean needsLegacyPermission() {
        // True only below API 29 (Q); from Q on, inserting into MediaStore needs no
        // WRITE_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    private void doSave(PluginCall call) {
        String data = call.getString("data");
        if (data == null || data.isEmpty()) {
            call.reject("NO_DATA");
            return;
        }
        String fileName = call.getString("fileName");
        if (fileName == null || fileName.isEmpty()) {
            // Default name is the fixed prefix, the current time in milliseconds and ".png".
            fileName = "vernex-" + System.currentTimeMillis() + ".png";
        } else if (!fileName.toLowerCase().endsWith(".png")) {
            fileName = fileName + ".png";
        }

        byte[] bytes;
        try {
            // 容忍 data:image/png;base64, 前缀
            int comma = data.indexOf(',');
            // For "data:image/png;base64,AAAA" only "AAAA" is decoded; a string without the
            // "data:" prefix is decoded whole, even if it contains a comma.
            String payload = (data.startsWith("data:") && comma > 0) ? data.substring(comma + 1) : data;
            // Malformed base64 makes decode throw, which the catch below reports as BAD_DATA.
            bytes = Base64.decode(payload, Base64.DEFAULT);
        } catch (Exception e) {
            call.reject("BAD_DATA", e);
            return;
        }
        // A payload that decodes to zero bytes is rejected so that no empty image file is created.
        if (bytes.length == 0) {
            call.reject("BAD_DATA");
            return;
        }

        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = saveViaMediaStore(fileName, bytes);
            } else {
                uri = saveLegacy(fileName, bytes);
            }
            JSObject ret = new JSObject();
            // saveLegacy returns whatever the MediaStore insert gives, so a null URI there reaches
            // JavaScript as an empty string rather than as a rejection.
            ret.put("uri", uri == null ? "" : uri.toString());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("SAVE_FAILED", e);
        }
    }

    private Uri saveViaMediaStore(String fileName, byte[] bytes) throws IOException {
        ContentResolver cr = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + ALBUM);
        // While IS_PENDING is 1 the entry is hidden from other apps, so a partly written image is
        // never shown.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri item = cr.insert(collection, values);
        if (item == null) throw new IllegalStateException("MediaStore insert 返回 null");
        try {
            try (OutputStream os = cr.openOutputStream(item)) {
                if (os == null) throw new IllegalStateException("打不开输出流");
                os.write(bytes);
                os.flush();
            }
        } catch (Exception e) {
            // Deletes the pending row so a failed write leaves no empty entry behind, then
            // rethrows so doSave reports SAVE_FAILED.
            cr.delete(item, null, null);
            throw e;
        }
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        // Clearing IS_PENDING publishes the finished image; only this one column is sent, because
        // values was cleared above.
        cr.update(item, values, null, null);
        return item;
    }

    private Uri saveLegacy(String fileName, byte[] bytes) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM);
        // Failure counts only when the directory is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("建目录失败: " + dir);
        }
        File out = new File(dir, fileName);
        // Opening the stream this way overwrites any existing file of the same name.
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(bytes);
            fos.flush();
        }
        // 插入 MediaStore 记录，返回 content URI
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // On these versions the row is registered after the file is written, so DATA tells
        // MediaStore where the file already lies on disk.
        cv.put(MediaStore.Images.Media.DATA, out.getAbsolutePath());
        ContentResolver cr = getContext().getContentResolver();
        return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
    }
}
