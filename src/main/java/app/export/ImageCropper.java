/*
 * Starts the uCrop activity to cut an image to a square. crop takes two file paths, turns them
 * into file URIs and launches the cropper from the held activity, whose onActivityResult receives
 * the outcome. createTempCropFile supplies a unique destination file in the app's external
 * pictures folder.
 */
package app.export;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import com.yalantis.ucrop.UCrop;

import app.exception.ErrorHandler;
import app.media.util.StorageUtils;

import java.io.File;
import java.io.IOException;

public class ImageCropper {
    private final Activity activity;

    public ImageCropper(Activity activity){
        this.activity = activity;
    }

    /**
     * An IOException goes to ErrorHandler.logAndThrow. The RuntimeException after that call means
     * the method never returns normally without a file.
     */
    public static File createTempCropFile(Activity activity) {
        File image = null;
        try {
            File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            image = File.createTempFile("TEMP_PROFILE_IMAGE_CROP", ".jpg", storageDir);
            StorageUtils.createDirectory(image);
        } catch (IOException e) {
            ErrorHandler.logAndThrow(e);
            throw new RuntimeException("create temp file error");
        }
        return image;
    }

    /**
     * The result is cropped to a 1:1 ratio and scaled to at most 600 by 600 pixels.
     */
    private void startCrop(Uri sourceUri, Uri destinationUri){
        UCrop.of(sourceUri, destinationUri).withAspectRatio(1, 1)
                .withMaxResultSize(600, 600)
                .start(activity);
    }

    private void cropFromPaths(String sourcePath, String destinationPath) {
        Uri destinationUri = Uri.fromFile(new File(destinationPath));
        Uri sourceUri = Uri.fromFile(new File(sourcePath));
        startCrop(sourceUri, destinationUri);

    }

    public void crop(String uncroppedPath, String croppedPath){
        cropFromPaths(uncroppedPath, croppedPath);
    }
}
