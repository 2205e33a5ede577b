// Stand-in for the transcoding library's audio settings (r5). It only holds them; the int the app
// passes to the constructor is not read.
package r5;

public class a_2 {

    public int a; // channels
    public int b; // sample rate
    public long c; // bitrate
    public String d; // mime type

    public a_2(int unused) {}
}
