// Stand-in for the transcoding library's sink (p5): the output file the stand-in job writes.
package p5;

public class c_2 {

    public final String path;

    public c_2(String path) {
        this.path = path;
    }
}
