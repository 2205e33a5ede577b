// Stand-in for the transcoding library's resizer made of other resizers (o5). It only holds them.
package o5;

import java.util.ArrayList;
import java.util.List;

public class b_2 {

    public List<a_2> b = new ArrayList<>();
}
