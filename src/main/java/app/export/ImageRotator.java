/*
 * Rewrites an image upright according to its EXIF orientation tag. rotateImage decodes the input
 * and rotates it by 0, 90, 180 or 270 degrees. It then saves the result as JPEG at the output path
 * and triggers a media scan of that file.
 */
package app.export;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import app.exception.ErrorHandler;
import app.media.util.BitmapUtils;
import app.media.util.StorageUtils;

import java.io.File;
import java.io.IOException;

public class ImageRotator {
    private Context context;

    public ImageRotator(Context context){
        this.context = context;
    }

    /**
     * Creates a uniquely named temp .jpg in the app's external pictures folder. An IOException is
     * logged and rethrown as a RuntimeException.
     */
    public static File createTempImageFile(Activity activity) {
        File image = null;
        try {
            File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            image = File.createTempFile("TEMP_PROFILE_IMAGE", ".jpg", storageDir);
            StorageUtils.createDirectory(image);
        } catch (IOException e) {
            ErrorHandler.logAndThrow(e);
            throw new RuntimeException("create temp file error");
        }
        return image;
    }

    private Bitmap rotateBitmap(String imagePath) throws Exception {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Does a full decode rather than a bounds-only one, so both the bitmap and
        // outWidth/outHeight get filled in.
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapUtils.decodeSafely(imagePath, options);
        ExifInterface exif = new ExifInterface(imagePath);
        String orientationTag = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        int rotationAngle = 0;
        // A missing tag counts as normal. Mirrored orientations match none of the checks below and
        // keep an angle of 0.
        int orientation = orientationTag != null ? Integer.parseInt(orientationTag) : ExifInterface.ORIENTATION_NORMAL;

        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

        Log.i("ADD_PICTURE", "Picture rotation angle: " + rotationAngle);

        Matrix matrix = new Matrix();
        // Rotates around the image center, and createBitmap builds a bitmap sized to hold the
        // rotated result. For example, a 4000x3000 image tagged rotate 90 comes out as 3000x4000.
        matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
        return Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
    }

    public void rotateImage(File inputFile, File outputFile) throws Exception {
        String imagePath = inputFile.getAbsolutePath();
        Bitmap rotatedImage = rotateBitmap(imagePath);
        BitmapUtils.saveJpeg(rotatedImage, outputFile.getAbsolutePath());
        StorageUtils.scanFile(context, outputFile.getAbsolutePath());
    }
}
