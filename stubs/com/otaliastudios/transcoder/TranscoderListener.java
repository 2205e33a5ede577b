// Stand-in for the transcoding library's listener, called on the options' Handler.
package com.otaliastudios.transcoder;

public interface TranscoderListener {

    void onTranscodeCompleted(int status);

    void onTranscodeCanceled();

    void onTranscodeFailed(Throwable e);

    void onTranscodeProgress(double progress);
}
