// Stand-in for the transcoding library's content-uri source: opens the uri through the
// ContentResolver for the stand-in job.
package com.otaliastudios.transcoder.source;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.IOException;

public class UriDataSource implements DataSource {

    private final Context context;
    private final Uri uri;

    public UriDataSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public ParcelFileDescriptor open() throws IOException {
        return context.getContentResolver().openFileDescriptor(uri, "r");
    }
}
