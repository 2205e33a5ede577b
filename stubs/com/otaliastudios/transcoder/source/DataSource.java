// Stand-in for the transcoding library's data source: opens the input for the stand-in job.
package com.otaliastudios.transcoder.source;

import android.os.ParcelFileDescriptor;
import java.io.IOException;

public interface DataSource {

    ParcelFileDescriptor open() throws IOException;
}
