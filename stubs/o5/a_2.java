// Stand-in for the transcoding library's resizer to at most the given edges (o5). It only holds them:
// the stand-in job copies the bytes unchanged.
package o5;

public class a_2 {

    public final int shortEdge, longEdge;

    public a_2(int shortEdge, int longEdge) {
        this.shortEdge = shortEdge;
        this.longEdge = longEdge;
    }
}
