/*
 * Checks selection mode on the album screen: starting it with a long press, toggling pictures by
 * tapping, select all, cancel, and the delete, move and share actions on a selection. Albums come
 * from startWithPictures, whose grid lists c.jpg, b.jpg and a.jpg at positions 0 to 2. The
 * selection is read back from the grid's PictureSelectAdapter. Delete, move and share are each
 * tried first with an empty selection made by selectNothing to check the warning toast, then on
 * chosen pictures, checking repository rows and files.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nerenaapps.picno.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.export.FileUtils;
import nerenaapps.com.pictexter.sl.dto.VPicture;
import nerenaapps.com.pictexter.sl.dto.VPictureDir;

public class SelectionTest extends AppTestCase {

    /**
     * Returns the grid adapter's selected pictures, which the tests compare by file name.
     */
    private List<VPicture> selection() {
        GridView grid = view(R.id.gvPictures);
        return ((app.ui.picker.PictureSelectAdapter) grid.getAdapter()).getSelectedPictures();
    }

    /** Selection mode with nothing selected: a long press selects a picture and a tap unselects it. */
    private void selectNothing() {
        longPress(thumbnail(0));
        thumbnail(0).performClick();
    }

    private List<String> names(List<VPicture> pictures) {
        List<String> names = new ArrayList<>();
        for (VPicture picture : pictures) {
            names.add(picture.getFileName());
        }
        return names;
    }

    /**
     * Clicks every row whose item equals the name. A name that is not listed is simply not
     * clicked, so the mistake only shows in later assertions.
     */
    private void clickAlbum(ListView albums, String name) {
        for (int i = 0; i < albums.getAdapter().getCount(); i++) {
            if (albums.getAdapter().getItem(i).equals(name)) {
                albums.performItemClick(null, i, i);
            }
        }
    }

    /**
     * The four selection buttons share one visibility: INVISIBLE outside selection mode and
     * VISIBLE in it.
     */
    private void assertSelectionButtons(int visibility) {
        for (int id : new int[]{R.id.tvDelete, R.id.imgBtnShare, R.id.tvCancel, R.id.tvMove}) {
            assertEquals(visibility, view(id).getVisibility());
        }
    }

    @Test
    public void aLongPressStartsSelectionAndTapsMenuAndCancelChangeIt() throws Exception {
        startWithPictures("Trips");
        assertSelectionButtons(View.INVISIBLE);

        // The long press selects c.jpg and also shows the check boxes on the other cells, checked
        // here on the third child.
        longPress(thumbnail(0));
        assertSelectionButtons(View.VISIBLE);
        assertEquals(View.VISIBLE, ((GridView) view(R.id.gvPictures)).getChildAt(2).findViewById(R.id.chkCheckBox).getVisibility());
        assertEquals(List.of("c.jpg"), names(selection()));
        // In selection mode a tap toggles: b.jpg is added after c.jpg, then removed again.
        thumbnail(1).performClick();
        assertEquals(List.of("c.jpg", "b.jpg"), names(selection()));
        thumbnail(1).performClick();
        assertEquals(List.of("c.jpg"), names(selection()));

        menu(R.id.select_all_pictures);
        assertEquals(3, selection().size());
        menu(R.id.un_select_all_pictures);
        assertTrue(selection().isEmpty());

        // Cancel ends selection mode and clears the selection, even after a tap has just selected
        // a picture.
        thumbnail(2).performClick();
        click(R.id.tvCancel);
        assertSelectionButtons(View.INVISIBLE);
        assertTrue(selection().isEmpty());
    }

    @Test
    public void deleteRemovesTheSelectedPicturesOnYesOnly() throws Exception {
        VPictureDir album = startWithPictures("Trips");
        // Delete with nothing selected only warns.
        selectNothing();
        click(R.id.tvDelete);
        assertEquals(activity.getString(R.string.you_must_choose_at_least_one_picture_or_album_to_delete),
                ShadowToast.getTextOfLatestToast());

        // With c and b selected, No keeps all three pictures. Yes deletes both rows and their
        // files, leaves a.jpg and ends selection mode.
        thumbnail(0).performClick();
        thumbnail(1).performClick();
        click(R.id.tvDelete);
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, repository().getPictures(album.getPk_key()).size());

        click(R.id.tvDelete);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("a.jpg"), names(repository().getPictures(album.getPk_key())));
        for (String name : new String[]{"b.jpg", "c.jpg"}) {
            assertFalse(new File(FileUtils.getOriginalDir(album.getPath()), name).exists());
            assertFalse(new File(FileUtils.getThumbnailDir(album.getPath()), name).exists());
        }
        assertEquals(1, ((GridView) view(R.id.gvPictures)).getAdapter().getCount());
        assertSelectionButtons(View.INVISIBLE);
    }

    @Test
    public void moveTakesTheSelectedPicturesToTheChosenAlbum() throws Exception {
        // Garden is added inside Home so the move dialog has a nested level to walk through.
        VPictureDir trips = startWithPictures("Trips", "Home");
        pressBack();
        openAlbum("Home");
        addAlbum("Garden");
        pressBack();
        openAlbum("Trips");
        selectNothing();
        click(R.id.tvMove);
        assertEquals(activity.getString(R.string.you_must_choose_at_least_one_picture_to_move),
                ShadowToast.getTextOfLatestToast());

        thumbnail(0).performClick();
        thumbnail(1).performClick();
        click(R.id.tvMove);
        // The move dialog lists album names relative to the folder shown in tvDir.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView albums = dialog.findViewById(R.id.lvDirectories);
        // Entering Home then Garden shows the full path, and two parent clicks climb back to the
        // root.
        clickAlbum(albums, "Home");
        clickAlbum(albums, "Garden");
        assertEquals(root() + "/Home/Garden", ((TextView) dialog.findViewById(R.id.tvDir)).getText().toString());
        dialog.findViewById(R.id.btnGotoParentDir).performClick();
        dialog.findViewById(R.id.btnGotoParentDir).performClick();
        assertEquals(root(), ((TextView) dialog.findViewById(R.id.tvDir)).getText().toString());
        clickAlbum(albums, "Home");
        // Home is the target for c and b.
        dialog.findViewById(R.id.btnChooseDirectory).performClick();
        idle();

        // The moved pictures keep the order c, b in Home, and their original and thumbnail files
        // go with them.
        VPictureDir home = repository().findPictureDir(root() + "/Home");
        assertEquals(List.of("c.jpg", "b.jpg"), names(repository().getPictures(home.getPk_key())));
        assertEquals(List.of("a.jpg"), names(repository().getPictures(trips.getPk_key())));
        for (String name : new String[]{"b.jpg", "c.jpg"}) {
            assertTrue(new File(FileUtils.getOriginalDir(home.getPath()), name).exists());
            assertTrue(new File(FileUtils.getThumbnailDir(home.getPath()), name).exists());
            assertFalse(new File(FileUtils.getOriginalDir(trips.getPath()), name).exists());
        }

        // Moving the one remaining picture into Trips, its own album, is refused with a toast and
        // leaves it in place.
        longPress(thumbnail(0));
        click(R.id.tvMove);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        clickAlbum(dialog.findViewById(R.id.lvDirectories), "Trips");
        dialog.findViewById(R.id.btnChooseDirectory).performClick();
        idle();
        assertEquals(activity.getString(R.string.the_destination_path_cannot_be_the_same_as_the_source_path),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, repository().getPictures(trips.getPk_key()).size());
    }

    @Test
    public void shareSendsOnePictureWithItsDescriptionOrSeveralPictures() throws Exception {
        VPictureDir album = startWithPictures("Trips");
        // The description is set on c.jpg, and the album is left and reopened so its grid is
        // rebuilt after the update.
        VPicture c = repository().getPictures(album.getPk_key()).get(0);
        c.setDescription("Evening");
        repository().updatePicture(c);
        pressBack();
        openAlbum("Trips");
        selectNothing();
        click(R.id.imgBtnShare);
        assertEquals(activity.getString(R.string.you_must_choose_at_least_one_picture_to_share),
                ShadowToast.getTextOfLatestToast());

        // A single picture is sent with ACTION_SEND, with its description as the text and its
        // original as a content URI.
        thumbnail(0).performClick();
        click(R.id.imgBtnShare);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Evening", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getPath().endsWith("/Trips/original/c.jpg"));

        // With all three selected, share from the menu sends one ACTION_SEND_MULTIPLE carrying
        // three streams.
        menu(R.id.select_all_pictures);
        menu(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent sendMultiple = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sendMultiple.getAction());
        assertEquals(3, sendMultiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // back from sharing, selection mode ends and the next one starts afresh
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        idle();
        assertSelectionButtons(View.INVISIBLE);
        // A new long press selects only c.jpg, so no earlier selection was kept.
        longPress(thumbnail(0));
        assertEquals(List.of("c.jpg"), names(selection()));
    }
}
