// Stand-in for the transcoding library's audio strategy (r5). It only holds its settings.
package r5;

public class b_2 {

    public a_2 a;
}
