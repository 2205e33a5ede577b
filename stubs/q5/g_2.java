// Stand-in for the transcoding library's content-uri source (q5): opens the uri through the
// ContentResolver for the stand-in job.
package q5;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.IOException;

public class g_2 extends f_2 {

    private final Context context;
    private final Uri uri;

    public g_2(Context context, Uri uri) {
        super(null);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public ParcelFileDescriptor open() throws IOException {
        return context.getContentResolver().openFileDescriptor(uri, "r");
    }
}
