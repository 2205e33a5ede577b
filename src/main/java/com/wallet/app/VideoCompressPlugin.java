package com.wallet.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import o5.a_2;
import o5.b_2;

import q5.g_2;

import r5.d_2;

/**
 * 短视频转码压缩。输入 content://uri、file:// 或普通路径，输出到 cache/vcomp/ 下的 mp4。
 *
 * 默认：短边 720 / 长边 1280、视频 2.5 Mbps、128 kbps AAC。
 * 出错 → reject。
 *
 * 进度事件：notifyListeners("progress", { progress: 0..100 })
 */
@CapacitorPlugin(name = "VideoCompress")
public class VideoCompressPlugin extends Plugin {

    /**
     * Only the most recently started job is kept, and cancel acts on that one. volatile lets
     * cancel see the reference written by compress.
     */
    private volatile Future<Void> current;

    @PluginMethod
    public void compress(PluginCall call) {
        String input = call.getString("input");
        if (input == null || input.isEmpty()) {
            call.reject("no-input");
            return;
        }
        int shortEdge = call.getInt("shortEdge", 720);
        int longEdge = call.getInt("longEdge", 1280);
        // getLongCompat accepts any Number, so a JS value arriving as Integer or Double also
        // works. Any other type falls back to the default.
        long videoBitrate = getLongCompat(call, "videoBitrate", 2_500_000L);
        long audioBitrate = getLongCompat(call, "audioBitrate", 128_000L);

        try {
            Context ctx = getContext();
            File outDir = new File(ctx.getCacheDir(), "vcomp");
            if (!outDir.exists()) outDir.mkdirs();
            // The millisecond timestamp keeps successive outputs apart in cache/vcomp.
            File out = new File(outDir, "c_" + System.currentTimeMillis() + ".mp4");

            // 视频：按短边/长边缩放，30 fps，H.264
            b_2 resizer = new b_2();
            a_2 edgeResizer = new a_2(shortEdge, longEdge);
            ((List) resizer.b).add(edgeResizer);
            r5.c_2 videoConfig = new r5.c_2();
            videoConfig.e = resizer;
            videoConfig.b = 30;
            videoConfig.a = videoBitrate;
            videoConfig.c = 3.0F;
            videoConfig.d = "video/avc";
            d_2 videoStrategy = new d_2(videoConfig);

            // 音频：AAC，44.1 kHz，双声道
            r5.a_2 audioConfig = new r5.a_2(1);
            audioConfig.a = 2;
            audioConfig.b = 44100;
            audioConfig.d = "audio/mp4a-latm";
            audioConfig.c = audioBitrate;
            r5.b_2 audioStrategy = new r5.b_2();
            audioStrategy.a = audioConfig;

            b5.b_2 options = new b5.b_2();
            options.b = new ArrayList<>();
            options.c = new ArrayList<>();
            options.a = new p5.c_2(out.getAbsolutePath());
            if (input.startsWith("content://")) {
                g_2 source = new g_2(getContext(), Uri.parse(input));
                ((List) options.b).add(source);
                ((List) options.c).add(source);
            } else {
                String path = input.startsWith("file://") ? Uri.parse(input).getPath() : input;
                q5.f_2 source = new q5.f_2(path);
                ((List) options.b).add(source);
                ((List) options.c).add(source);
            }
            options.e = videoStrategy;
            options.d = audioStrategy;
            options.l = new Handler(Looper.getMainLooper());
            options.k = new b5.a_2() {
                    @Override
                    public void onTranscodeCompleted(int status) {
                        JSObject r = new JSObject();
                        r.put("path", out.getAbsolutePath());
                        r.put("size", out.length());
                        call.resolve(r);
                    }

                    @Override
                    public void onTranscodeCanceled() {
                        call.reject("canceled");
                    }

                    @Override
                    public void onTranscodeFailed(Throwable e) {
                        call.reject("failed: " + e.getMessage());
                    }

                    @Override
                    public void onTranscodeProgress(double p) {
                        JSObject evt = new JSObject();
                        // The fraction is rounded to a whole percent, for example 0.456 becomes
                        // 46.
                        evt.put("progress", (int) Math.round(p * 100));
                        VideoCompressPlugin.this.notifyListeners("progress", evt);
                    }
                };

            // The Future is stored so cancel can reach it. The call is settled only by the
            // listener callbacks, or by the catch below.
            current = options.a();
        } catch (Exception e) {
            call.reject("error: " + e.getMessage());
        }
    }

    private static long getLongCompat(PluginCall call, String key, long def) {
        Object v = call.getData().opt(key);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Reading the field once means a concurrent compress cannot swap it between the null check
        // and cancel. The call resolves even when nothing is running.
        Future<Void> f = current;
        if (f != null) f.cancel(true);
        call.resolve();
    }
}
