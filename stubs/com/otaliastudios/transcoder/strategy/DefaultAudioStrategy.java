// Stand-in for the transcoding library's audio strategy and its settings. It only holds them.
package com.otaliastudios.transcoder.strategy;

public class DefaultAudioStrategy {

    public Options options;

    public static class Options {
        public int channels;
        public int sampleRate;
        public long bitRate;
        public String mimeType;
    }
}
