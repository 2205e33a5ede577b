// Stand-in for the transcoding library's resizer made of other resizers. It only holds them.
package com.otaliastudios.transcoder.resize;

import java.util.ArrayList;
import java.util.List;

public class MultiResizer {

    public List<AtMostResizer> resizers = new ArrayList<>();
}
