// Stand-in for the transcoding library's file source (q5): opens the file for the stand-in job.
package q5;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;

public class f_2 {

    private final String path;

    public f_2(String path) {
        this.path = path;
    }

    public ParcelFileDescriptor open() throws IOException {
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
