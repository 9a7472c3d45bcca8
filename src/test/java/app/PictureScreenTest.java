/*
 * Checks the screen that shows a single picture of an album: opening it from a thumbnail, its
 * description, wrap-round navigation, pinch zoom, sharing, cropping and removal. Most tests build
 * a Trips album with startWithPictures and keep it in the album field. By the assertions, that
 * album lists c.jpg, b.jpg and a.jpg at positions 0, 1 and 2. pinch and fingers build two-pointer
 * MotionEvents and dispatch them to the activity, so the screen's own gesture handling sets the
 * zoom.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nerenaapps.picno.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import app.export.FileUtils;
import app.picker.HandleContentFragment;
import app.picker.PictureViewFragment;
import nerenaapps.com.pictexter.sl.dto.VPicture;
import nerenaapps.com.pictexter.sl.dto.VPictureDir;

public class PictureScreenTest extends AppTestCase {
    /**
     * Set by each test that builds an album. shownName reads its key, so it must be set before
     * shownName is called.
     */
    private VPictureDir album;

    /**
     * Taps the thumbnail at a grid position and lets the screen change settle.
     */
    private void open(int position) {
        thumbnail(position).performClick();
        idle();
    }

    /**
     * The cast needs a BitmapDrawable, so call this only while a real picture is shown and not the
     * resource placeholder.
     */
    private Bitmap shownBitmap() {
        return ((BitmapDrawable) ((ImageView) view(R.id.ivViewingPicture)).getDrawable()).getBitmap();
    }

    /** The file name of the picture that the picture screen shows, by the key it keeps. */
    private String shownName() throws Exception {
        Bundle state = new Bundle();
        // The screen's saved state holds the shown picture's key under PICTURE_KEY, and the
        // repository turns that key into a file name.
        shown().onSaveInstanceState(state);
        return repository().getPicture(state.getString("PICTURE_KEY"), album.getPk_key()).getFileName();
    }

    @Test
    public void aTappedThumbnailShowsThePictureUprightWithItsDescription() throws Exception {
        album = startWithPictures("Trips");
        // Position 0 is c.jpg, and its description is stored before the picture is opened.
        VPicture c = repository().getPictures(album.getPk_key()).get(0);
        c.setDescription("Evening");
        repository().updatePicture(c);
        // Deleting b.jpg's original makes position 1 show the placeholder later in the test.
        assertTrue(new File(FileUtils.getOriginalDir(album.getPath()), "b.jpg").delete());

        open(0);
        assertTrue(shown() instanceof PictureViewFragment);
        // The view must show a bitmap 20 wide and 40 tall, taller than wide, which the test name
        // calls upright.
        assertEquals(20, shownBitmap().getWidth());
        assertEquals(40, shownBitmap().getHeight());
        assertEquals("Evening", ((TextView) view(R.id.tvViewingPicture)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.tvViewingPicture).getVisibility());

        // Back on the album, position 1 has no original, so the view falls back to the
        // no_image_with_no_frame resource.
        pressBack();
        open(1);
        assertEquals(R.drawable.no_image_with_no_frame,
                shadowOf(((ImageView) view(R.id.ivViewingPicture)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nextAndPreviousWrapRoundAndZoomShowsTheButtons() throws Exception {
        album = startWithPictures("Trips");
        // The navigation buttons stay hidden until the picture is zoomed.
        open(2);
        assertEquals("a.jpg", shownName());
        assertEquals(View.GONE, view(R.id.rlNavigationContainer).getVisibility());

        View picture = view(R.id.ivViewingPicture);
        // Spreading the fingers from 100 to 200 doubles the gap, and the view's scale is expected
        // to follow to 2.
        pinch(picture, 100, 200);
        assertEquals(View.VISIBLE, view(R.id.rlNavigationContainer).getVisibility());
        assertEquals(2f, picture.getScaleX(), 0.01f);

        // The order is c, b, a. From a, next wraps round to c, previous from c wraps back to a,
        // and previous again reaches b.
        click(R.id.imgBtnNext);
        assertEquals("c.jpg", shownName());
        click(R.id.imgBtnPrevious);
        assertEquals("a.jpg", shownName());
        click(R.id.imgBtnPrevious);
        assertEquals("b.jpg", shownName());

        // Pinching from 200 to 50 would scale 2 by 0.25 to 0.5, yet the scale must end at exactly
        // 1 with the buttons hidden again.
        pinch(picture, 200, 50);
        assertEquals(View.GONE, view(R.id.rlNavigationContainer).getVisibility());
        assertEquals(1f, picture.getScaleX(), 0f);
    }

    @Test
    public void anEditedDescriptionIsStoredAndShown() throws Exception {
        album = startWithPictures("Trips");
        open(1);
        // Tapping the click area opens the description editor.
        click(R.id.tvClickArea);
        EditText editor = view(R.id.etViewingPicture);
        assertTrue(editor.isShown());
        editor.setText("At the lake");
        click(R.id.imgBtnSavePictureDescription);

        // Position 1 is b.jpg, and its key is used to read back the stored text.
        String key = repository().getPictures(album.getPk_key()).get(1).getPk_key();
        assertEquals("At the lake", repository().getPicture(key, album.getPk_key()).getDescription());
        assertEquals("At the lake", ((TextView) view(R.id.tvViewingPicture)).getText().toString());
        // After saving, the editor hides and the label shows the new text.
        assertFalse(editor.isShown());

        // stored behind the screen's back: an unchanged text is not written over it
        VPicture stored = repository().getPicture(key, album.getPk_key());
        stored.setDescription("Changed elsewhere");
        repository().updatePicture(stored);
        // Reopening the editor through set_info still shows the screen's own text, not the one
        // stored meanwhile, so saving leaves the stored text as it is.
        menu(R.id.set_info);
        assertEquals("At the lake", editor.getText().toString());
        click(R.id.imgBtnSavePictureDescription);
        assertEquals("Changed elsewhere", repository().getPicture(key, album.getPk_key()).getDescription());
    }

    @Test
    public void shareSendsTheOriginalAndTheReducedShareASmallerCopy() throws Exception {
        start();
        // The source is 2000 by 1500, so there is room for the reduced share to be smaller.
        addThroughListing(writeJpeg(listedDir(), "big.jpg", 2000, 1500, 0, 1000000000000L));
        open(0);

        // The started intent wraps the ACTION_SEND under EXTRA_INTENT. With no description, the
        // text extra is an empty string.
        menu(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("", send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream is a content URI from the app's file provider, pointing at the original file.
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString()
                .startsWith("content://com.nerenaapps.picno.data.fileprovider/"));
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/original/big.jpg"));

        // The reduced share sends a copy under ReducedSizes in the root album.
        menu(R.id.share_with_reduced_size);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/ReducedSizes/big.jpg"));
        // Only the bounds are decoded, which is enough to check that the copy has a width between
        // 0 and 2000.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(root() + "/ReducedSizes/big.jpg", size);
        assertTrue(size.outWidth > 0 && size.outWidth < 2000);
    }

    @Test
    public void aCroppedCopyIsAddedToTheAlbum() throws Exception {
        album = startWithPictures("Trips");
        open(1);
        menu(R.id.crop_into_new_picture);

        // Crop starts UCrop's activity for a result, with b.jpg's original as the input.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.intent.getComponent().getClassName());
        Uri source = crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        assertTrue(source.getPath().endsWith("/Trips/original/b.jpg"));
        // No crop runs here, so a 20 by 20 JPEG is written at the output URI's path before
        // RESULT_OK is delivered.
        File output = new File(((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)).getPath());
        writeJpeg(output.getParentFile(), output.getName(), 20, 20, 0, System.currentTimeMillis());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        idle();

        // The cropped file becomes the album's first picture, making four, and the screen returns
        // to the album.
        assertTrue(shown() instanceof HandleContentFragment);
        List<VPicture> pictures = repository().getPictures(album.getPk_key());
        assertEquals(4, pictures.size());
        assertEquals(output.getName(), pictures.get(0).getFileName());
        assertTrue(new File(FileUtils.getOriginalDir(album.getPath()), output.getName()).exists());
        assertEquals(4, ((GridView) view(R.id.gvPictures)).getAdapter().getCount());
    }

    @Test
    public void removeDeletesThePictureAndShowsThePreviousOrTheAlbum() throws Exception {
        album = startWithPictures("Trips");
        open(1);
        // Removing b.jpg at position 1 deletes its row and both of its files, then shows c.jpg.
        menu(R.id.remove);

        assertEquals(List.of("c.jpg", "a.jpg"), List.of(repository().getPictures(album.getPk_key()).get(0).getFileName(),
                repository().getPictures(album.getPk_key()).get(1).getFileName()));
        assertFalse(new File(FileUtils.getOriginalDir(album.getPath()), "b.jpg").exists());
        assertFalse(new File(FileUtils.getThumbnailDir(album.getPath()), "b.jpg").exists());
        assertEquals("c.jpg", shownName());

        // Two more removals empty the album, and the screen returns to the album view titled
        // Trips.
        menu(R.id.remove);
        menu(R.id.remove);
        assertTrue(repository().getPictures(album.getPk_key()).isEmpty());
        assertTrue(shown() instanceof HandleContentFragment);
        assertEquals("Trips", ((TextView) view(R.id.tvTitle)).getText().toString());
    }

    /** Two fingers on the screen around the view's centre, fromGap apart, moving to toGap apart. */
    private void pinch(View view, float fromGap, float toGap) {
        // Every event shares one down time, so they form a single gesture. The second finger is
        // pointer index 1, packed into the action with the index shift.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, view, 1, fromGap));
        activity.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), view, 2, fromGap));
        // Four move steps change the gap linearly: from 100 to 200 the steps are 125, 150, 175 and
        // 200.
        for (int step = 1; step <= 4; step++) {
            activity.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, view, 2, fromGap + (toGap - fromGap) * step / 4));
        }
        // The second finger lifts first, then ACTION_UP with one pointer ends the gesture.
        activity.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), view, 2, toGap));
        activity.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, view, 1, toGap));
        idle();
    }

    private MotionEvent fingers(long down, int action, View view, int count, float gap) {
        // the centre stays where the layout put it while the view scales round it
        int[] at = new int[2];
        ((View) view.getParent()).getLocationInWindow(at);
        // The parent's window position plus the view's left and top gives the view's origin in the
        // window.
        at[0] += view.getLeft();
        at[1] += view.getTop();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits gap/2 left of the centre and finger 1 gap/2 right of it on the same
            // row, so their distance is exactly gap.
            coords[i].x = at[0] + view.getWidth() / 2f + (i == 0 ? -gap / 2 : gap / 2);
            coords[i].y = at[1] + view.getHeight() / 2f;
        }
        // Meta and button state are 0, x and y precision are 1, and device id, edge flags, source
        // and flags are all 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
