package app.media.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.nerenaapps.picno.R;

import app.exception.ResourceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File and stream helpers. External files are the app's own folders on external storage.
 */
public class FileUtils {

    public static File getExternalFilesDir(Context context, String type) {
        return context.getExternalFilesDir(type);
    }

    public static File getExternalFile(Context context, String type, String name) {
        return new File(getExternalFilesDir(context, type), name);
    }

    /**
     * True when the folder holds at least one file; folders inside it do not count. A folder that
     * cannot be listed is refused with the no_pictures message.
     */
    public static boolean hasFiles(File dir) throws ResourceException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new ResourceException(R.string.no_pictures);
        }
        for (File file : files) {
            if (file.isFile()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies everything and closes both streams.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Adds the files below dir, at any depth, to files (a new list when null) and returns it.
     */
    public static List<File> listFilesRecursive(List<File> files, File dir) {
        if (files == null) {
            files = new ArrayList<>();
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    listFilesRecursive(files, child);
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }

    public static boolean copyFile(Context context, File source, File dest) throws IOException {
        dest.getParentFile().mkdirs();
        copyStream(new FileInputStream(source), new FileOutputStream(dest));
        StorageUtils.scanFile(context, dest.getAbsolutePath());
        return true;
    }

    /**
     * A file uri gives its path; a content uri the path that its provider lists for it.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } finally {
            cursor.close();
        }
    }

    public static String getParentPath(String path) {
        return new File(path).getParent();
    }

    public static String readAsset(Context context, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(context.getAssets().open(name), out);
        return out.toString("UTF-8");
    }

    public static void writeTextFile(Context context, String path, String text) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        copyStream(new ByteArrayInputStream(text.getBytes("UTF-8")), new FileOutputStream(file));
        StorageUtils.scanFile(context, path);
    }
}
