/*
 * Exercises the screens that list pictures from storage and add the chosen ones to an album,
 * driving them through the activity as a user would. Each test calls start(), writes JPEG files
 * into the listed folder and opens a listing by a button or menu id. The last writeJpeg argument
 * sets the order: the larger the value, the nearer the top of the listing. Results are checked
 * through the grid adapter's items, the latest toast, the repository rows of the root album and
 * the original and thumbnail folders under it. clickFolder picks a folder in the directory dialog
 * by its path.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nerenaapps.picno.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.export.FileUtils;
import app.image.model.ImageHolder;
import app.picker.HandleContentFragment;
import app.picker.PicturesPageFragment;
import app.repository.PictureRepository;
import app.settings.SettingsStore;
import app.ui.picker.PictureGalleryAdapter;
import nerenaapps.com.pictexter.sl.dto.VPicture;
import nerenaapps.com.pictexter.sl.dto.VPictureDir;

public class ListingTest extends AppTestCase {

    @Test
    public void chosenPicturesFromTheCompleteListingAreAddedToTheAlbum() throws Exception {
        start();
        // The last argument rises from old to recent, and the listing is expected newest first, so
        // recent lands at position 0 and old at position 2.
        File old = writeJpeg(listedDir(), "old.jpg", 40, 30, 0, 1000000000000L);
        File mid = writeJpeg(listedDir(), "mid.jpg", 40, 30, 6, 1100000000000L);
        File recent = writeJpeg(listedDir(), "recent.jpg", 40, 30, 0, 1200000000000L);

        GridView grid = openListing(R.id.add_picture_from_complete_listing);
        assertTrue(shown() instanceof PicturesPageFragment);
        assertEquals(recent, ((ImageHolder) grid.getAdapter().getItem(0)).getFile());
        assertEquals(mid, ((ImageHolder) grid.getAdapter().getItem(1)).getFile());
        assertEquals(old, ((ImageHolder) grid.getAdapter().getItem(2)).getFile());

        // Choosing with nothing checked only raises the must-choose toast.
        click(R.id.btnChoose);
        assertEquals(activity.getString(R.string.you_must_choose_at_least_one_picture), ShadowToast.getTextOfLatestToast());

        // Positions 0 and 1 are recent and mid, so two pictures are expected in the album.
        check(grid, 0, 1);
        click(R.id.btnChoose);

        assertTrue(shown() instanceof HandleContentFragment);
        // The root album's key ties the stored rows to it. After choosing, the album screen's grid
        // must show the same two pictures.
        String rootKey = repository().findPictureDir(root()).getPk_key();
        List<VPicture> pictures = repository().getPictures(rootKey);
        assertEquals(2, pictures.size());
        for (VPicture picture : pictures) {
            // Each added picture must exist as a file in both the original and the thumbnail
            // folder of the root album.
            assertTrue(new File(FileUtils.getOriginalDir(root()), picture.getFileName()).exists());
            assertTrue(new File(FileUtils.getThumbnailDir(root()), picture.getFileName()).exists());
        }
        assertEquals(2, ((GridView) view(R.id.gvPictures)).getAdapter().getCount());

        // mid is already stored, so adding it again changes nothing: the toast reports nothing to
        // add and the count stays at two.
        addThroughListing(mid);
        assertEquals(activity.getString(R.string.nothing_to_add), ShadowToast.getTextOfLatestToast());
        assertEquals(2, repository().getPictures(rootKey).size());
    }

    @Test
    public void theListingsMenuSelectsUnselectsAndAddsAnAlbumAndCancelReturns() throws Exception {
        start();
        writeJpeg(listedDir(), "one.jpg", 20, 20, 0, 1000000000000L);
        writeJpeg(listedDir(), "two.jpg", 20, 20, 0, 1100000000000L);
        GridView grid = openListing(R.id.add_picture_from_complete_listing);

        // The dialog is found by its fragment tag, taken as it stands.
        menu(R.id.add_picture_dir);
        View dialog = dialogFragment("fragment_add_exercise_dialog").getView();
        ((EditText) dialog.findViewById(R.id.txtPictureDirectoryName)).setText("Trips");
        dialog.findViewById(R.id.btnSavePictureDirectory).performClick();
        // The new album is expected as a child of the root, found by root() plus its name.
        idle();
        assertNotNull(repository().findPictureDir(root() + "/Trips"));
        // With two files listed, select all yields two selected pictures, and un-select all
        // empties the adapter's selection.
        menu(R.id.select_all_pictures);
        assertEquals(2, ((PictureGalleryAdapter) grid.getAdapter()).getSelectedPictures().size());
        menu(R.id.un_select_all_pictures);
        assertTrue(((PictureGalleryAdapter) grid.getAdapter()).getSelectedPictures().isEmpty());

        // Cancel returns to the album screen without adding pictures, and its rows now list only
        // the new Trips album.
        click(R.id.tvCancel);
        assertTrue(shown() instanceof HandleContentFragment);
        assertEquals(List.of("Trips"), rowNames());
    }

    @Test
    public void thePartialListingKeepsTheNewestFifty() throws Exception {
        start();
        // These are 52 files, each 1000 apart in the last argument, so p51 is the newest and p0
        // the oldest.
        for (int i = 0; i < 52; i++) {
            writeJpeg(listedDir(), "p" + i + ".jpg", 8, 8, 0, 1000000000000L + i * 1000L);
        }

        // The partial listing keeps 50 and drops the two oldest, p0 and p1, so p51 sits at index 0
        // and p2 at index 49.
        GridView grid = openListing(R.id.add_picture_from_partial_listing);

        assertEquals(50, grid.getAdapter().getCount());
        assertEquals("p51.jpg", ((ImageHolder) grid.getAdapter().getItem(0)).getFile().getName());
        assertEquals("p2.jpg", ((ImageHolder) grid.getAdapter().getItem(49)).getFile().getName());
    }

    @Test
    public void theChangeDirectoryDialogStoresTheChosenFolderAndTheListingShowsIt() throws Exception {
        start();
        // as on a device, the app's folders lie below the storage root
        File storageRoot = listedDir().getParentFile().getParentFile().getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(storageRoot.toPath());
        File holiday = new File(listedDir(), "Holiday");
        File beach = writeJpeg(holiday, "beach.jpg", 20, 20, 0, 1000000000000L);
        // The empty folder checks that choosing a folder without pictures is refused.
        File empty = new File(listedDir(), "Empty");
        empty.mkdirs();
        GridView grid = openListing(R.id.add_picture_from_complete_listing);

        click(R.id.tvChangeDirectoryAndListAllPicturesInIt);
        View dialog = dialogFragment("fragment_choose_album_dialog").getView();
        ListView folders = dialog.findViewById(R.id.lvDirectories);
        // Choosing Empty shows the no_pictures toast and leaves the dialog open.
        clickFolder(folders, empty);
        dialog.findViewById(R.id.btnChooseDirectoryAndDoFullListing).performClick();
        idle();
        assertEquals(activity.getString(R.string.no_pictures), ShadowToast.getTextOfLatestToast());
        assertTrue(dialogFragment("fragment_choose_album_dialog").getDialog().isShowing());

        View parent = dialog.findViewById(R.id.btnGotoParentDir);
        // One step up from Empty lands back on the listed folder.
        parent.performClick();
        assertEquals(listedDir().getPath(), ((TextView) dialog.findViewById(R.id.tvDir)).getText().toString());
        // This climbs until the parent button is disabled, capped at ten clicks so the loop ends
        // even if it never is. The path must then be the storage root.
        for (int i = 0; i < 10 && parent.isEnabled(); i++) {
            parent.performClick();
        }
        assertEquals(storageRoot.getPath(), ((TextView) dialog.findViewById(R.id.tvDir)).getText().toString());
        // The walk goes back down one level at a time. Each folder must be in the list, or
        // clickFolder fails the test.
        clickFolder(folders, listedDir().getParentFile().getParentFile().getParentFile());
        clickFolder(folders, listedDir().getParentFile().getParentFile());
        clickFolder(folders, listedDir().getParentFile());
        clickFolder(folders, listedDir());
        clickFolder(folders, holiday);
        dialog.findViewById(R.id.btnChooseDirectoryAndDoFullListing).performClick();
        idle();

        // The chosen folder is stored with a trailing slash, and the listing then shows only
        // beach.jpg from it.
        assertEquals(holiday.getAbsolutePath() + "/", SettingsStore.getChosenDirectory());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(beach, ((ImageHolder) grid.getAdapter().getItem(0)).getFile());
    }

    @Test
    public void theDuplicateFilterIgnoresCase() throws Exception {
        start();
        // The two names differ only in case, so once the upper-case file is stored, the lower-case
        // one counts as already present.
        File upper = writeJpeg(listedDir(), "IMG.JPG", 20, 20, 0, 1000000000000L);
        File lower = writeJpeg(listedDir(), "img.jpg", 20, 20, 0, 1100000000000L);
        addThroughListing(upper);

        addThroughListing(lower);

        assertEquals(activity.getString(R.string.nothing_to_add), ShadowToast.getTextOfLatestToast());
        // The root album still holds a single row.
        assertEquals(1, repository().getPictures(repository().findPictureDir(root()).getPk_key()).size());
    }

    @Test
    public void aStoredPictureIsFoundByItsKeyUpdatedAndDeleted() throws Exception {
        start();
        PictureRepository repository = repository();
        VPictureDir album = repository.findPictureDir(root());
        repository.addPicture(album.getPath(), writeJpeg(listedDir(), "lake.jpg", 20, 20, 0, 1000000000000L), true, 10, 10);

        // The album holds one picture, so index 0 is lake.jpg. getPicture needs both the picture's
        // key and the album's key.
        VPicture stored = repository.getPictures(album.getPk_key()).get(0);
        VPicture found = repository.getPicture(stored.getPk_key(), album.getPk_key());
        assertEquals("lake.jpg", found.getFileName());
        found.setDescription("At the lake");
        // The re-read after updatePicture shows the new description and the same file name.
        repository.updatePicture(found);
        VPicture updated = repository.getPicture(stored.getPk_key(), album.getPk_key());
        assertEquals("At the lake", updated.getDescription());
        assertEquals("lake.jpg", updated.getFileName());

        // Deleting removes both the row and the original file.
        repository.deletePicture(updated);
        assertTrue(repository.getPictures(album.getPk_key()).isEmpty());
        assertFalse(new File(FileUtils.getOriginalDir(root()), "lake.jpg").exists());
    }

    /**
     * This clicks the first row whose adapter item equals the folder's path string, so the items
     * must compare equal to path strings. A folder that is not listed fails the test with an
     * AssertionError instead of being skipped.
     */
    private void clickFolder(ListView folders, File folder) {
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (folders.getAdapter().getItem(i).equals(folder.getPath())) {
                folders.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("not listed: " + folder);
    }
}
