// Stand-in for the transcoding library's options and job (b5). The real job decodes, resizes and
// re-encodes with the device's video and audio codecs and a GL renderer, which can't be had here:
// this one holds the settings and copies the video source's bytes unchanged into the sink, in
// chunks, on a background thread, reporting progress by bytes copied. Cancelling the Future ends it
// with onTranscodeCanceled, a read or write error with onTranscodeFailed.
package b5;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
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

public class b_2 {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "transcoder");
        t.setDaemon(true);
        return t;
    });

    public p5.c_2 a;
    public List<q5.f_2> b, c;
    public r5.b_2 d;
    public r5.d_2 e;
    public a_2 k;
    public Handler l;

    /** Starts the job; the listener hears of its end exactly once. */
    public Future<Void> a() {
        FutureTask<Void> task = new FutureTask<Void>(this::copy) {
            @Override
            protected void done() {
                try {
                    get();
                    l.post(() -> k.onTranscodeCompleted(0)); // 0: transcoded
                } catch (CancellationException x) {
                    l.post(k::onTranscodeCanceled);
                } catch (Exception x) {
                    l.post(() -> k.onTranscodeFailed(x.getCause()));
                }
            }
        };
        EXECUTOR.execute(task);
        return task;
    }

    private Void copy() throws Exception {
        ParcelFileDescriptor fd = b.get(0).open();
        long total = fd.getStatSize(), done = 0;
        int percent = 0;
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd);
             OutputStream out = new FileOutputStream(a.path)) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                if (Thread.interrupted()) throw new InterruptedIOException();
                done += n;
                double p = (double) done / total;
                // One report per whole percent gained.
                if ((int) (p * 100) > percent) {
                    percent = (int) (p * 100);
                    l.post(() -> k.onTranscodeProgress(p));
                }
            }
        }
        return null;
    }
}
