/*
 * Takes a photo with an external camera app and then rewrites it in place as an
 * orientation-corrected JPEG. The caller gets a target from createCaptureFile, stores its path
 * with setImagePath, and then calls startCapture. After the camera returns, saveCapturedPhoto
 * reads that same path, rotates the bitmap according to its EXIF data, writes it back over the
 * file and asks the media scanner to index it. imagePath is the only shared state, so setImagePath
 * must come before both of the other instance calls.
 */
package app.export;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.media.util.BitmapUtils;
import app.media.util.StorageUtils;
import app.settings.CameraPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class CameraImageSaver {
    private final Activity activity;
    private String imagePath;

    public CameraImageSaver(Activity activity){
        this.activity = activity;
    }

    /**
     * Broadcasts a media-scan request so that gallery apps pick up the new or changed file.
     */
    private void scanFile(String path){
        Intent in = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(path));
        in.setData(uri);
        activity.sendBroadcast(in);
    }

    /**
     * Creates the camera directory if it is missing and returns a file named after the current
     * second with a .jpg ending. The file itself is not created here.
     */
    public static File createCaptureFile() throws Exception{
        File outputDir = new File(CameraPaths.cameraDirectory);

        if (!outputDir.exists()) {
            if (!outputDir.mkdirs()) {
                throw new Exception("Failed to create directory: " + outputDir.getAbsolutePath());
            }
        }
        return new File(outputDir, FileUtils.createTimestampFileName());
    }

    /**
     * Writes the bitmap as JPEG at quality 90, truncating any earlier contents, and closes the
     * stream even if compress throws. A null bitmap, such as one that decodeFile could not read,
     * throws before anything is written.
     */
    private void saveBitmap(Bitmap photo, File file) throws Exception {
        if (photo != null) {
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    throw new RuntimeException("Could not create new file: " + file.getAbsolutePath());
                }
            }
            FileOutputStream stream = new FileOutputStream(file);
            try {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                stream.flush();
            } finally {
                stream.close();
            }
        } else {
            throw new Exception("photo is null");
        }
        scanFile(file.getAbsolutePath());
    }

    public void startCapture(int requestCode){
        // The camera app receives a content URI from the camera file provider, because on newer
        // Android versions a plain file URI cannot be passed to another app.
        Uri photoUri = FileProvider.getUriForFile(activity, "com.nerenaapps.picno.camera.fileprovider", new File(imagePath));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        List<ResolveInfo> resolvedIntentActivities = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Let every camera app that can handle the intent write to the output file
        for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
            String packageName = resolvedIntentInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // requestCode lets the activity match the returned result to this capture.
        activity.startActivityForResult(intent, requestCode);
    }

    public void saveCapturedPhoto() throws Exception {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        StorageUtils.createDirectory(dir);
        Uri photoUri = Uri.fromFile(new File(imagePath));
        String path = app.media.util.FileUtils.getPathFromUri(activity, photoUri);
        Bitmap photo = BitmapFactory.decodeFile(path);
        File file = new File(imagePath);
        // rotateByExif reads the orientation from the file at path, so it has to run before
        // saveBitmap overwrites that file.
        photo = BitmapUtils.rotateByExif(photo, path);
        saveBitmap(photo, file);
    }

    public void setImagePath(String imagePath){
        this.imagePath = imagePath;
    }

}
