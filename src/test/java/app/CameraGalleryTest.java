/*
 * Drives the add menu's camera and gallery entries and answers each started activity itself: the
 * camera by writing a JPEG at the path the capture intent names, the gallery with a content or
 * file uri, and the crop screen by writing a smaller image at its output uri. Each test starts the
 * app at the root album, opens an entry with addFrom, answers it through answer, then checks the
 * root album's pictures in the repository and the decoded size of the stored original. A 40 x 20
 * picture with EXIF orientation 6 that reads back as 20 wide and 40 high shows the app turned it
 * upright.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.nerenaapps.picno.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import app.export.FileUtils;
import app.settings.CameraPaths;
import nerenaapps.com.pictexter.sl.dto.VPicture;

public class CameraGalleryTest extends AppTestCase {

    /** Plays the gallery's media store: a picked image's uri lists the image file's path. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static, because Robolectric builds the provider itself; the test sets it before
         * registering the provider so that every query returns that file.
         */
        static String path;

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a JPEG.
            return "image/jpeg";
        }

        /**
         * Insert returns null, and delete and update report zero rows, so writes change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Returns the activity the app started for a result so the test can answer it; the shadow
     * hands out each started activity once, so the next call sees the next one.
     */
    private ShadowActivity.IntentForResult addFrom(int itemId) {
        click(R.id.btnAddMenu);
        clickPopupItem(itemId);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Delivers the result as if the started activity had finished, matched by its intent, then
     * idles. Background work runs inline after resetStatics, so the app's handling is complete
     * before the assertions.
     */
    private void answer(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
    }

    /** Plays uCrop's crop screen: writes the cropped image where it was asked to and answers OK. */
    private String answerCrop(File expectedSource) throws Exception {
        // Must be called after the app has started the crop, or there is nothing to take; the
        // request code must be uCrop's and the input uri must point at the expected source.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(expectedSource.getAbsolutePath(), ((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath());
        File output = new File(((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)).getPath());
        // A 16 x 16 file at the output uri lets a test tell the cropped picture from the 40 x 20
        // source.
        writeJpeg(output.getParentFile(), output.getName(), 16, 16, 0, System.currentTimeMillis());
        answer(crop, Activity.RESULT_OK, new Intent());
        return output.getName();
    }

    /**
     * Pictures of the root album, found through the directory record for the root path.
     */
    private List<VPicture> rootPictures() throws Exception {
        return repository().getPictures(repository().findPictureDir(root()).getPk_key());
    }

    /**
     * Decodes only the bounds of the stored original under the root's original folder and returns
     * {width, height}.
     */
    private int[] originalSize(String name) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(FileUtils.getOriginalDir(root()), name).getAbsolutePath(), size);
        return new int[]{size.outWidth, size.outHeight};
    }

    @Test
    public void aPhotoFromTheCameraIsAddedUpright() throws Exception {
        start();
        ShadowActivity.IntentForResult capture = addFrom(R.id.add_picture_from_captured_photo_with_camera);
        // A canceled capture must leave the root album empty.
        answer(capture, Activity.RESULT_CANCELED, null);
        assertTrue(rootPictures().isEmpty());

        capture = addFrom(R.id.add_picture_from_captured_photo_with_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The photo goes through a content uri of the camera file provider; its last segment is
        // the file name the app expects in CameraPaths.cameraDirectory.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.nerenaapps.picno.camera.fileprovider", output.getAuthority());
        String name = output.getLastPathSegment();
        // Writes what the camera would: 40 x 20 with orientation 6, which is 20 x 40 upright.
        writeJpeg(new File(CameraPaths.cameraDirectory), name, 40, 20, 6, System.currentTimeMillis());
        answer(capture, Activity.RESULT_OK, null);

        assertEquals(name, rootPictures().get(0).getFileName());
        // The original is stored 20 wide and 40 high, turned by the EXIF rotation.
        assertEquals(20, originalSize(name)[0]);
        assertEquals(40, originalSize(name)[1]);
        // A thumbnail under the same name must exist as well.
        assertTrue(new File(FileUtils.getThumbnailDir(root()), name).exists());
    }

    @Test
    public void aPhotoFromTheCameraIsCroppedAndAdded() throws Exception {
        start();
        ShadowActivity.IntentForResult capture = addFrom(R.id.add_picture_from_captured_photo_with_camera_and_crop);
        String name = ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        File photo = writeJpeg(new File(CameraPaths.cameraDirectory), name, 40, 20, 6, System.currentTimeMillis());
        // the system may rebuild the activity while the camera is in front
        controller.recreate();
        // recreate replaces the activity object, so the field is read again; otherwise the result
        // would go to the destroyed activity.
        activity = controller.get();
        answer(capture, Activity.RESULT_OK, null);
        // The photo in the camera folder is itself rewritten upright before the crop starts, so
        // its width reads 20, not 40.
        BitmapFactory.Options upright = new BitmapFactory.Options();
        upright.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), upright);
        assertEquals(20, upright.outWidth);

        // The crop input must be the camera photo itself.
        String cropped = answerCrop(photo);

        assertEquals(List.of(cropped), List.of(rootPictures().get(0).getFileName()));
        // The album's first picture is the 16-wide cropped output.
        assertEquals(16, originalSize(cropped)[0]);
    }

    @Test
    public void aPictureFromTheGalleryIsAddedAsAnUprightCopy() throws Exception {
        start();
        File picked = writeJpeg(listedDir(), "picked.jpg", 40, 20, 6, 1000000000000L);
        // Keeps the length to show that the picked file stays unchanged while the upright copy is
        // stored.
        long length = picked.length();
        MediaStoreStandIn.path = picked.getAbsolutePath();
        // Registers MediaStoreStandIn under the media store authority, so the app's query for the
        // picked content uri yields picked.jpg's path.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);

        ShadowActivity.IntentForResult pick = addFrom(R.id.add_picture_from_gallery);
        // The test expects the plain gallery pick to be started with request code 23.
        assertEquals(23, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Any media id works, because the provider answers every query with the same path.
        answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        String name = rootPictures().get(0).getFileName();
        assertEquals(20, originalSize(name)[0]);
        assertEquals(40, originalSize(name)[1]);
        assertEquals(length, picked.length());
    }

    @Test
    public void aPictureFromTheGalleryIsCroppedAndAdded() throws Exception {
        start();
        File picked = writeJpeg(listedDir(), "picked.jpg", 40, 20, 0, 1000000000000L);

        ShadowActivity.IntentForResult pick = addFrom(R.id.add_picture_from_gallery_and_crop);
        // The pick-and-crop entry is expected to use request code 24.
        assertEquals(24, pick.requestCode);
        // A file uri needs no provider; the crop must then receive the picked file as its input.
        answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String cropped = answerCrop(picked);

        // Exactly one picture: only the crop result is added.
        assertEquals(1, rootPictures().size());
        assertEquals(cropped, rootPictures().get(0).getFileName());
    }
}
