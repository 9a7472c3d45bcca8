/*
 * Robolectric tests that drive the album screen through user-like events (taps, long presses,
 * handle drags, swipes, menu items and the back key) and then check three things: the rows shown,
 * the repository records and the folders on disk. Each test starts with start() and builds albums
 * with addAlbum, both inherited. The private helpers at the end build touch streams that share one
 * down time and advance the main looper between events, so gestures unfold over time as on a
 * device.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.nerenaapps.picno.R;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.dialog.album.SetPictureDirFragment;
import app.export.FileUtils;
import app.settings.SettingsStore;
import nerenaapps.com.pictexter.sl.dto.VPictureDir;

public class AlbumsTest extends AppTestCase {

    @Test
    public void addedAlbumsGetARecordAFolderAndARow() throws Exception {
        start();
        addAlbum("Trips");
        addAlbum("Home");

        // Added as Trips then Home, the rows show Home then Trips, so the list is sorted rather
        // than kept in the order added.
        assertEquals(Arrays.asList("Home", "Trips"), rowNames());
        for (String name : new String[]{"Trips", "Home"}) {
            String path = new File(root(), name).getAbsolutePath();
            assertNotNull(repository().findPictureDir(path));
            // Each album gets original and thumbnail subfolders, each holding a .nomedia marker
            // that keeps the media index out of them.
            assertTrue(new File(FileUtils.getOriginalDir(path), ".nomedia").exists());
            assertTrue(new File(FileUtils.getThumbnailDir(path), ".nomedia").exists());
        }

        // A duplicate name is refused with a toast. A blank name is expected to give the same
        // does-already-exist message.
        addAlbum("Trips");
        assertEquals(activity.getString(R.string.picture_directory_does_already_exist), ShadowToast.getTextOfLatestToast());
        // Cleared so the next check cannot pass on the toast left by the duplicate.
        ShadowToast.reset();
        addAlbum("  ");
        assertEquals(activity.getString(R.string.picture_directory_does_already_exist), ShadowToast.getTextOfLatestToast());
        // Neither refused add reached the repository: the root still holds two albums.
        assertEquals(2, repository().getPictureDirs(root()).size());
    }

    @Test
    public void aLongPressedAlbumIsRenamedOnDiskWithItsSubAlbumsAndPictures() throws Exception {
        start();
        addAlbum("Trips");
        openAlbum("Trips");
        addAlbum("Paris");
        // A picture inside Trips makes the rename carry files along with the sub-album.
        addThroughListing(writeJpeg(listedDir(), "tower.jpg", 20, 20, 0, 1000000000000L));
        pressBack();

        // A long press opens the edit dialog with the current name filled in.
        longPress(row("Trips"));
        SetPictureDirFragment dialog = (SetPictureDirFragment) dialogFragment("fragment_change_exercise_dialog");
        EditText name = dialog.getView().findViewById(R.id.txtPictureDirectoryName);
        assertEquals("Trips", name.getText().toString());
        name.setText("Travel");
        dialog.getView().findViewById(R.id.btnSavePictureDirectory).performClick();
        idle();

        String travel = new File(root(), "Travel").getAbsolutePath();
        // The old folder and its record are gone. Records exist under the new path, including the
        // nested Paris, so child paths are rewritten too.
        assertFalse(new File(root(), "Trips").exists());
        assertTrue(new File(FileUtils.getOriginalDir(travel), "tower.jpg").exists());
        assertNull(repository().findPictureDir(new File(root(), "Trips").getAbsolutePath()));
        assertNotNull(repository().findPictureDir(travel));
        assertNotNull(repository().findPictureDir(travel + "/Paris"));
        assertEquals(Arrays.asList("Travel"), rowNames());

        openAlbum("Travel");
        // The picture survived the move and still shows in the renamed album's grid.
        assertEquals(1, ((GridView) view(R.id.gvPictures)).getAdapter().getCount());
    }

    @Test
    public void aTappedAlbumOpensInItsOwnScreen() throws Exception {
        start();
        addAlbum("Trips");

        openAlbum("Trips");

        assertEquals("Trips", ((TextView) view(R.id.tvTitle)).getText().toString());
        // The opened screen receives the album's path and its repository key as fragment
        // arguments.
        assertEquals(new File(root(), "Trips").getAbsolutePath(), shown().getArguments().getString("PATH"));
        assertEquals(repository().findPictureDir(new File(root(), "Trips").getAbsolutePath()).getPk_key(),
                shown().getArguments().getString("PICTURE_DIR_KEY"));
    }

    @Test
    public void backGoesToTheParentAlbumAndTwiceAtTheRootQuits() throws Exception {
        start();
        addAlbum("Trips");
        openAlbum("Trips");
        addAlbum("Paris");
        openAlbum("Paris");

        // Each back press climbs one level, from Paris to Trips and then to the root list.
        pressBack();
        assertEquals("Trips", ((TextView) view(R.id.tvTitle)).getText().toString());
        assertEquals(Arrays.asList("Paris"), rowNames());
        pressBack();
        assertEquals(Arrays.asList("Trips"), rowNames());
        // Back from the picture listing returns to the root screen it was opened from.
        openListing(R.id.add_picture_from_complete_listing);
        pressBack();
        assertEquals(root(), shown().getArguments().getString("PATH"));
        // Opening a picture at the root and pressing back also lands on the root album list.
        addThroughListing(writeJpeg(listedDir(), "view.jpg", 20, 20, 0, 1000000000000L));
        ((GridView) view(R.id.gvPictures)).getChildAt(0).findViewById(R.id.ivImage).performClick();
        idle();
        pressBack();
        assertEquals(Arrays.asList("Trips"), rowNames());

        // At the root the first back only warns with a toast. The second finishes the activity.
        pressBack();
        assertEquals(activity.getString(R.string.press_again_to_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sortingReordersTheRowsAndStoresTheirOrderNumbers() throws Exception {
        start();
        addAlbum("Beta");
        addAlbum("Alpha");
        addAlbum("Gamma");

        // Choosing descending both reorders the rows and stores the choice in settings.
        menu(R.id.sort_picture_dirs_in_descending_order);
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), rowNames());
        assertFalse(new SettingsStore(activity).isSortAscending());
        // Leaving an album reloads the rows, and they keep the stored descending order.
        openAlbum("Gamma");
        pressBack();
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), rowNames());
        assertOrderNumbersAreTheStoredOnes();

        // A new album is slotted in by name within the current descending order: Delta between
        // Gamma and Beta.
        addAlbum("Delta");
        assertEquals(Arrays.asList("Gamma", "Delta", "Beta", "Alpha"), rowNames());
        menu(R.id.sort_picture_dirs_in_ascending_order);
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), rowNames());
        assertOrderNumbersAreTheStoredOnes();
    }

    @Test
    public void aRowDraggedByItsHandleBelowTheNextStoresTheSwappedOrder() throws Exception {
        start();
        addAlbum("Alpha");
        addAlbum("Beta");
        addAlbum("Gamma");
        View first = row("Alpha");
        // The drag starts at the centre of the handle, in window coordinates.
        float[] at = centre(first.findViewById(R.id.handle));
        long down = SystemClock.uptimeMillis();

        touch(down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // below the next row, not past the list's end, where it would scroll
        for (int step = 1; step <= 5; step++) {
            // Step n moves down n quarter rows, so step 5 reaches 1.25 rows, e.g. 200 px on a 160
            // px row: past Beta's middle.
            touch(down, MotionEvent.ACTION_MOVE, at[0], at[1] + step * first.getHeight() * 0.25f);
        }
        // The finger lifts at the same offset as the last move, so the drop adds no extra motion.
        touch(down, MotionEvent.ACTION_UP, at[0], at[1] + first.getHeight() * 1.25f);
        idle();

        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), rowNames());
        // After the drop, order numbers are stored from 0 by position: Beta 0, Alpha 1.
        assertEquals(Integer.valueOf(0), repository().findPictureDir(root() + "/Beta").getOrderIndex());
        assertEquals(Integer.valueOf(1), repository().findPictureDir(root() + "/Alpha").getOrderIndex());
    }

    @Test
    public void aSwipedAlbumIsDeletedWithEverythingInItOnYesAndKeptOnNo() throws Exception {
        start();
        addAlbum("Home");
        addAlbum("Trips");
        openAlbum("Trips");
        addAlbum("Paris");
        addThroughListing(writeJpeg(listedDir(), "tower.jpg", 20, 20, 0, 1000000000000L));
        // The key is read before deleting, so the pictures can still be looked up once the record
        // is gone.
        String tripsKey = repository().findPictureDir(root() + "/Trips").getPk_key();
        pressBack();

        // Answering No keeps both the row and the record.
        swipe(row("Home"));
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Home", "Trips"), rowNames());
        assertNotNull(repository().findPictureDir(root() + "/Home"));

        // Answering Yes removes the album's record, its sub-album's record, its pictures and its
        // folder.
        swipe(row("Trips"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Home"), rowNames());
        assertNull(repository().findPictureDir(root() + "/Trips"));
        assertNull(repository().findPictureDir(root() + "/Trips/Paris"));
        assertTrue(repository().getPictures(tripsKey).isEmpty());
        assertFalse(new File(root(), "Trips").exists());
    }

    @Test
    public void addsAndRenamesThatBreakTheNameOrPathRulesAreRefused() throws Exception {
        start();
        addAlbum("Home");
        addAlbum("Trips");
        // A 250-character name of x's: the array's zero chars are each replaced by 'x'.
        String longName = new String(new char[250]).replace('\0', 'x');

        addAlbum(longName);
        assertEquals(activity.getString(R.string.directory_will_not_be_added_because_path_will_be_too_long),
                ShadowToast.getTextOfLatestToast());
        rename("Home", longName);
        assertEquals(activity.getString(R.string.directory_will_not_be_changed_because_path_will_be_too_long),
                ShadowToast.getTextOfLatestToast());
        // Renaming onto an existing album's name gives the duplicate message.
        rename("Home", "Trips");
        assertEquals(activity.getString(R.string.picture_directory_does_already_exist), ShadowToast.getTextOfLatestToast());
        // a folder that is no album but holds a file cannot be renamed over
        writeJpeg(new File(root(), "Garden"), "rose.jpg", 4, 4, 0, 1000000000000L);
        // Garden exists only on disk, so renaming onto it collides with the folder and fails with
        // the generic error.
        rename("Home", "Garden");
        assertEquals(activity.getString(R.string.unexpected_error_occurred), ShadowToast.getTextOfLatestToast());

        // After the four refusals, Home is untouched on disk and both records remain.
        assertTrue(new File(root(), "Home").exists());
        assertEquals(Arrays.asList("Home", "Trips"), rowNames());
        assertEquals(2, repository().getPictureDirs(root()).size());
    }

    /**
     * Runs the same long-press edit dialog a user would. Callers check the outcome through the
     * latest toast, the rows or the disk.
     */
    private void rename(String from, String to) {
        longPress(row(from));
        View dialog = dialogFragment("fragment_change_exercise_dialog").getView();
        ((EditText) dialog.findViewById(R.id.txtPictureDirectoryName)).setText(to);
        dialog.findViewById(R.id.btnSavePictureDirectory).performClick();
        idle();
    }

    /**
     * Each row shows its stored index plus one, so index 0 shows as "1". The last check confirms
     * the first row holds index 0.
     */
    private void assertOrderNumbersAreTheStoredOnes() throws Exception {
        for (View row : rows()) {
            VPictureDir stored = repository().findPictureDir(root() + "/" + text(row, R.id.title));
            assertEquals(Integer.toString(stored.getOrderIndex() + 1), text(row, R.id.orderIndex));
        }
        assertEquals("1", text(rows().get(0), R.id.orderIndex));
    }

    /**
     * Adds half the view's size to its top-left corner in the window, e.g. (10, 200) with size 40
     * x 60 gives (30, 230).
     */
    private float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** A finger on the screen at window coordinates x, y. */
    private void touch(long down, int action, float x, float y) {
        // Every event of one gesture reuses the down time while its own time moves on. The main
        // looper then advances 16 ms, so time-based gesture handling sees the motion spread over
        // frames.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Ten moves of 8% of the row width each take the finger 80% across to the right before it
     * lifts, e.g. 80 px per step on a 1000 px row, ending 800 px from the start.
     */
    private void swipe(View row) {
        float[] at = centre(row);
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        for (int step = 1; step <= 10; step++) {
            touch(down, MotionEvent.ACTION_MOVE, at[0] + step * row.getWidth() * 0.08f, at[1]);
        }
        touch(down, MotionEvent.ACTION_UP, at[0] + row.getWidth() * 0.8f, at[1]);
        idle();
    }
}
