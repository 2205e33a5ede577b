// Stand-in for the transcoding library's listener (b5), called on the options' Handler.
package b5;

public interface a_2 {

    void onTranscodeCompleted(int status);

    void onTranscodeCanceled();

    void onTranscodeFailed(Throwable e);

    void onTranscodeProgress(double progress);
}
