// Stand-in for the transcoding library's options builder and job. The real job decodes, resizes and
// re-encodes with the device's video and audio codecs and a GL renderer, which can't be had here:
// this one holds the settings and copies the video source's bytes unchanged into the sink, in
// chunks, on a background thread, reporting progress by bytes copied. Cancelling the Future ends it
// with onTranscodeCanceled, a read or write error with onTranscodeFailed.
package com.otaliastudios.transcoder;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import com.otaliastudios.transcoder.sink.DefaultDataSink;
import com.otaliastudios.transcoder.source.DataSource;
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class TranscoderOptions {

    public static class Builder {

        private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "transcoder");
            t.setDaemon(true);
            return t;
        });

        public DefaultDataSink dataSink;
        public List<DataSource> videoDataSources, audioDataSources;
        public DefaultAudioStrategy audioTrackStrategy;
        public DefaultVideoStrategy videoTrackStrategy;
        public TranscoderListener listener;
        public Handler listenerHandler;

        /** Starts the job; the listener hears of its end exactly once. */
        public Future<Void> transcode() {
            FutureTask<Void> task = new FutureTask<Void>(this::copy) {
                @Override
                protected void done() {
                    try {
                        get();
                        listenerHandler.post(() -> listener.onTranscodeCompleted(0)); // 0: transcoded
                    } catch (CancellationException x) {
                        listenerHandler.post(listener::onTranscodeCanceled);
                    } catch (Exception x) {
                        listenerHandler.post(() -> listener.onTranscodeFailed(x.getCause()));
                    }
                }
            };
            EXECUTOR.execute(task);
            return task;
        }

        private Void copy() throws Exception {
            ParcelFileDescriptor fd = videoDataSources.get(0).open();
            long total = fd.getStatSize(), done = 0;
            int percent = 0;
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd);
                 OutputStream out = new FileOutputStream(dataSink.path)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    if (Thread.interrupted()) throw new InterruptedIOException();
                    done += n;
                    double p = (double) done / total;
                    // One report per whole percent gained.
                    if ((int) (p * 100) > percent) {
                        percent = (int) (p * 100);
                        listenerHandler.post(() -> listener.onTranscodeProgress(p));
                    }
                }
            }
            return null;
        }
    }
}
