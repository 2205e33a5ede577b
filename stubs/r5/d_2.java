// Stand-in for the transcoding library's video strategy (r5). It only holds its settings.
package r5;

public class d_2 {

    public final c_2 config;

    public d_2(c_2 config) {
        this.config = config;
    }
}
