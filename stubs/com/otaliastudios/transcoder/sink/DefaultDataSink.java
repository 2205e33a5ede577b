// Stand-in for the transcoding library's sink: the output file the stand-in job writes.
package com.otaliastudios.transcoder.sink;

public class DefaultDataSink {

    public final String path;

    public DefaultDataSink(String path) {
        this.path = path;
    }
}
