/*
 * Capacitor plugin that shrinks a video from a content URI, a file URI or a plain path into an MP4
 * in the app cache, using the transcoder library. compress reads optional edge and bitrate limits,
 * builds the video and audio track strategies, adds one data source to both track lists and starts
 * an asynchronous transcode. That transcode's listener later resolves or rejects the same call and
 * sends whole-percent "progress" events. The job's Future is kept in a shared field so that a
 * separate cancel call can stop it.
 */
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
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.TranscoderOptions;
import com.otaliastudios.transcoder.resize.AtMostResizer;
import com.otaliastudios.transcoder.resize.MultiResizer;
import com.otaliastudios.transcoder.sink.DefaultDataSink;
import com.otaliastudios.transcoder.source.FilePathDataSource;
import com.otaliastudios.transcoder.source.UriDataSource;
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Future;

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
     * Future of the most recently started transcode, volatile because compress and cancel may run
     * on different threads. Each compress overwrites it, so cancel reaches only the latest job.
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
        // Bitrates are read through getLongCompat, so any JSON number is accepted, whether integer
        // or decimal.
        long videoBitrate = getLongCompat(call, "videoBitrate", 2_500_000L);
        long audioBitrate = getLongCompat(call, "audioBitrate", 128_000L);

        try {
            Context ctx = getContext();
            File outDir = new File(ctx.getCacheDir(), "vcomp");
            if (!outDir.exists()) outDir.mkdirs();
            // File name is "c_" plus the current time in milliseconds, so each call normally
            // writes a new file.
            File out = new File(outDir, "c_" + System.currentTimeMillis() + ".mp4");

            // 视频：按短边/长边缩放，30 fps，H.264
            MultiResizer resizer = new MultiResizer();
            // Scales down with the aspect ratio kept, so the short side is at most shortEdge and
            // the long side at most longEdge: a 1920x1080 input with the defaults becomes
            // 1280x720.
            AtMostResizer edgeResizer = new AtMostResizer(shortEdge, longEdge);
            resizer.resizers.add(edgeResizer);
            DefaultVideoStrategy.Options videoConfig = new DefaultVideoStrategy.Options();
            videoConfig.resizer = resizer;
            videoConfig.frameRate = 30;
            videoConfig.bitRate = videoBitrate;
            // Asks for a key frame every 3 seconds of output.
            videoConfig.keyFrameInterval = 3.0F;
            videoConfig.mimeType = "video/avc";
            DefaultVideoStrategy videoStrategy = new DefaultVideoStrategy(videoConfig);

            // 音频：AAC，44.1 kHz，双声道
            DefaultAudioStrategy.Options audioConfig = new DefaultAudioStrategy.Options();
            audioConfig.channels = 2;
            audioConfig.sampleRate = 44100;
            audioConfig.mimeType = "audio/mp4a-latm";
            audioConfig.bitRate = audioBitrate;
            // The options are set on the field after construction, not passed to the constructor
            // as for video.
            DefaultAudioStrategy audioStrategy = new DefaultAudioStrategy();
            audioStrategy.options = audioConfig;

            TranscoderOptions.Builder options = new TranscoderOptions.Builder();
            options.videoDataSources = new ArrayList<>();
            options.audioDataSources = new ArrayList<>();
            options.dataSink = new DefaultDataSink(out.getAbsolutePath());
            if (input.startsWith("content://")) {
                // Content URIs have to be opened through the app Context, so they get a
                // UriDataSource; every other input is treated as a filesystem path.
                UriDataSource source = new UriDataSource(getContext(), Uri.parse(input));
                // The same source object goes into both lists, so the audio and video tracks are
                // read from one input.
                options.videoDataSources.add(source);
                options.audioDataSources.add(source);
            } else {
                String path = input.startsWith("file://") ? Uri.parse(input).getPath() : input;
                FilePathDataSource source = new FilePathDataSource(path);
                options.videoDataSources.add(source);
                options.audioDataSources.add(source);
            }
            options.videoTrackStrategy = videoStrategy;
            options.audioTrackStrategy = audioStrategy;
            // Listener callbacks are posted to the main looper, so resolve, reject and progress
            // events all run on the UI thread.
            options.listenerHandler = new Handler(Looper.getMainLooper());
            options.listener = new TranscoderListener() {
                    @Override
                    public void onTranscodeCompleted(int status) {
                        JSObject r = new JSObject();
                        r.put("path", out.getAbsolutePath());
                        // Size is the output file length in bytes, read once transcoding has
                        // completed.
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
                        // p is a fraction from 0 to 1, so 0.456 becomes 46.
                        evt.put("progress", (int) Math.round(p * 100));
                        VideoCompressPlugin.this.notifyListeners("progress", evt);
                    }
                };

            // transcode returns at once; the call is settled later by the listener, not here.
            current = options.transcode();
        } catch (Exception e) {
            // Only errors thrown while building the options arrive here; failures during
            // transcoding go to onTranscodeFailed.
            call.reject("error: " + e.getMessage());
        }
    }

    private static long getLongCompat(PluginCall call, String key, long def) {
        // opt gives null for a missing key, so a missing or non-numeric value falls back to def.
        Object v = call.getData().opt(key);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        Future<Void> f = current;
        // The cancel call itself always resolves, whether or not a job existed.
        if (f != null) f.cancel(true);
        call.resolve();
    }
}
