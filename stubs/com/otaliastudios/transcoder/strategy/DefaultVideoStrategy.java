// Stand-in for the transcoding library's video strategy and its settings. It only holds them.
package com.otaliastudios.transcoder.strategy;

import com.otaliastudios.transcoder.resize.MultiResizer;

public class DefaultVideoStrategy {

    public final Options options;

    public DefaultVideoStrategy(Options options) {
        this.options = options;
    }

    public static class Options {
        public long bitRate;
        public int frameRate;
        public float keyFrameInterval;
        public String mimeType;
        public MultiResizer resizer;
    }
}
