/*
 * Reads the app's own signing certificate through PackageManager and hashes its bytes with
 * SHA-256. It uses signingInfo on Android 9 and later and the older signatures array below that.
 * It resolves {sha256}, rejects "no signature" when no certificate is found, and rejects
 * "signature check failed" on any exception.
 */
package com.wallet.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.MessageDigest;

import kotlin.collections.ArraysKt;

/**
 * 应用完整性校验：返回当前 APK 第一个签名证书的 SHA-256（每字节两位大写 16 进制）。
 */
@CapacitorPlugin(name = "AppIntegrity")
public final class AppIntegrityPlugin extends Plugin {

    @PluginMethod
    public final void getSignature(PluginCall call) {
        try {
            PackageManager pm = getContext().getPackageManager();
            String pkg = getContext().getPackageName();

            byte[] sigBytes = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API 28+（Android 9）：GET_SIGNING_CERTIFICATES + signingInfo。
                PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = info.signingInfo;
                // A null SigningInfo, a null array or an empty array each leave sigBytes null,
                // which leads to the "no signature" rejection.
                Signature[] sigs = (si == null) ? null : si.getApkContentsSigners();
                Signature first = (sigs == null || sigs.length == 0) ? null : sigs[0];
                sigBytes = (first == null) ? null : first.toByteArray();
            } else {
                // API 28 以下：GET_SIGNATURES（取第一个签名）。
                @SuppressWarnings("deprecation")
                PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                Signature[] sigs = info.signatures;
                Signature first = (sigs == null || sigs.length == 0) ? null : sigs[0];
                sigBytes = (first == null) ? null : first.toByteArray();
            }

            if (sigBytes == null) {
                call.reject("no signature");
                return;
            }

            // The hash covers the encoded certificate bytes, not the APK contents, so it changes
            // only when the signing certificate changes.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(sigBytes);
            // Empty separator, prefix and postfix plus a limit of -1 mean the "..." truncation
            // text is never used. %02X prints a negative byte as unsigned, e.g. -1 becomes "FF",
            // so 32 digest bytes always give 64 characters.
            String sha256 = ArraysKt.joinToString(digest, "", "", "", -1, "...", byteValue -> String.format("%02X", byteValue));

            JSObject ret = new JSObject();
            ret.put("sha256", sha256);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("signature check failed", e);
        }
    }
}
