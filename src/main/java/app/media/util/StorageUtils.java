package app.media.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Folders on storage and the media index that galleries read.
 */
public class StorageUtils {

    public static void createDirectory(File dir) {
        dir.mkdirs();
    }

    /**
     * Tells the media index that the file at path was written or deleted.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
