// Stand-in for the transcoding library's video settings (r5). It only holds them.
package r5;

public class c_2 {

    public long a; // bitrate
    public int b; // frame rate
    public float c; // key frame interval
    public String d; // mime type
    public o5.b_2 e; // resizer
}
