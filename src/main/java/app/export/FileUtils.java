/*
 * Static helpers for the app's storage layout and for writing, replacing and deleting image files.
 * An album path gets original and thumbnail subfolders, backups go to a Backup folder under the
 * app-named pictures directory, and new images are named by timestamp. Writes and deletes end with
 * a media scan so the gallery sees the change.
 */
package app.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.nerenaapps.picno.R;

import app.media.util.StorageUtils;
import app.settings.StringResources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileUtils {
    /**
     * Resolved once when the class loads and used as the folder name in getPicturesDir.
     */
    public static final String appName = StringResources.getString(R.string.app_name);

    /**
     * Leaves an empty file at path: it creates missing parent directories, throws IOException if
     * the parent is not writable, deletes any existing file and creates a new one. Every failure
     * throws, so the method returns true whenever it returns at all.
     */
    public static boolean prepareFile(Context context, String path) throws Exception {

        File file = new File(path);
        File parentDir = file.getParentFile();

        if (!parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                throw new Exception("Could not create directory: " + file.getParentFile().getAbsolutePath());
            }
        }
        if (!file.getParentFile().canWrite()) {
            Log.e("ERROR", "Make sure you have installed the app first and allowed the permissions before testing.");
            throw new IOException("Can not write to file system: " + file.getParentFile().getAbsolutePath());
        }

        if (file.exists()) {
            if (!file.delete()) {
                throw new Exception("Could not delete file: " + file.getAbsolutePath());
            }
        }
        if (!file.createNewFile()) {
            throw new Exception("Could not delete file: " + file.getAbsolutePath());
        }
        StorageUtils.scanFile(context, file.getAbsolutePath());
        return true;
    }

    /**
     * Follows the same directory and replace steps as prepareFile, but without the writability
     * check, then writes the bitmap as JPEG at quality 90. The stream is closed even when compress
     * throws.
     */
    public static boolean saveBitmapToFile(Context context, String path, Bitmap bitmap) throws Exception {
        boolean deleted;
        File file = new File(path);
        File dir = file.getParentFile();
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new Exception("Could not create directory: " + dir.getAbsolutePath());
            }
        }
        if (file.exists()) {
            deleted = file.delete();
            if (!deleted) {
                throw new Exception("Could not delete file: " + file.getAbsolutePath());
            }
        }
        FileOutputStream stream = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.flush();
        } finally {
            stream.close();
        }
        StorageUtils.scanFile(context, file.getAbsolutePath());
        return true;
    }

    /**
     * Uses second precision, so two calls within the same second return the same name.
     */
    public static String createTimestampFileName(){
        Calendar c = Calendar.getInstance();
        Date date = new Date();
        c.setTime(date);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return sdf.format(c.getTime()) + ".jpg";
    }

    /**
     * Returns only a path. Unlike getPicturesDir, this does not create the Backup folder.
     */
    public static String getBackupDir(Context context){
        File parent = new File(getPicturesDir(context));
        File child = new File(parent, "Backup");
        return child.getAbsolutePath();
    }

    public static String getPicturesDir(Context context){
        String dirName = appName + "/";
        File dir = app.media.util.FileUtils.getExternalFile(context, Environment.DIRECTORY_PICTURES, dirName);

        StorageUtils.createDirectory(dir);
        return dir.getAbsolutePath();
    }

    /**
     * For album path /x, returns /x/original; getThumbnailDir returns /x/thumbnail in the same
     * way.
     */
    public static String getOriginalDir(String path){
        return path + "/original";
    }

    /**
     * Matches .jpg, .jpeg and .png without regard to case. Returns null rather than an empty array
     * when folder is not a readable directory.
     */
    public static File[] listImageFiles(File folder){
        File[] imgFiles = folder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return (name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg") || name.toLowerCase().endsWith(".png"));
            }
        });

        return imgFiles;
    }

    public static String getThumbnailDir(String path){
        return path + "/thumbnail";
    }

    /**
     * A file that does not exist is not treated as an error. The media scan runs in both cases.
     */
    public static boolean deleteFile(Context context, String path) throws Exception {
        File file = new File(path);
        boolean deleted;
        if (file.exists()) {
            deleted = file.delete();
            if (!deleted) {
                throw new Exception("Could not delete file: " + file.getAbsolutePath());
            }
        }
        StorageUtils.scanFile(context, file.getAbsolutePath());
        return true;
    }

}
