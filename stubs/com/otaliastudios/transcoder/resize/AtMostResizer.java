// Stand-in for the transcoding library's resizer to at most the given edges. It only holds them:
// the stand-in job copies the bytes unchanged.
package com.otaliastudios.transcoder.resize;

public class AtMostResizer {

    public final int shortEdge, longEdge;

    public AtMostResizer(int shortEdge, int longEdge) {
        this.shortEdge = shortEdge;
        this.longEdge = longEdge;
    }
}
