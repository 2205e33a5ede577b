// Stand-in for the transcoding library's file source: opens the file for the stand-in job.
package com.otaliastudios.transcoder.source;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;

public class FilePathDataSource implements DataSource {

    private final String path;

    public FilePathDataSource(String path) {
        this.path = path;
    }

    @Override
    public ParcelFileDescriptor open() throws IOException {
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
