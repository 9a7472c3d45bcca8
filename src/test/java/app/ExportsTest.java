/*
 * Checks the album screen's settings-menu actions: exporting a web page, making a backup,
 * exporting the database as notes, importing those notes, and the market search. startWithAlbum
 * builds album Trips through startWithPictures, stores the given descriptions and reopens the
 * album; selectFirstTwo then selects c.jpg and b.jpg. Shared files are read back from the chooser
 * the app starts, whose wrapped ACTION_SEND_MULTIPLE intent lists content uris of the data file
 * provider. The web page and the backup are first tried with nothing selected, which only shows a
 * toast.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nerenaapps.picno.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.export.FileUtils;
import nerenaapps.com.pictexter.sl.dto.VPicture;
import nerenaapps.com.pictexter.sl.dto.VPictureDir;

public class ExportsTest extends AppTestCase {

    /** Album Trips with c.jpg (EXIF orientation 6), b.jpg and a.jpg, newest first, described as given. */
    private VPictureDir startWithAlbum(String... descriptions) throws Exception {
        VPictureDir album = startWithPictures("Trips");
        List<VPicture> pictures = repository().getPictures(album.getPk_key());
        // Descriptions go to the pictures in repository order, newest first, so the first one
        // describes c.jpg; pictures past the given descriptions keep none.
        for (int i = 0; i < descriptions.length; i++) {
            pictures.get(i).setDescription(descriptions[i]);
            repository().updatePicture(pictures.get(i));
        }
        // Leaving and reopening the album reloads the screen from the repository, because the
        // descriptions were written there directly, not through the views.
        pressBack();
        openAlbum("Trips");
        return album;
    }

    private void selectFirstTwo() {
        // The long press starts selection mode with position 0 (c.jpg) selected; in that mode a
        // plain tap on position 1 adds b.jpg.
        longPress(thumbnail(0));
        thumbnail(1).performClick();
    }

    private List<String> sharedPaths() {
        // The next started activity is a chooser; the send intent is the one it carries in
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> paths = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            // Every stream must be a content uri of the data file provider; callers compare the
            // uri paths by suffix.
            assertEquals("com.nerenaapps.picno.data.fileprovider", uri.getAuthority());
            paths.add(uri.getPath());
        }
        return paths;
    }

    @Test
    public void theWebPageHoldsTheSelectedPicturesAndIsSharedWithThem() throws Exception {
        startWithAlbum("Breakfast", "Tower");
        // With nothing selected the export stops at the toast, and index.html is never written.
        File page = new File(FileUtils.getBackupDir(activity), "index.html");
        menu(R.id.export_content_as_webpage);
        assertEquals(activity.getString(R.string.you_must_choose_at_least_one_picture_to_export), ShadowToast.getTextOfLatestToast());
        assertFalse(page.exists());

        selectFirstTwo();
        menu(R.id.export_content_as_webpage);

        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("<h1>Trips</h1>"));
        // c.jpg, with orientation 6, gets class rotate90 and b.jpg, without orientation, gets
        // rotate0; each image is followed by its description in a paragraph.
        assertTrue(html.contains("<img src=\"c.jpg\" class=\"rotate90\"/></div><p>Breakfast</p>"));
        assertTrue(html.contains("<img src=\"b.jpg\" class=\"rotate0\"/></div><p>Tower</p>"));
        // a.jpg was not selected, so the page never names it.
        assertFalse(html.contains("a.jpg"));
        List<String> shared = sharedPaths();
        // The two originals come first, in grid order, then the page.
        assertEquals(3, shared.size());
        assertTrue(shared.get(0).endsWith("/Trips/original/c.jpg"));
        assertTrue(shared.get(1).endsWith("/Trips/original/b.jpg"));
        assertTrue(shared.get(2).endsWith("/Backup/index.html"));
    }

    @Test
    public void theBackupSharesTheOriginalsAndATextFileOfTheDescriptions() throws Exception {
        VPictureDir album = startWithAlbum("Breakfast");
        menu(R.id.backup_content);
        assertEquals(activity.getString(R.string.you_must_choose_at_least_one_picture_to_backup), ShadowToast.getTextOfLatestToast());

        selectFirstTwo();
        menu(R.id.backup_content);
        List<String> shared = sharedPaths();
        assertEquals(3, shared.size());
        // The data file is named Data_ followed by an 8-digit group, an underscore and a 6-digit
        // group.
        assertTrue(shared.get(2).matches(".*/Backup/Data_\\d{8}_\\d{6}\\.txt"));
        File data = new File(FileUtils.getBackupDir(activity), new File(shared.get(2)).getName());
        // One PATH line with the album path, then one name::description line; b.jpg has no
        // description and gets no line.
        assertEquals(List.of("PATH::" + album.getPath(), "c.jpg::Breakfast"), Files.readAllLines(data.toPath()));

        // After the selection is cancelled, a long press on b.jpg alone shares only its original,
        // with no data file.
        click(R.id.tvCancel);
        longPress(thumbnail(1));
        menu(R.id.backup_content);
        shared = sharedPaths();
        assertEquals(1, shared.size());
        assertTrue(shared.get(0).endsWith("/Trips/original/b.jpg"));
    }

    @Test
    public void exportedNotesAreACopyOfTheDatabaseAndShared() throws Exception {
        startWithAlbum("Breakfast");
        menu(R.id.export_notes);

        File notes = new File(FileUtils.getBackupDir(activity), "picno_notes.dat");
        // The notes file must be byte for byte the database file MyPicno.db.
        assertArrayEquals(Files.readAllBytes(activity.getDatabasePath("MyPicno.db").toPath()), Files.readAllBytes(notes.toPath()));
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        // The share is started for a result with request code 52; the data_exported toast appears
        // only once that result arrives.
        assertEquals(52, share.requestCode);
        Uri uri = share.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertTrue(uri.getPath().endsWith("/Backup/picno_notes.dat"));

        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(activity.getString(R.string.data_exported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importedNotesReplaceTheDataAndTheAlbumScreenShowsThem() throws Exception {
        VPictureDir album = startWithAlbum("Breakfast");
        menu(R.id.export_notes);
        // A fourth picture added after the export lets the import show that it rolls the album
        // back to three.
        addThroughListing(writeJpeg(listedDir(), "later.jpg", 20, 20, 0, 1300000000000L));
        assertEquals(4, repository().getPictures(album.getPk_key()).size());
        // notes.txt sits in the backup folder but must not be listed; only picno_notes.dat is.
        new File(FileUtils.getBackupDir(activity), "notes.txt").createNewFile();

        menu(R.id.import_notes);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView files = dialog.findViewById(R.id.lvDirectories);
        assertEquals(List.of(FileUtils.getBackupDir(activity) + "/picno_notes.dat"), entries(files));
        // Goes up to the root, which lists the album folders, and back into the backup folder by
        // clicking its entry; position 0 there is picno_notes.dat, and clicking it imports the
        // file.
        dialog.findViewById(R.id.btnGotoParentDir).performClick();
        assertEquals(root(), ((TextView) dialog.findViewById(R.id.tvDir)).getText().toString());
        assertTrue(entries(files).contains(root() + "/Trips"));
        files.performItemClick(null, entries(files).indexOf(FileUtils.getBackupDir(activity)), 0);
        files.performItemClick(null, 0, 0);
        idle();

        assertEquals(activity.getString(R.string.data_imported), ShadowToast.getTextOfLatestToast());
        // The database was replaced: Trips has three pictures again, and both the root rows and
        // the album grid show the restored data.
        assertEquals(3, repository().getPictures(album.getPk_key()).size());
        assertEquals(List.of("Trips"), rowNames());
        openAlbum("Trips");
        assertEquals(3, ((GridView) view(R.id.gvPictures)).getAdapter().getCount());
    }

    @Test
    public void otherAppsSearchesTheMarketForThePublisher() throws Exception {
        start();
        menu(R.id.other_apps);

        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The search query is the publisher string resource.
        assertEquals("market://search?q=pub:" + activity.getString(R.string.publisher), market.getDataString());
    }

    /**
     * Reads every adapter item as a path string, in list order.
     */
    private List<String> entries(ListView list) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add((String) list.getAdapter().getItem(i));
        }
        return entries;
    }
}
